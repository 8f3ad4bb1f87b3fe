/*
 * Logs a start line when a wrapped test or suite begins and a one-line summary when it finishes,
 * using a CountingTestListener that run attaches to the TestResult for the span of the wrapped
 * run. setUp records the start time and logs the start line. tearDown reads the listener's
 * started, ended and problem counts, compares them with countTestCases, and logs the outcome with
 * the elapsed time formatted by makeTimeStringNano. Counters and asserts tie each instance to one
 * run, one setUp and one tearDown, in that order.
 */
package com.soltator.junit.decorators;

import com.soltator.junit.framework.SetuppableDecorator;
import com.soltator.junit.framework.TestConvenienceUtils;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import junit.framework.Test;
import junit.framework.TestResult;

public class LoggingTestDecorator extends SetuppableDecorator {
    public static final Logger DEFAULT_START_STOP_LOG = Logger.getLogger("test.startstop");
    /**
     * 3,000,000 ns is 3 ms; a single test's own time is reported only when it differs from the
     * decorator's overall time by more than this.
     */
    private static final int THRESHHOLD_NANO_FOR_ADDL_TIME_REPORTING = 3000000;
    
    /**
     * Both overloads build a LoggingTestDecorator with the factory's logger; the Method argument
     * is ignored.
     */
    public static class Factory implements DecoratorFactory {
        private final Logger logger;
        
        public Factory(Logger logger) {
            this.logger = logger;
        }

        public Test newDecorator(Test target) {
            return new LoggingTestDecorator(logger, target);
        }
        
        public Test newDecorator(Test target, Method method) {
            return newDecorator(target);
        }
    }

    private Logger logger;
    private CountingTestListener listener;
    
    public LoggingTestDecorator(Logger logger, Test test) {
        super(LoggingTestDecorator.class.getSimpleName(), test);
        this.logger = logger;
    }

    @Override
    public void run(TestResult result) {
        // The listener is created once per instance, so with assertions enabled a second run of
        // the same decorator fails here.
        assert listener == null : "decorator invoked multiple times";
        listener = new CountingTestListener();
        // Added before super.run so the listener counts the events of the wrapped run, and removed
        // after it so later tests on the same result are not counted into it.
        result.addListener(listener);
        
        super.run(result);
        
        result.removeListener(listener);
    }
    
    int startCount = 0;
    int endCount = 0;
    long startTimeNanos = 0;
    
    @Override
    protected void setUp() throws Exception {
        // With assertions enabled, setUp may run only once per instance; tearDown checks the
        // matching counts.
        assert startCount==0;
        startCount++;
        // Taken before super.setUp, so the overall time logged in tearDown includes the parent's
        // setup.
        startTimeNanos = System.nanoTime();
        
        super.setUp();
        
        String status;
        if (TestConvenienceUtils.isSuite(getTest())) {
            status = "Starting test-suite "+TestConvenienceUtils.getName(getTest());
            // For a suite the start line also gives the expected count, e.g. "Starting test-suite
            // S (12 expected)".
            status+= " ("+getTest().countTestCases()+" expected)";
        } else {
            status = "Starting test "+TestConvenienceUtils.getName(getTest());
        }
        logger.info(status);
    }
    
    @Override
    protected void tearDown() throws Exception {
        assert listener != null : "decorator tearDown invoked before decorator run";
        
        String status = "";
        String prefix = "";

        long testElapstedTimeNanos = -1;
        if (TestConvenienceUtils.isSuite(getTest())) {
            prefix = "Finished test-suite "+TestConvenienceUtils.getName(getTest());
            status+= ""+getTest().countTestCases()+" run";
            // A suite counts as success only with no problems and every expected case both started
            // and ended; e.g. 5 expected, 5 started and 4 ended gives "5 run, PROBLEM, 5 started
            // but 4 ended where 5 expected".
            if (listener.getNumProblems()==0 &&
                    listener.getNumStarted() == listener.getNumEnded() && 
                    listener.getNumStarted() == getTest().countTestCases()) {
                status+= ", success";
            } else {
                if (listener.getNumProblems()==0) {
                    status+= ", PROBLEM";
                } else if (listener.getNumProblems()==1) {
                    status+= ", PROBLEM (1)";
                } else {
                    status+= ", PROBLEMS ("+listener.getNumProblems()+")";
                }
                if (listener.getNumStarted() != listener.getNumEnded()) {
                    status+= ", ";
                    if (listener.getNumProblems()>0) status+= "and ";
                    status+= ""+listener.getNumStarted()+" started but "+listener.getNumEnded()+" ended";
                    status+= " where "+getTest().countTestCases()+" expected";
                } else if (listener.getNumStarted() != getTest().countTestCases()) {
                    status+= ", ";
                    if (listener.getNumProblems()>0) status+= "and ";
                    status+= "detected that "+listener.getNumStarted()+" ran";
                    status+= " where "+getTest().countTestCases()+" expected";
                }
            }
            
        } else {
            prefix = "Finished test "+TestConvenienceUtils.getName(getTest());
            
            if (listener.getNumProblems()==0) {
                status = "success";
                
            } else {
                for (int i=0 ; i<listener.getNumProblems() ; i++) {
                    Throwable e = listener.getProblems().get(i);
                    // Each problem goes through filterStackTraceElements before it is logged at
                    // WARNING with its throwable, numbered like "(2/3)" only when there is more
                    // than one.
                    TestConvenienceUtils.filterStackTraceElements(e);
                    
                    logger.log(Level.WARNING, "PROBLEM "+(listener.getNumProblems()>1 ? 
                            "("+(i+1)+"/"+listener.getNumProblems()+") ":"")+
                            "in test "+TestConvenienceUtils.getName(getTest())+": "+e, 
                            e);
                }
                if (listener.getNumProblems()==1) 
                    status = "PROBLEM";
                else 
                    status = "PROBLEMS ("+listener.getNumProblems()+")";
            }
            // A plain test should start and end exactly once; otherwise the mismatch is appended,
            // e.g. "success but PROBLEM that ran 2 tests (1 expected)".
            if (listener.getNumStarted()!=1 || listener.getNumEnded()!=1) {
                if (listener.getNumProblems()==0) {
                    status+= " but PROBLEM that ";
                } else {
                    status+= ", and ";
                }
                
                if (listener.getNumStarted()==listener.getNumEnded())
                    status+= "ran "+listener.getNumStarted()+" tests (1 expected)";
                else
                    status+= "started "+listener.getNumStarted()+" but ended "+listener.getNumEnded();
            } else {
                // Only with exactly one start and one end is the listener's own start-to-end time
                // used; otherwise it stays -1 and the extra time report below is skipped.
                testElapstedTimeNanos = listener.getLastEndTimeNano() - listener.getLastStartTimeNano(); 
            }
        }

        assert startCount==1;
        assert endCount==0;
        endCount++;
        
        // Measured before super.tearDown, so the parent's teardown is not included.
        long elapsedTimeNanos = System.nanoTime() - startTimeNanos;
        status+= ", in "+makeTimeStringNano(elapsedTimeNanos);
        
        // report elapsed-time for the test itself, if the overall time is significant and different to actual test time
        if (testElapstedTimeNanos != -1 && 
                Math.abs(testElapstedTimeNanos-elapsedTimeNanos) > THRESHHOLD_NANO_FOR_ADDL_TIME_REPORTING) {
            // E.g. overall 20 ms and test 15,000,000 ns differ by 5 ms, so " (actual test took
            // 15ms)" is added.
            status+= " (actual test took "+makeTimeStringNano(testElapstedTimeNanos)+")";
        }

        logger.info(prefix+": "+status);
        
        // The parent's teardown runs only after the summary is logged.
        super.tearDown();
    }
    
    /**
     * Wraps base in left_pad and right_pad, one of each per round, until it is at least len long;
     * null counts as empty, e.g. ("5", 2, "0", "") gives "05".
     */
    public static String makePaddedString(String base, int len, String left_pad, String right_pad) {
        String s = ""+(base==null?"":base);
        while (s.length()<len) s = left_pad + s + right_pad;
        return s;
    }
    
    /**
     * Formats a nanosecond count: under 100 ms with a fractional millisecond it gives milliseconds
     * with decimals, otherwise whole units from days down to milliseconds, with any trailing space
     * stripped at the end.
     */
    public static String makeTimeStringNano(long tn) {
        long nanosModMillis = tn%1000000;
        long millis = tn / 1000000;
        
        String result = "";
        // Whole-millisecond values such as exactly 5,000,000 ns skip this branch and come out as
        // "5ms" from the unit breakdown below.
        if (millis<100 && (millis<=0 || nanosModMillis!=0)) {
            // first part: under 100ms
            // The whole time is rounded, so a fraction that rounds up carries into the millis.
            if (millis>=10) {
                // just tenths of millis
                long tenths = Math.round(tn/(double)100000);
                // E.g. 12,345,678 ns: tenths = round(123.46) = 123, giving "12.3ms".
                result+= (tenths/10)+"."+makePaddedString(""+(tenths%10), 1, "0", "");
            } else if (millis>0) {
                // hundredths of millis
                long hundredths = Math.round(tn/(double)10000);
                // E.g. 1,050,000 ns: hundredths = 105, padded to "05", giving "1.05ms".
                result+= (hundredths/100)+"."+makePaddedString(""+(hundredths%100), 2, "0", "");
            } else {
                // head-scratching cases - just nicer not to report nanos
                if (nanosModMillis==0) result = "0";
                else if (nanosModMillis%1000 == 0)
                    // still milli-ish
                    result+= millis+"."+makePaddedString(""+Math.round((nanosModMillis/(double)1000)), 3, "0", "");                
            }
            // Under one millisecond: 0 gives "0ms", 500,000 ns gives "0.500ms", and 1,234 ns
            // leaves result empty and becomes "1234ns".
            if (result.length()>0) result+= "ms";
            else result = nanosModMillis+"ns";
        } else {
            // Days, hours, minutes, seconds and leftover ms are each taken from millis; days hide
            // minutes and seconds, and hours hide seconds, e.g. 3,661,000 ms gives "1h 1m".
            long d = millis/1000/60/60/24;
            long h = (millis%(1000*60*60*24))/1000/60/60;
            long m = (millis%(1000*60*60))/1000/60;
            long s = (millis%(1000*60))/1000;
            long ms = (millis%1000)/1;  // leftovers
            if (d>0) result+= d+"d ";
            if (d>0 || h>0) result+= h+"h ";
            if (d==0 && (h>0 || m>0)) result+= m+"m ";
            // Under a minute, 10 s or more shows hundredths of a second, e.g. 12,500 ms gives
            // "12.50s"; under 10 s shows whole seconds and then the ms, e.g. 5,250 ms gives "5s
            // 250ms".
            if (d==0 && h==0 && (m>0 || s>0)) {
                if (m>0 || s<10)
                    result+= s+"s ";
                else {
                    long hundredths = Math.round((s*1000+ms)/(double)10);
                    result+= (hundredths/100)+"."+makePaddedString(""+(hundredths%100), 2, "0", "")+"s ";
                }
            }
            if (d==0 && h==0 && m==0 && s<10) {
                // just report ms (if not, we'll tack onto end)
                result+= ms+"ms ";
            }
        }
        if (result.endsWith(" ")) result = result.substring(0,result.length()-1);
        return result;
    }

}
