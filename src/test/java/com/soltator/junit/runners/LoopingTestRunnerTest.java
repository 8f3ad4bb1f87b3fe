/*
 * Runs small fixture classes through LoopingTestRunner and compares the shared calls list with the
 * expected order of constructor, @Before, @Test and @After calls. The expected lists show a fresh
 * instance for each pass, the superclass @Before running first, an overriding @Before or @Test
 * called once rather than alongside the method it overrides, and a failure ending the loop after
 * the @After methods.
 */
package com.soltator.junit.runners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LoopingTestRunnerTest {
    /**
     * Static, so that the fixture instances the runner creates can append to it; clearCalls
     * empties it before each test.
     */
    static final List<String> calls = new ArrayList<String>();

    public static class LoopedBase {
        @Before public void superBefore() { calls.add("superBefore"); }
    }

    public static class Looped extends LoopedBase {
        public Looped() { calls.add("new"); }
        @Before public void before() { calls.add("before"); }
        @Test public void test() { calls.add("test"); }
        @After public void after() { calls.add("after"); }
    }

    public static class OverridingLooped extends Looped {
        @Override @Before public void before() { calls.add("overridingBefore"); }
        @Override @Test public void test() { calls.add("overridingTest"); }
    }

    public static class FailingLooped {
        @Test public void test() { calls.add("test"); Assert.fail("stop"); }
        @After public void after() { calls.add("after"); }
    }

    /**
     * Without clearing, calls from an earlier test would still be in the list and break every
     * comparison.
     */
    @Before public void clearCalls() { calls.clear(); }

    @Test
    public void runsEachTestOnAFreshInstanceWithBeforesAndAftersEachTime() throws Exception {
        LoopingTestRunner.runAllTestsRepeatedlyFailingFast(Looped.class, 2);
        List<String> once = Arrays.asList("new", "superBefore", "before", "test", "after");
        List<String> expected = new ArrayList<String>(once);
        expected.addAll(once);
        // Two passes give the five-call sequence twice, with "new" each time, so no instance is
        // reused.
        assertEquals(expected, calls);
    }

    @Test
    public void anAnnotatedOverrideRunsOnce() throws Exception {
        LoopingTestRunner.runAllTestsFailingFast(OverridingLooped.class);
        // Neither Looped.before nor Looped.test appears; only their overrides run, and the
        // inherited superBefore and after still run.
        assertEquals(Arrays.asList("new", "superBefore", "overridingBefore", "overridingTest", "after"), calls);
    }

    @Test
    public void failureStopsTheLoopAfterTheAfterMethods() throws Exception {
        try {
            // Three passes are asked for, but calls shows only one: the first failure ends the
            // loop once after has run, and the AssertionError is the cause of the
            // InvocationTargetException.
            LoopingTestRunner.runAllTestsRepeatedlyFailingFast(FailingLooped.class, 3);
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof AssertionError);
        }
        assertEquals(Arrays.asList("test", "after"), calls);
    }
}
