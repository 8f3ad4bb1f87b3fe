/*
 * Collects exceptions that escape threads while a test runs. setUp installs a JVM-wide default
 * handler that records each thread's throwable in a map and passes it on to the handler that was
 * there before. tearDown runs the parent teardown, then, if anything was recorded, logs it and
 * throws an IllegalThreadStateException whose cause is the first recorded throwable. The map is
 * cleared and the old handler restored in every case.
 */
package com.soltator.junit.decorators;

import com.soltator.junit.framework.SetuppableDecorator;
import com.soltator.junit.framework.TestConvenienceUtils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import junit.framework.Test;

/**
 * Captures uncaught exceptions.
 */
public class UncaughtExceptionDecorator extends SetuppableDecorator {
    private static final Logger LOG = Logger.getLogger(UncaughtExceptionDecorator.class.getName());

    public static class Factory implements DecoratorFactory {
        public Test newDecorator(Test target) {
            return new UncaughtExceptionDecorator(target);
        }
        
        public Test newDecorator(Test target, Method method) {
            return newDecorator(target);
        }
    }
    
    /**
     * Inner class, so each handler records into the decorator that created it; a default handler
     * is reached only by threads without a handler of their own.
     */
    public class CapturingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler chain;
        
        public CapturingUncaughtExceptionHandler(Thread.UncaughtExceptionHandler chain) {
            this.chain = chain;
        }
        
        @Override public void uncaughtException(Thread t, Throwable e) {
            recordError(t, e);
            if (chain != null) chain.uncaughtException(t, e);
        }
    }
    
    /**
     * Keyed by thread, so a thread failing twice keeps only its latest throwable, at its first
     * position; synchronized because handlers run on the failing threads.
     */
    private final Map<Thread, Throwable> uncaught = Collections.synchronizedMap(new LinkedHashMap<Thread, Throwable>());
    
    private Thread.UncaughtExceptionHandler previousHandler;
    
    public UncaughtExceptionDecorator(Test test) {
        super(UncaughtExceptionDecorator.class.getSimpleName(), test);
    }
    
    @Override
    protected void setUp() throws Exception {
        // Replaces the JVM-wide default handler; tearDown puts the previous one back.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Set before super.setUp, so failures during the parent's setup are captured too.
        Thread.setDefaultUncaughtExceptionHandler(new CapturingUncaughtExceptionHandler(previousHandler));
        super.setUp();
    }
    
    @Override
    protected void tearDown() throws Exception {
        try {
            super.tearDown();
            int size = uncaught.size();
            if (size > 0) {
                Map.Entry<Thread, Throwable> problem;
                String msg;

                // One error is logged at WARNING; with several, each is logged at INFO as
                // "i/size", e.g. "1/3" to "3/3", and the summary message goes only into the
                // exception.
                if (size == 1) { 
                    problem = uncaught.entrySet().iterator().next();
                    
                    msg = "Uncaught error during "+TestConvenienceUtils.getName(getTest())+" "+
                        "from thread "+problem.getKey()+" (rethrowing): "+problem.getValue();
                    LOG.log(Level.WARNING, msg, problem.getValue());
                } else {
                    problem = uncaught.entrySet().iterator().next();
                    msg = ""+size+" uncaught errors "+
                        "during "+TestConvenienceUtils.getName(getTest())+", including "+
                        "from thread "+problem.getKey()+" (rethrowing): "+problem.getValue();
                    
                    int i=1;
                    // Held while iterating, so a thread failing now can't break the iteration.
                    synchronized (uncaught) {
                        for (Map.Entry<Thread, Throwable> problemI : uncaught.entrySet()) {
                            String msgI = "  "+i+"/"+size+" uncaught errors "+
                                    "during "+TestConvenienceUtils.getName(getTest())+", including "+
                                    "from thread "+problemI.getKey()+" (rethrowing): "+problemI.getValue();
                            LOG.log(Level.INFO, msgI, problemI.getValue());
                            i++;
                        }
                    }
                }
    
                IllegalThreadStateException e = new IllegalThreadStateException(msg);
                // The first recorded throwable becomes the cause, so the thrown exception carries
                // its stack trace.
                e.initCause(problem.getValue());
                throw e;
            }
        } finally {
            // Runs even when super.tearDown or the rethrow fails, so errors from this test do not
            // carry into the next one and the previous handler is always restored.
            uncaught.clear();
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }
    
    /**
     * Public, so errors can also be recorded directly without going through the handler.
     */
    public void recordError(Thread t, Throwable e) {
        uncaught.put(t, e);
    }
}
