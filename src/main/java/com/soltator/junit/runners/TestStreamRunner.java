/*
 * Runs a stream of tests found as compiled classes under a test directory, configured from
 * command-line options or system properties. The inherited argument and property parsing is
 * extended with a test directory, taken from --testdir or com.soltator.test.dir and checked before
 * it is stored. buildSuite then passes that directory, this class's loader and the inherited
 * method filter to DirectoryTestSuiteBuilder.
 */
package com.soltator.junit.runners;

import com.soltator.junit.builders.DirectoryTestSuiteBuilder;
import com.soltator.junit.framework.TestConvenienceUtils;

import java.io.File;

import junit.framework.Test;

public class TestStreamRunner extends AbstractTestStreamRunner {
	public static final String TEST_DIR_PROPERTY = "com.soltator.test.dir";

	/**
	 * Relative to the working directory until a checked path replaces it.
	 */
	private String testDir = ".";

	/** The test directory defaults to be the current directory.
	 */
	public static void main(String[] args) {
		System.exit(new TestStreamRunner().runCommandLine(args));
	}

	public static Test suite() {
		AbstractTestStreamRunner runner = new TestStreamRunner();

		try {
			return runner.buildSuiteFromSysProps();
		} catch (ArgumentParseException e) {
			System.exit(runner.handleParseException(e));
			// System.exit does not return, but the compiler still needs this path to end in a
			// return or throw.
			throw new IllegalStateException("won't come here");
		}
	}

	public Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}

	/** Builds a test suite from the classes found under the test root location.
	 */
	public Test buildSuite(String name) {
		File rootToSearch = new File(getTestRootLocation());

		return new DirectoryTestSuiteBuilder(rootToSearch, TestStreamRunner.class.getClassLoader()).buildSuite(name, getTestMethodFilter());
	}

	public String getUsageString() {
		return "Usage: " + TestConvenienceUtils.getSimpleName(getClass()) +
				" --stream com.acme.FooTestStream" +
				" --testdir /path/to/project/out";
	}

	public String getVersionString() {
		return "Cloudsoft JUnit Streamed Test Runner";
	}

	public void checkValidForRunning() throws InvalidArgumentException {
		// nothing yet
	}

	public void parseSysProps() throws InvalidArgumentException {
		// Superclass properties are read first; the test directory property, when set, then
		// replaces the default.
		super.parseSysProps();

		String testDir = System.getProperty(TEST_DIR_PROPERTY);
		if (testDir != null) { this.setTestDir(testDir); }
	}

	public int parseArgs(String[] args, int first) throws ArgumentParseException {
		// A non-zero result means the superclass consumed those arguments, so --testdir is not
		// checked.
		int result = super.parseArgs(args, first);
		if (result != 0) { return result; }

		if ("--testdir".equalsIgnoreCase(args[first])) {
			return parseArgTestDir(args, first);
		} else {
			return 0;
		}
	}

	protected int parseArgTestDir(String[] args, int first) throws InvalidArgumentException {
		String testDir = getArgumentAfter(args, first);
		setTestDir(testDir);
		// Two arguments were consumed: the option and its value.
		return 2;
	}

	protected void setTestDir(String dir) throws InvalidArgumentException {
		File f = new File(dir);
		// Both checks run before the field is set, so an invalid path leaves the earlier directory
		// in place.
		if (!f.exists()) {
			throw new InvalidArgumentException("Invalid location '" + dir + "': does not exist.");
		} else if (!f.isDirectory()) {
			throw new InvalidArgumentException("Invalid location '" + dir + "': not a directory.");
		}

		testDir = dir;
	}

	public String getTestRootLocation() {
		return testDir;
	}
}
