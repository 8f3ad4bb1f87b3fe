package com.soltator.junit.decorators;

import java.util.ArrayList;
import java.util.List;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;

/**
 * TestSuites are commonly sent results by delegation, or similar. 
 * When the results end, it is useful to compare how many you sent with
 * how many the suite says it sent. This does that counting.
 */
public class CountingTestListener implements TestListener {

	/**
	 * Errors and failures go into one list in arrival order; the list itself is returned to
	 * callers, not a copy.
	 */
	private final List<Throwable> problems = new ArrayList<Throwable>(); 

	private int numStarted = 0;
	private int numEnded = 0;
	
	@Override public void addError(Test test, Throwable t) { problems.add(t); }
	@Override public void addFailure(Test test, AssertionFailedError t) { problems.add(t); }

	/**
	 * Started and ended counts can differ when a test never reports its end, which is what the
	 * comparison is meant to show.
	 */
	@Override public void endTest(Test test) {
		numEnded++;
		lastEndTimeNano = System.nanoTime();
	}

	@Override public void startTest(Test test) {
		numStarted++;
		lastStartTimeNano = System.nanoTime();
	}
	
	/**
	 * The LAST {@link System#nanoTime()} at which tests started; this
	 * is gonna be laughably arbitrary IF you have got mixed tests. It is
	 * likely to fail misserably on a calendar level. But it is handy for
	 * more detailed timings within orderly series, where a timer is wrapped
	 * around first and last test of a homogeneous series and the metric
	 * of interest is the duration rather than the absolute start-time.
	 */
	long lastStartTimeNano = -1;
	/**
	 * Stays -1 until the first test starts.
	 */
	public long getLastStartTimeNano() { return lastStartTimeNano; }
	
	/**
	 * The LAST {@link System#nanoTime()} at which tests ended; see
	 * {@link #getLastStartTimeNano()}.
	 */
	long lastEndTimeNano = -1;
	/**
	 * Stays -1 until the first test ends.
	 */
	public long getLastEndTimeNano() { return lastEndTimeNano; }

	public int getNumEnded() { return numEnded; }
	public int getNumStarted() { return numStarted; }
	
	/**
	 * Callers get the live list, so later errors and failures keep showing up in it.
	 */
	public List<Throwable> getProblems() { return problems; }
	public int getNumProblems() { return problems.size(); }
}
