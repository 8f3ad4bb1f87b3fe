/*
 * Extends JUnit's TestResult to keep one list of errors and failures together, in the order
 * reported, beside the superclass's separate lists. getCompoundErrorsOrFailures turns that list
 * into a single Throwable: null when the list is empty, the original throwable when it holds one,
 * and otherwise a CompoundTestFailure that summarises the counts and refers back to this result.
 */
package com.soltator.junit.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestFailure;
import junit.framework.TestResult;

public class CombinedProblemsTestResult extends TestResult {
    /**
     * Includes all errors and failures, in the order they occurred
     */
    List<TestFailure> allErrorsAndFailures = new ArrayList<TestFailure>();

    @Override
    public synchronized void addFailure(Test test, AssertionFailedError t) {
        // Both overrides are synchronized like the superclass methods, so the combined list and
        // the superclass lists change under one lock.
        allErrorsAndFailures.add(new TestFailure(test, t));
        super.addFailure(test, t);
    }

    @Override
    public synchronized void addError(Test test, Throwable t) {
        allErrorsAndFailures.add(new TestFailure(test, t));
        super.addError(test, t);
    }
    
    public Enumeration<TestFailure> allErrorsAndFailures() {
        return Collections.enumeration(allErrorsAndFailures);
    }
    
    /**
     * Returns the live list, not a copy.
     */
    public List<TestFailure> getAllErrorsAndFailures() {
        return allErrorsAndFailures;
    }

    public List<TestFailure> getFailures() {
        return fFailures;
    }
    
    public List<TestFailure> getErrors() {
        return fErrors;
    }
    
    /**
     * Throws a "compound" of all errors and failures, if there are any.
     */
    public void throwIfErrorsOrFailures() throws Throwable {
        Throwable t = getCompoundErrorsOrFailures();
        if (t != null) throw t;
    }
        
    public Throwable getCompoundErrorsOrFailures() {
        if (getAllErrorsAndFailures().isEmpty()) return null;
        
        Throwable firstThrown = getAllErrorsAndFailures().get(0).thrownException();
        if (getAllErrorsAndFailures().size() == 1) {
            return firstThrown;
        } else {
            Throwable rethrown = null;
            // Builds the count text, e.g. "2 errors and 1 failure"; a count of one drops the s,
            // and a kind with no entries is left out.
            String msg = "";
            if (!getErrors().isEmpty()) {
                msg += (""+getErrors().size()+" error"+(getErrors().size()==1?"":"s"));
            }
            if (!getFailures().isEmpty()) {
                if (msg.length() > 0) msg+= " and ";
                msg += (""+getFailures().size()+" failure"+(getFailures().size()==1?"":"s"));
            }
            // An assertion failure keeps its own message first, e.g. "expected true (first of 1
            // error and 2 failures)". Any other throwable follows the counts through its toString.
            if (firstThrown instanceof AssertionFailedError) {
                rethrown = new CompoundTestFailure(firstThrown.getMessage()+" (first of "+msg+")", this);
            } else {
                rethrown = new CompoundTestFailure(msg+", including: "+firstThrown, this);
            }
            
            // Reusing the first problem's stack trace makes the compound point at where that
            // problem happened, not at this method.
            rethrown.setStackTrace(firstThrown.getStackTrace());
            return rethrown;
        }
    }

}
