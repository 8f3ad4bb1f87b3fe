package com.soltator.junit.framework;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Protectable;
import junit.framework.TestCase;
import junit.framework.TestResult;

/**
 * A test with a list of setup calls (executed before the test) and a list of tear down calls
 * (executed after the test, even on failure).
 * <p>
 * Also provides "fail early": a throwable set with {@link #setFailEarly(Throwable)} is thrown
 * instead of running the test.
 */
public abstract class SetuppableTest extends TestCase {
    protected final String uniqueName;
    
    public SetuppableTest(String name) {
        this(name, null);
    }
    
    /**
     * The naming strategy is called with a test whose subclass fields are not yet initialized.
     */
    public SetuppableTest(String name, NamingStrategy strategy) {
        super(name);
        // setUp stays the last setup entry and tearDown the first teardown entry, as addSetUp and
        // addTearDown expect.
        setup.add(new Protectable() {
            public void protect() throws Throwable { SetuppableTest.this.setUp(); }});
        teardown.add(new Protectable() {
            public void protect() throws Throwable { SetuppableTest.this.tearDown(); }});
        failEarly = null;
    
        uniqueName = (strategy == null ? null : strategy.forTest(this));
    }
        
    @Override 
    public String getName() {
        if (uniqueName == null) {
            return super.getName();
        } else {
            return uniqueName;
        }
    }
    
    protected final List<Protectable> setup = new ArrayList<Protectable>(); // setup calls, run in order before the test
    protected final List<Protectable> teardown = new ArrayList<Protectable>(); // tear down calls, run in order after the test
    Throwable failEarly;
    
    @Override
    protected CombinedProblemsTestResult createResult() { return new CombinedProblemsTestResult(); }
    
    @Override
    public void run(final TestResult result) {
        result.startTest(this);
        result.runProtected(this, new Protectable() {
            public void protect() throws Throwable { SetuppableTest.this.runBare(); } });
        result.endTest(this);
    }

    public Throwable getFailEarly() {
        return failEarly;
    }
    
    /**
     * When the test is discovered to have an exception earlier in the set/suite, 
     * then test is not run
     */
    public void setFailEarly(Throwable failEarly) {
        this.failEarly = failEarly;
    }
    
    /**
     * Runs the setup calls, then the test if they all succeeded, then the tear down calls;
     * throws a compound of any problems.
     */
    @Override
    public void runBare() throws Throwable {
        checkFailEarly();
        CombinedProblemsTestResult tempResult = createResult();
        for (Protectable p : setup) {
            tempResult.runProtected(this, p);
        }
        // The test body runs only if every setup call succeeded; teardown always runs either way.
        if (tempResult.getAllErrorsAndFailures().isEmpty()) {
            tempResult.runProtected(this, new Protectable() {
                public void protect() throws Throwable { SetuppableTest.this.runTest(); } });
        }
        for (Protectable p : teardown) {
            tempResult.runProtected(this, p);
        }
        
        // Setup, test and teardown problems are thrown together as one compound.
        tempResult.throwIfErrorsOrFailures();
    }
    
    protected void checkFailEarly() throws Throwable {
        Throwable failEarly = getFailEarly();
        if (failEarly != null) {
            throw failEarly;
        }
    }

    protected abstract void runTest() throws Throwable;
    
    @Override
    protected void setUp() throws Exception {
        // nothing by default
    }
    
    @Override
    protected void tearDown() throws Exception {
        // nothing by default
    }
    
    public void addSetUp(Protectable call) {
        // Added setups run before setUp in insertion order.
        setup.add(setup.size()-1, call);
    }

    public void addTearDown(Protectable call) {
        // Added teardowns run after tearDown, newest first.
        teardown.add(1, call);
    }
}
