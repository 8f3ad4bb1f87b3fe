/*
 * Runs JUnit 3 style tests wrapped in the logging, leak-detection, timeout and uncaught-exception
 * decorators, and checks what each one reports. test() turns a Body into a TestCase. A handler on
 * a private logger captures log messages into logged, and problems() merges a result's errors and
 * failures so that assertions can count and inspect them. The time and file-size formatting
 * helpers are checked against fixed examples.
 */
package com.soltator.junit.decorators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.Before;

public class DecoratorsTest {
    /**
     * Filled in publish order by the handler that captureLog adds; JUnit 4 makes a new instance
     * for each test method, so the list starts empty every time.
     */
    private final List<String> logged = new ArrayList<String>();
    /**
     * getAnonymousLogger returns a new logger on each call, so each test's handler sees only its
     * own records.
     */
    private final Logger logger = Logger.getAnonymousLogger();

    interface Body { void run() throws Exception; }

    /**
     * runTest is what TestCase calls between setUp and tearDown, so whatever the body throws
     * becomes this test's error or failure.
     */
    private static TestCase test(String name, final Body body) {
        return new TestCase(name) {
            @Override protected void runTest() throws Exception { body.run(); }
        };
    }

    private static final Body NOTHING = new Body() { public void run() {} };
    /**
     * Assert.fail throws AssertionFailedError, which TestResult records as a failure rather than
     * an error.
     */
    private static final Body FAILING = new Body() { public void run() { Assert.fail("failed"); } };

    @Before
    public void captureLog() {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    /**
     * Errors are collected before failures, which matters where a test reads index 0.
     */
    private static List<Throwable> problems(TestResult result) {
        List<Throwable> problems = new ArrayList<Throwable>();
        for (Enumeration<TestFailure> e = result.errors(); e.hasMoreElements(); ) problems.add(e.nextElement().thrownException());
        for (Enumeration<TestFailure> e = result.failures(); e.hasMoreElements(); ) problems.add(e.nextElement().thrownException());
        return problems;
    }

    @org.junit.Test
    public void loggingDecoratorLogsStartAndFinishOfATest() {
        new LoggingTestDecorator(logger, test("ok", NOTHING)).run(new TestResult());
        new LoggingTestDecorator(logger, test("bad", FAILING)).run(new TestResult());
        // Five records are expected: a start and a finish line for each test, plus a PROBLEM line
        // between them for the failing test.
        assertEquals("Starting test ok", logged.get(0));
        assertTrue(logged.get(1), logged.get(1).startsWith("Finished test ok: success, in "));
        assertEquals("Starting test bad", logged.get(2));
        assertTrue(logged.get(3), logged.get(3).startsWith("PROBLEM in test bad: "));
        assertTrue(logged.get(4), logged.get(4).startsWith("Finished test bad: PROBLEM, in "));
    }

    @org.junit.Test
    public void loggingDecoratorLogsStartAndFinishOfASuite() {
        TestSuite passing = new TestSuite("passing");
        passing.addTest(test("a", NOTHING));
        passing.addTest(test("b", NOTHING));
        TestSuite failing = new TestSuite("failing");
        failing.addTest(test("c", NOTHING));
        failing.addTest(test("d", FAILING));
        new LoggingTestDecorator(logger, passing).run(new TestResult());
        new LoggingTestDecorator(logger, failing).run(new TestResult());
        // For a suite the start line gives the expected count, here 2. Because index 3 is the
        // failing suite's finish line, each suite must write only a start and a finish record,
        // with no lines for the tests inside it.
        assertEquals("Starting test-suite passing (2 expected)", logged.get(0));
        assertTrue(logged.get(1), logged.get(1).startsWith("Finished test-suite passing: 2 run, success, in "));
        assertTrue(logged.get(3), logged.get(3).startsWith("Finished test-suite failing: 2 run, PROBLEM (1), in "));
    }

    @org.junit.Test
    public void makeTimeStringNanoPicksItsUnits() {
        // The worked cases: 5000 ns is 0.005ms, 2500000 ns is 2.5 ms shown as 2.50ms, 12340000 ns
        // is 12.34 ms shown as 12.3ms, 65e9 ns is 65 s shown as 1m 5s, 3.66e12 ns is 3660 s shown
        // as 1h 1m, and 9e13 ns is 25 h shown as 1d 1h.
        assertEquals("500ns", LoggingTestDecorator.makeTimeStringNano(500));
        assertEquals("0.005ms", LoggingTestDecorator.makeTimeStringNano(5000));
        assertEquals("2.50ms", LoggingTestDecorator.makeTimeStringNano(2500000));
        assertEquals("12.3ms", LoggingTestDecorator.makeTimeStringNano(12340000));
        assertEquals("50ms", LoggingTestDecorator.makeTimeStringNano(50000000));
        assertEquals("1s 500ms", LoggingTestDecorator.makeTimeStringNano(1500000000L));
        assertEquals("12.35s", LoggingTestDecorator.makeTimeStringNano(12345000000L));
        assertEquals("1m 5s", LoggingTestDecorator.makeTimeStringNano(65000000000L));
        assertEquals("1h 1m", LoggingTestDecorator.makeTimeStringNano(3660000000000L));
        assertEquals("1d 1h", LoggingTestDecorator.makeTimeStringNano(90000000000000L));
    }

    @org.junit.Test
    public void leakDetectionFailsATestThatLeavesARunningThreadThatIgnoresInterrupts() {
        // stop is set in the finally below, because only it can end the leaked thread; the thread
        // swallows interrupts.
        final AtomicBoolean stop = new AtomicBoolean();
        // The body waits on this latch, so the thread is surely alive when the test body returns
        // and the decorator checks for threads.
        final CountDownLatch running = new CountDownLatch(1);
        Test leaking = test("leaking", new Body() {
            public void run() throws Exception {
                new Thread() {
                    @Override public void run() {
                        running.countDown();
                        while (!stop.get()) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                // ignored, as the leaking code does
                            }
                        }
                    }
                }.start();
                running.await();
            }
        });
        TestResult result = new TestResult();
        try {
            new LeakDetectionTestDecorator(leaking, logger, false, true).run(result);
        } finally {
            stop.set(true);
        }
        // Exactly one problem is expected, and its message must name the leaking test.
        assertEquals(1, problems(result).size());
        assertTrue(problems(result).get(0).getMessage().startsWith("Threads leaked in test leaking"));
    }

    @org.junit.Test
    public void leakDetectionPassesATestThatLeavesNoThread() {
        TestResult result = new TestResult();
        new LeakDetectionTestDecorator(test("clean", new Body() {
            public void run() throws Exception {
                // The thread is started and then joined, so it has ended before the body returns
                // and nothing should count as leaked.
                Thread thread = new Thread();
                thread.start();
                thread.join();
            }
        }), logger, false, true).run(result);
        assertTrue(result.wasSuccessful());
    }

    @org.junit.Test
    public void makeFileSizeStringScalesBy1024() {
        // The worked cases: 0 gives "0" with no unit, 512 stays in bytes, 1536/1024 = 1.5 gives
        // 1.5k, 20480/1024 = 20 gives 20k with no decimals, and 1572864/1048576 = 1.5 gives 1.5M.
        assertEquals("0", LeakDetectionTestDecorator.makeFileSizeString(0));
        assertEquals("512b", LeakDetectionTestDecorator.makeFileSizeString(512));
        assertEquals("1.5k", LeakDetectionTestDecorator.makeFileSizeString(1536));
        assertEquals("20k", LeakDetectionTestDecorator.makeFileSizeString(20480));
        assertEquals("1.5M", LeakDetectionTestDecorator.makeFileSizeString(1572864));
    }

    @org.junit.Test
    public void timeoutInterruptsTheTestAndTearDownThrowsTimeoutException() throws Exception {
        // This constructor takes a long as its third argument and is not public, so it is reached
        // by reflection with setAccessible.
        Constructor<TimeoutDetectionTestDecorator> shortTimeout =
                TimeoutDetectionTestDecorator.class.getDeclaredConstructor(Logger.class, Test.class, long.class);
        shortTimeout.setAccessible(true);
        TestResult result = new TestResult();
        shortTimeout.newInstance(logger, test("slow", new Body() {
            public void run() throws Exception { Thread.sleep(5000); }
        }), 300L).run(result);
        List<Class<?>> thrown = new ArrayList<Class<?>>();
        for (Throwable t : problems(result)) thrown.add(t.getClass());
        // The body sleeps 5000 against a timeout argument of 300. Two problems are expected in
        // this order: the InterruptedException from the interrupted sleep, then a
        // TimeoutException.
        assertEquals(Arrays.<Class<?>>asList(InterruptedException.class, TimeoutException.class), thrown);
    }

    @org.junit.Test
    public void testEndingInTimePasses() {
        TestResult result = new TestResult();
        // With null as the third argument, a test that returns at once must pass.
        new TimeoutDetectionTestDecorator(logger, test("quick", NOTHING), null).run(result);
        assertTrue(result.wasSuccessful());
    }

    @org.junit.Test(expected = UnsupportedOperationException.class)
    public void timeoutFactoryNeedsTheTestMethod() {
        // Given a TestCase, the factory is expected to throw UnsupportedOperationException.
        new TimeoutDetectionTestDecorator.Factory(logger).newDecorator(test("any", NOTHING));
    }

    @org.junit.Test
    public void uncaughtExceptionInAnotherThreadFailsTheTest() {
        TestResult result = new TestResult();
        new UncaughtExceptionDecorator(test("threaded", new Body() {
            public void run() throws Exception {
                Thread thread = new Thread() {
                    @Override public void run() { throw new IllegalStateException("boom"); }
                };
                thread.start();
                // join makes the thread finish before the body returns, so the decorator must have
                // seen the exception by the time the test ends.
                thread.join();
            }
        })).run(result);
        assertEquals(1, problems(result).size());
        // The exception from the other thread must come back as the cause of the single reported
        // problem.
        assertEquals("boom", problems(result).get(0).getCause().getMessage());
    }
}
