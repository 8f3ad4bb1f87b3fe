package com.soltator.junit.runners;

import com.soltator.junit.annotations.SkippedTest;
import com.soltator.junit.annotations.TestStreamMethodFilter;
import com.soltator.junit.framework.TestConvenienceUtils;
import com.soltator.junit.framework.TestMethodFilter;

import java.lang.annotation.Annotation;

import junit.framework.Test;
import junit.framework.TestResult;
import junit.textui.TestRunner;

/**
 * Base for command-line test runners: subclasses supply suite building, class loading, usage text
 * and validity checks, and may extend argument and system-property parsing.
 */
public abstract class AbstractTestStreamRunner {
	/** This system property can be used when starting standard Java main classes / JUnit test
	 *  runners being run for {@code TestStreamRunner}*/
	public static final String SUITE_NAME_PROPERTY = "com.soltator.test.name";
	/** This system property can be used when starting standard Java main classes / JUnit test
	 *  runners being run for {@code TestStreamRunner}*/
	public static final String STREAM_NAME_PROPERTY = "com.soltator.test.stream";

	private String suiteName = null;
	private String streamClassName = null;
	private Class<? extends Annotation> streamClassLoaded = null;

	public static class ArgumentParseException extends Exception {
		private static final long serialVersionUID = 6869058927859233734L;

		public ArgumentParseException(String message) {
			super(message);
		}
	}


	public static class InvalidArgumentException extends ArgumentParseException {
		private static final long serialVersionUID = 5181700824262333167L;

		public InvalidArgumentException(String message) {
			super(message);
		}
	}


	public static class HelpRequested extends ArgumentParseException {
		private static final long serialVersionUID = 1L;

		public HelpRequested() {
			super("Help Requested");
		}
	}

	/** Parses the system properties and the specified command line arguments and, if they are
	 *  valid, runs the tests.  Parse problems are reported to stderr via
	 *  {@link #handleParseException(ArgumentParseException)}.
	 * 
	 *  @param args command line arguments
	 *  @return 0 on success or when help was requested, 1 if any test failed, 2 on invalid arguments.
	 */
	public int runCommandLine(String[] args) {
		try {
			// System properties are read before the arguments, so --stream on the command line
			// overrides the stream property.
			parseSysProps();
			parseArgs(args);
			checkValidForRunning();
		} catch (ArgumentParseException e) {
			// Help, invalid arguments and arguments missing a value all stop here, before any test
			// runs.
			return handleParseException(e);
		}

		TestResult result = run();

		// Errors and failures count the same: any one of either gives exit code 1.
		if (result.errorCount() + result.failureCount() > 0) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Only system properties are read here, so the suite can be built without a command line;
	 * parse problems propagate to the caller.
	 */
	public Test buildSuiteFromSysProps() throws InvalidArgumentException {
		parseSysProps();
		checkValidForRunning();

		return buildSuite(getSuiteName());
	}

	/**
	 * Help goes to stderr like errors, but exits 0 because nothing went wrong.
	 */
	public int handleParseException(ArgumentParseException e) {
		if (e instanceof HelpRequested) {
			System.err.println(getVersionString());
			System.err.println(getUsageString());
			return 0;
		} else {
			System.err.println(e.getMessage());
			System.err.println(getUsageString());
			return 2;
		}
	}

	/** The responsibility of this class will depend on what kind of testing the runner
	 *  wants to perform - e.g. unit tests or integration tests will search different
	 *  places for the target test class methods and so therefore should be built 
	 *  differently.
	 *  
	 * @return Test suite
	 */
	public abstract Test buildSuite(String suiteName);

	public abstract String getUsageString();

	public abstract String getVersionString();

	/** Checks whether the state of the object is valid for proceeding with running the tests. */
	public abstract void checkValidForRunning() throws InvalidArgumentException;

	/**
	 * With no stream set, every method is included except those marked SkippedTest; with a stream,
	 * the stream filter decides alone.
	 */
	public TestMethodFilter getTestMethodFilter() {
		Class<? extends Annotation> testStream = this.getTestStream();

		if (testStream == null) {
			TestStreamMethodFilter filter = new TestStreamMethodFilter();
			filter.setIncludeByDefault(true);
			filter.addRule(SkippedTest.class, TestStreamMethodFilter.AnnotationApplication.DENY);
			return filter;
		} else {
			return new TestStreamMethodFilter(testStream);
		}
	}

	/**
	 * A null or empty name clears both the name and any loaded class; otherwise only the name
	 * changes, and a previously loaded class is kept.
	 */
	protected void setTestStream(String streamName) {
		if (streamName == null || streamName.length() == 0) {
			streamClassLoaded = null;
			streamClassName = null;
		} else {
			streamClassName = streamName;
		}
	}

	public String getTestStreamName() {
		return streamClassName;
	}

	public Class<? extends Annotation> getTestStream() {
		// Load the stream class lazily on first access
		if (streamClassLoaded == null && streamClassName != null) {
			try {
				// The cast is unchecked at runtime (type erasure), so a class that is not an
				// annotation may not raise ClassCastException here.
				streamClassLoaded = (Class<? extends Annotation>)loadClass(streamClassName);
				return streamClassLoaded;
			} catch (ClassNotFoundException e) {
				// Load failures surface as unchecked exceptions, not ArgumentParseException, so
				// they escape runCommandLine's parse handling.
				throw new IllegalArgumentException("Unable to load stream class '" + streamClassName + "'.");
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("Stream class '" + streamClassName + "' is not a valid TestStream annotation.");
			}
		} else {
			return streamClassLoaded;
		}
	}

	public abstract Class<?> loadClass(String className) throws ClassNotFoundException;

	public void setTestStream(Class<? extends Annotation> stream) {
		streamClassLoaded = stream;
		// A null stream throws NullPointerException here; use the String overload to clear the
		// stream.
		streamClassName = stream.getName();
	}

	public String getSuiteNameExplicit() {
		return suiteName;
	}

	/** Suite name to use will be either one of the strings of: (1) the value of suiteName field
	 *  or (2) the name of the test stream class or (3) the simple name of this runner class
	 */
	public String getSuiteName() {
		if (suiteName != null) {
			return suiteName;
		}

		if (getTestStreamName() != null) {
			return getTestStreamName();
		}

		return TestConvenienceUtils.getSimpleName(getClass());
	}

	public void setSuiteName(String suiteName) {
		this.suiteName = suiteName;
	}

	public void parseSysProps() throws InvalidArgumentException {
		String suiteName = System.getProperty(SUITE_NAME_PROPERTY);
		// An absent property leaves any suite name set earlier untouched, but the stream property
		// below always overwrites, even to null.
		if (suiteName != null) { setSuiteName(suiteName); }

		String streamName = System.getProperty(STREAM_NAME_PROPERTY);
		setTestStream(streamName);
	}

	/** Parses the argument at first.  e.g. in {@code args[3]} if {@code first=3} and 
	 *  the result is {@code 2}, to say it parsed a parameter, then that parameter has been
	 *  consumed and the next argument to parse would be in {@code args[first + 2]}.
	 *  <p>
	 *  Subclasses should call their superclass version allow the first {@code TestStreamRunner}
	 *  to have first look and only process its arguments if nothing else.
	 *  <p>
	 * 
	 *  @param args list of args
	 *  @param first the index in this array of the first one not yet processed by this method
	 *  @return The number of arguments consumed in parsing.  Zero is invalid.
	 */
	public int parseArgs(String[] args, int first) throws ArgumentParseException {
		// Matching ignores case. Returning 0 means "not mine", letting a subclass try the argument
		// next.
		if ("--stream".equalsIgnoreCase(args[first])) {
			return parseArgStream(args, first);
		} else if ("--help".equalsIgnoreCase(args[first])) {
			throw new HelpRequested();
		} else {
			return 0;
		}
	}

	public void parseArgs(String[] args) throws ArgumentParseException {
		int i = 0;
		// Each step must consume at least one argument; a zero count is reported as invalid, which
		// also ensures the loop ends.
		while (i < args.length) {
			int read = parseArgs(args, i);
			if (read == 0) {
				throw new InvalidArgumentException("Invalid argument '" + args[i] + "'.");
			}
			i += read;
		}
	}

	protected int parseArgStream(String[] args, int first) throws InvalidArgumentException {
		String stream = getArgumentAfter(args, first);
		setTestStream(stream);
		return 2;
	}

	protected String getArgumentAfter(String[] args, int first) throws InvalidArgumentException {
		// Example: args of length 3 and first=2 needs index 3, so 3 < 4 throws.
		if (args.length < first + 2) {
			throw new InvalidArgumentException("Parameter expected after '" + args[first] + "'.");
		}
		
		return args[first + 1];
	}

	public TestResult run() {
		// Runs the suite with the JUnit 3 text runner, which prints results to stdout.
		return junit.textui.TestRunner.run(buildSuite(getSuiteName()));
	}
}
