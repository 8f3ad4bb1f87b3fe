/*
 * Checks how SetuppableTest orders added setups and teardowns around its own hooks, its fail-early
 * path, and how it reports several problems as one CompoundTestFailure. It also checks that a
 * failing SetuppableDecorator setup fails every wrapped test, and how UniqueNamingStrategy
 * suffixes repeated names. Protectables from call() and the hooks of recording() append to calls,
 * so each test can compare that list with the expected order of calls.
 */
package com.soltator.junit.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.AssertionFailedError;
import junit.framework.Protectable;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.Test;

public class FrameworkTest {
    /**
     * A new list for each test method; it holds the order in which the protectables and hooks ran.
     */
    private final List<String> calls = new ArrayList<String>();

    private Protectable call(final String name) {
        return new Protectable() {
            public void protect() { calls.add(name); }
        };
    }

    private static Protectable throwing(final RuntimeException e) {
        return new Protectable() {
            public void protect() { throw e; }
        };
    }

    /**
     * The test body logs its name and then throws the given Error; passing null makes it pass.
     */
    private SetuppableTest recording(final String name, final Error thrown) {
        return new SetuppableTest(name) {
            @Override protected void setUp() { calls.add("setUp"); }
            @Override protected void runTest() {
                calls.add(name);
                if (thrown != null) throw thrown;
            }
            @Override protected void tearDown() { calls.add("tearDown"); }
        };
    }

    @Test
    public void setupsAndTeardownsRunInOrderAndTeardownsAfterAFailingTest() {
        SetuppableTest test = recording("test", new AssertionFailedError("failed"));
        test.addSetUp(call("setUp1"));
        test.addSetUp(call("setUp2"));
        test.addTearDown(call("tearDown1"));
        test.addTearDown(call("tearDown2"));
        TestResult result = test.run();
        // Added setups run in the order they were added, before setUp. Added teardowns run after
        // tearDown in reverse order, and they still run after the test body has failed.
        assertEquals(Arrays.asList("setUp1", "setUp2", "setUp", "test", "tearDown", "tearDown2", "tearDown1"), calls);
        assertEquals(1, result.failureCount());
    }

    @Test
    public void failEarlyThrowsWithoutRunningAnything() {
        SetuppableTest test = recording("test", null);
        // With a fail-early exception set, run must report it as an error without calling any
        // setup, the test or any teardown.
        test.setFailEarly(new IllegalStateException("earlier problem"));
        TestResult result = test.run();
        assertTrue(calls.isEmpty());
        assertEquals("earlier problem", result.errors().nextElement().thrownException().getMessage());
    }

    @Test
    public void severalProblemsAreThrownAsOneCompoundTestFailure() throws Throwable {
        SetuppableTest test = recording("test", new AssertionFailedError("failed"));
        test.addTearDown(throwing(new IllegalStateException("teardown broke")));
        try {
            // runBare is called directly, so the exception reaches this test instead of being
            // recorded in a TestResult.
            test.runBare();
            fail();
        } catch (CompoundTestFailure e) {
            // The message is the first problem's message followed by the counts: the assertion
            // failure plus the teardown's IllegalStateException as an error.
            assertEquals("failed (first of 1 error and 1 failure)", e.getMessage());
            assertEquals(2, e.getFullResults().getAllErrorsAndFailures().size());
        }
    }

    @Test
    public void failingDecoratorSetUpFailsEveryWrappedTest() {
        TestSuite suite = new TestSuite("suite");
        suite.addTest(recording("a", null));
        suite.addTest(recording("b", null));
        SetuppableDecorator decorator = new SetuppableDecorator("broken", suite);
        decorator.addSetUp(throwing(new IllegalStateException("setup broke")));
        TestResult result = new TestResult();
        decorator.run(result);
        // Both wrapped tests count as run and as errors, although neither their setUp nor their
        // body ran.
        assertEquals(2, result.runCount());
        assertEquals(2, result.errorCount());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void uniqueNamingStrategySuffixesOtherTestsOfTheSameName() {
        UniqueNamingStrategy strategy = new UniqueNamingStrategy();
        // The same hash code and name always give the plain name; a different hash code with the
        // same name gets the "-2" suffix.
        assertEquals("foo", strategy.forHashCodeAndName(1, "foo"));
        assertEquals("foo-2", strategy.forHashCodeAndName(2, "foo"));
        assertEquals("foo", strategy.forHashCodeAndName(1, "foo"));
    }
}
