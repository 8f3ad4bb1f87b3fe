/*
 * Wraps a test with setup calls run before it and teardown calls run after it. Each list runs
 * inside its own CombinedProblemsTestResult, so every call runs even after an earlier one fails. A
 * setup problem, or a preset fail-early throwable, is reported on the wrapped tests through
 * failDependents and the test is not run; a teardown problem is reported that way only when setup
 * succeeded. runCompleted switches failDependents from failing each dependent to adding one extra
 * error.
 */
package com.soltator.junit.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import junit.extensions.TestSetup;
import junit.framework.Protectable;
import junit.framework.Test;
import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * A decorator with a list of setup calls (executed before the decorated test)
 * and a list of tear down calls (executed after the decorated test, even on failure).
 * <p>
 * If a setup call fails, {@link #failDependents(Throwable, TestResult)} is called so that
 * the decorated tests fail also.
 */
public class SetuppableDecorator extends TestSetup implements HasName {

    private static final Logger LOG = Logger.getLogger(SetuppableDecorator.class.getName());
    private final String decoratorName;
    
    public SetuppableDecorator(String decoratorName, Test test) {
        super(test);
        // The decorator's own setUp and tearDown are the first entries of their lists; addSetUp
        // keeps setUp last, and addTearDown keeps tearDown first.
        this.setup.add(new Protectable() {
            public void protect() throws Throwable { SetuppableDecorator.this.setUp(); }});
        this.teardown.add(new Protectable() {
            public void protect() throws Throwable { SetuppableDecorator.this.tearDown(); }});
        failEarly = null;
        runCompleted = false;
        this.decoratorName = decoratorName;
    }
    
    protected final List<Protectable> setup = new ArrayList<Protectable>(); // setup calls, run in order before the decorated test
    protected final List<Protectable> teardown = new ArrayList<Protectable>(); // tear down calls, run in order after the decorated test
    Throwable failEarly;
    protected boolean runCompleted;

    protected CombinedProblemsTestResult createResult() { return new CombinedProblemsTestResult(); }
    
    public Throwable getFailEarly() {
        return failEarly;
    }
    
    public void setFailEarly(Throwable failEarly) {
        this.failEarly = failEarly;
    }
    
    @Override
    public void run(TestResult result) {
        assert !runCompleted;
        
        Throwable failure = getFailEarly();
        if (failure != null) {
            failDependents(failure, result);
            runCompleted = true;
            return;
        }
        
        CombinedProblemsTestResult tempResult = createResult();
        for (Protectable p : setup) {
            tempResult.runProtected(this, p);
        }
        // null when every setup call succeeded; otherwise a single throwable, or a compound of
        // several.
        failure = tempResult.getCompoundErrorsOrFailures();
        if (failure != null) {
            logOnSetupFailure(failure);
            failDependents(failure, result);
        } else {
            getTest().run(result);
        }
        
        // Set before teardown, so that a teardown problem does not fail the dependents again after
        // they already ran; failDependents adds a separate error instead.
        runCompleted = true;
        
        tempResult = createResult();
        for (Protectable p : teardown) {
            tempResult.runProtected(this, p);
        }
        Throwable postFailure = tempResult.getCompoundErrorsOrFailures();
        if (postFailure != null) {
            logOnTeardownFailure(failure, postFailure);
            // After a setup failure the dependents already carry that error, so the teardown
            // problem is only logged.
            if (failure == null) {
                failDependents(postFailure, result);
            }
        }
    }

    protected void logOnTeardownFailure(Throwable failure, Throwable postFailure) {
        LOG.warning("test teardown failure in decorator "+getDecoratorName()+" after "+getName()+(failure == null ? " (adding failed test)" : " (ignoring because corresponding decorator setup failed)")+": "+postFailure);
    }

    protected void logOnSetupFailure(Throwable failure) {
        LOG.warning("test setup failure in decorator "+getDecoratorName()+" before "+getName()+" (propagating to targets): "+failure);
    }

    private static final NamingStrategy UNIQUE_NAMING_STRATEGY = new UniqueNamingStrategy();
    
    protected NamingStrategy getUniqueNamingStrategy() { return UNIQUE_NAMING_STRATEGY; }
    
    /**
     * Fail all dependent child tests with the given reason.
     */
    public void failDependents(final Throwable reason, final TestResult result) {
        // Before completion, each test passed to visitSimpleTest is started, given the error and
        // ended, so reports show every dependent as failed; visitCount tells whether any test was
        // visited.
        if (!runCompleted) {
            final AtomicInteger visitCount = new AtomicInteger(0);
            new TestVisitor() {
                @Override
                protected void visitSimpleTest(Test t) {
                    visitCount.incrementAndGet();
                    result.startTest(t);
                    result.addError(t, reason);
                    result.endTest(t);
                }
            }.visit(this);
            if (visitCount.get() > 0) return;
        }
    
        // Didn't find anything (or runCompleted was true); either way, add the error
        Test target = TestConvenienceUtils.getFirstNonDecorator(this);
        if (target instanceof TestSuite) {
            final TestSuite ts = (TestSuite)target;
            // E.g. suite "DbTests" under decorator "db" gives "DbTests-SuiteError-post-run(db)",
            // which the unique naming strategy may replace.
            SetuppableTest t = new SetuppableTest(ts.getName()+"-SuiteError-post-run("+getDecoratorName()+")", getUniqueNamingStrategy()) {
                @Override protected void runTest() throws Throwable {
                    throw new IllegalStateException("Test should have been failed", reason);
                }
            };
            t.setFailEarly(reason);
            ts.addTest(t);
            
            t.run(result);
        } else {
            result.addError(target, reason);
        }
    }
    
    protected void checkFailEarly() throws Throwable {
        Throwable failEarly = getFailEarly();
        if (failEarly != null) {
            throw failEarly;
        }
    }

    public void addSetUp(Protectable call) {
        // Inserts just before the decorator's own setUp, so added calls run in the order added:
        // adding A then B gives [A, B, setUp].
        setup.add(setup.size()-1, call);
    }

    public void addTearDown(Protectable call) {
        // Inserts just after the decorator's own tearDown, so added calls run in reverse order:
        // adding A then B gives [tearDown, B, A].
        teardown.add(1, call);
    }
    
    @Override
    public String getName() {
        // Reports the wrapped test's name; the decorator's own label comes from getDecoratorName.
        return TestConvenienceUtils.getName(getTest());
    }
    
    public String getDecoratorName() { return decoratorName; } 
}
