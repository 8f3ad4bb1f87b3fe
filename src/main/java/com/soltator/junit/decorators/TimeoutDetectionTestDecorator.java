/*
 * Guards a test with a watchdog. setUp starts a single-thread scheduler that, once the timeout
 * passes, flags the test as killed, logs the stack of the thread that ran setUp, interrupts that
 * thread, and reschedules itself so the interrupt repeats every period. tearDown shuts the
 * scheduler down and then throws TimeoutException if the flag was ever set.
 */
package com.soltator.junit.decorators;

import com.soltator.junit.framework.SetuppableDecorator;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import junit.framework.Test;

public class TimeoutDetectionTestDecorator extends SetuppableDecorator {
    private static final long DEFAULT_TIMEOUT = 600000;  // 10m
 
    public static class Factory implements DecoratorFactory {
        private final Logger logger;
        
        public Factory(Logger logger) {
            this.logger = logger;
        }
        
        /**
         * A Method is needed, so only the two-argument overload builds a decorator.
         */
        public Test newDecorator(Test target) {
            throw new UnsupportedOperationException();
        }
        
        public Test newDecorator(Test target, Method method) {
            return new TimeoutDetectionTestDecorator(logger, target, method);
        }
    }
    
    private final Logger logger;
    private final long timeout;

    /**
     * Constructor for what is presumably a test method; the timeout is currently always the default.
     * @param logger The logger to log information about timeout events.
     */
    public TimeoutDetectionTestDecorator(Logger logger, Test test, Method testMethod) {
        this(logger, test, deduceTimeout(test, testMethod));
    }

    private TimeoutDetectionTestDecorator(Logger logger, Test test, long timeout) {
        super(TimeoutDetectionTestDecorator.class.getSimpleName(), test);
        this.logger = logger;
        this.timeout = timeout;
    }
    
    /**
     * Both arguments are ignored, so every decorator gets 600,000 ms.
     */
    private static long deduceTimeout(Test test, Method method) {
        return DEFAULT_TIMEOUT;
    }
    
    /**
     * Set on the scheduler thread and read on the test thread in tearDown.
     */
    private final AtomicBoolean killed = new AtomicBoolean(false);
    private Thread mainThread;
    private ScheduledExecutorService killerExecutor;
    
    @Override
    protected void setUp() throws Exception {
        // The thread running setUp is taken to be the one that runs the test, and it is the one
        // interrupted.
        mainThread = Thread.currentThread();
        killerExecutor = Executors.newSingleThreadScheduledExecutor();
        
        final Runnable killerWork = new Runnable() {
            public void run() {
                killed.set(true);
                logger.warning("Test timed out; interrupting "+mainThread+" - "+Arrays.toString(mainThread.getStackTrace()));
                mainThread.interrupt();
                // The interrupt repeats every timeout, e.g. at 10, 20 and 30 minutes, until
                // tearDown shuts the executor down.
                killerExecutor.schedule(this, timeout, TimeUnit.MILLISECONDS);
            }
        };
        
        killerExecutor.schedule(killerWork, timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        
        // shutdownNow cancels the pending scheduled run, ending the repeated interrupts.
        killerExecutor.shutdownNow();
        
        if (killed.get()) {
            throw new TimeoutException("Test timed out, and was interrupted");
        }
    }
}
