package com.soltator.junit.framework;

import java.util.Enumeration;

import junit.extensions.TestDecorator;
import junit.framework.Test;
import junit.framework.TestSuite;

/** Class is a TestCase/TestSuite visitor */
public abstract class TestVisitor {
    /**
     * Suites are checked before decorators, and anything else counts as a simple test. The order
     * only matters for a class that is both a TestSuite and a TestDecorator.
     */
    public void visit(Test t) {
        if (t instanceof TestSuite) visitSuite((TestSuite)t);
        else if (t instanceof TestDecorator) visitDecorator((TestDecorator)t);
        else visitSimpleTest(t);
    }
    /** Called to visit an individual test that is neither a TestSuite nor a TestDecorator (TestCase or similar).
     * Suites and decorators are resolved by visit before this is called. */
    protected abstract void visitSimpleTest(Test t);

    /** Recurses into children */
    protected void visitSuite(TestSuite t) {
        Enumeration<Test> te = t.tests();
        while (te.hasMoreElements()) {
            visit(te.nextElement());
        }
    }
    /** Resolve decorator into contained test */
    protected void visitDecorator(TestDecorator t) {
        // The decorator itself is never passed to visitSimpleTest; only the test it wraps is
        // visited, recursively.
        visit(t.getTest());
    }
}
