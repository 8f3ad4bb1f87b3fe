package com.soltator.junit.builders;

import junit.framework.TestSuite;

/**
 * Constructs a {@link TestSuite} with the given name.
 */
public interface EmptyNamedTestSuiteFactory {

	/**
	 * The name is expected to be one a reader can recognise, such as a package or location.
	 */
	public TestSuite newEmptySuite(String sensibleName);

	/**
	 * This is the default implementation.
	 */
	public static class DefaultEmptyNamedTestSuiteFactory implements EmptyNamedTestSuiteFactory {
		/**
		 * Gives a plain suite with nothing added; other implementations can return a suite
		 * subclass.
		 */
		@Override public TestSuite newEmptySuite(String sensibleName) { return new TestSuite(sensibleName); }
	}
}
