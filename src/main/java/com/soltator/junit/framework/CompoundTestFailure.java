/*
 * Checked exception that stands for several test problems at once; its message summarises them,
 * and getFullResults gives the result that holds each one.
 */
package com.soltator.junit.framework;

/**
 * An "all-in-one" exception for causes of a test-failing
 */
public class CompoundTestFailure extends Exception {

    private static final long serialVersionUID = 1L;
    private CombinedProblemsTestResult fullResults;
    
    public CompoundTestFailure(String msg, CombinedProblemsTestResult fullResults) {
        super(msg);
        this.fullResults = fullResults;
    }
    
    public CombinedProblemsTestResult getFullResults() { return fullResults; }
}
