package com.soltator.junit.runners;

import com.soltator.junit.annotations.SkippedTest;
import com.soltator.junit.annotations.TestStreamMethodFilter;
import com.soltator.junit.framework.TestConvenienceUtils;
import com.soltator.junit.framework.TestMethodFilter;

import java.lang.annotation.Annotation;

import junit.framework.Test;
import junit.framework.TestResult;
import junit.textui.TestRunner;

/** Abstract methods for running a test stream.
 * <p>
 * Supports following sysprops:
 * <ul>
 * <li> com.soltator.test.name
 * <li> com.soltator.test.stream
 * </ul>
 * Supports following command line args:
 * <ul>
 * <li> --stream &lt;Test stream name&gt;
 * <li> --help
 * </ul>
 * Suite name is set from stream name if not given.
 */
public abstract class AbstractTestStreamRunner {

    public static final String SUITE_NAME_PROPERTY = "com.soltator.test.name";
    public static final String STREAM_NAME_PROPERTY = "com.soltator.test.stream";
    
    /** Exception indicating one or more invalid arguments */
    public static class ArgumentParseException extends Exception  {
        private static final long serialVersionUID = 6869058927859233734L;
        public ArgumentParseException(String message) { super(message); }
    }
    /** Exception indicating an invalid argument on the command line */
    public static class InvalidArgumentException extends ArgumentParseException  {
        private static final long serialVersionUID = 5181700824262333167L;
        public InvalidArgumentException(String message) { super(message); }
    }
    public static class HelpRequested extends ArgumentParseException {
        private static final long serialVersionUID = 1L;
        public HelpRequested() { super("Help Requested"); }
    }

    private String suiteName = null;
    private String streamClassName = null; // none loaded
    private Class<? extends Annotation> streamClassLoaded = null;
    
    /** Parse arguments, then run the test stream.
     * @return 0 if all tests passed successfully, 1 if there is at least one error or failure,
     * 2 if the arguments were invalid (0 when help was requested)
     */
    public int runCommandLine(String[] args) {
        // System properties are read before arguments, so "--stream" on the command line overrides
        // the stream property.
        try {
            parseSysProps();
            parseArgs(args);
            checkValidForRunning();
        } catch (ArgumentParseException e) {
            // Help exits with 0 and other parse errors exit with 2, so no tests run in either
            // case.
            return handleParseException(e);
        }
        TestResult result = run();
        // Errors and failures are counted together, so any nonzero total gives exit code 1.
        if (result.errorCount()+result.failureCount()>0) return 1;
        return 0;
    }
    
    /** Parse sysprops, build Test suite */
    public Test buildSuiteFromSysProps() throws InvalidArgumentException {
        // Only system properties are read here. Command line arguments play no part in this path.
        parseSysProps();
        checkValidForRunning();
        return buildSuite(getSuiteName());
    }
    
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

    /** Build the Test suite that will be run; the suiteName will be from {@link #getSuiteName()} */
    public abstract Test buildSuite(String suiteName);
    public abstract String getUsageString();
    public abstract String getVersionString();
    /** Implementers should check if requested class is valid 
     * @throws InvalidArgumentException*/
    public abstract void checkValidForRunning() throws InvalidArgumentException;
    
    /** Filter used by buildSuite for test methods to include */
    public TestMethodFilter getTestMethodFilter() {
        Class<? extends Annotation> testStream = getTestStream();
        if (testStream == null) {
            // With no stream, every method is included except those annotated SkippedTest.
            TestStreamMethodFilter filter = new TestStreamMethodFilter();
            filter.setIncludeByDefault(true);
            filter.addRule(SkippedTest.class, TestStreamMethodFilter.AnnotationApplication.DENY);
            return filter;
        } else {
            return new TestStreamMethodFilter(testStream);
        }
    }

    /** Name of the test stream to use
     * @see #getTestStream()
     * @see #setTestStream(Class)
     */
    protected void setTestStream(String streamName) {
        // A null or empty name means no stream. It clears both the name and the loaded class, so
        // getSuiteName falls back past the stream; another name clears the class loaded for the old one.
        if (streamName == null || streamName.length()==0) {
            streamClassLoaded = null;
            streamClassName = null;
        } else {
            if (!streamName.equals(streamClassName)) streamClassLoaded = null;
            streamClassName = streamName;
        }
    }

    /** Name of the test stream used
     * @see #getTestStream()
     * @see #setTestStream(Class)
     */
    public String getTestStreamName() {
        return streamClassName;
    }

    /** Class for the test stream used. Attempts to load the class if not previously loaded, exceptions are caught and wrapped in IllegalArgumentExceptions. 
     * @see #getTestStreamName()
     * @see #setTestStream(Class)
     */
    public Class<? extends Annotation> getTestStream() {
        // The class is loaded lazily on first request and cached in streamClassLoaded, so later
        // calls skip loadClass.
        if (streamClassLoaded == null && streamClassName != null) {
            Class<?> clazz;
            try {
                clazz = loadClass(streamClassName);
                streamClassLoaded = clazz.asSubclass(Annotation.class);
                return streamClassLoaded;
            } catch (ClassNotFoundException e) {
                // A missing class becomes an unchecked IllegalArgumentException, so callers of
                // getTestStream need not declare ClassNotFoundException.
                throw new IllegalArgumentException("Unable to load stream class '"+streamClassName+"'.");
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("Stream class '"+streamClassName+"' is not a valid TestStream annotation.");
            }
        }
        return streamClassLoaded;
    }
    
    /** Implementers should interpret class name as appropriate */
    public abstract Class<?> loadClass(String className) throws ClassNotFoundException;
    
    /** Class of the test stream to use */
    public void setTestStream(Class<? extends Annotation> stream) {
        streamClassLoaded = stream;
        // The stream is dereferenced here, so passing null throws NullPointerException. Use
        // setTestStream(String) with null to clear the stream.
        streamClassName = stream.getName();
    }
    
    /** Name of the suite, as explicitly specified by user.
     * @see #getSuiteName()
     * @see #setSuiteName(String)
     */
    public String getSuiteNameExplicit() { 
        return suiteName; 
    }
    
    /** Name of the test run, if not explicitly specified, then use stream name if appropriate or fall back to runner class name */
    public String getSuiteName() {
        // Resolution order is explicit suite name, then stream name, then the simple name of the
        // runner class.
        if (suiteName != null) {
            return suiteName;
        } else if (getTestStreamName() != null) {
            return getTestStreamName();
        } else {
            return TestConvenienceUtils.getSimpleName(getClass());
        }
    }

    /** Name of the suite to be used, may be null for auto-suite-naming.
     * @see #getSuiteName()
     * @see #getSuiteNameExplicit()
     */
    public void setSuiteName(String suiteName) {
        this.suiteName = suiteName;
    }

    /** Read sysprops and set fields acordingly */
    public void parseSysProps() throws InvalidArgumentException {
        String suiteName = System.getProperty(SUITE_NAME_PROPERTY);
        // The suite name is replaced only when the property is set, but the stream is always
        // reassigned. An absent stream property therefore clears any earlier stream.
        if (suiteName != null) 
            setSuiteName(suiteName);
        String streamName = System.getProperty(STREAM_NAME_PROPERTY);
        setTestStream(streamName);
    }
    
    /** Parse a set of arguments 
     * 
     * @return arguments read (zero if none)
     * @throws ArgumentParseException 
     */
    public int parseArgs(String[] args, int first) throws ArgumentParseException {
        // Returns how many array entries were consumed starting at first. Returning 0 means the
        // argument is not recognised. Subclasses can override this to add options.
        if ("--stream".equalsIgnoreCase(args[first])) 
            return parseArgStream(args, first);
        else if ("--help".equalsIgnoreCase(args[first]))
            throw new HelpRequested();
        else
            return 0;
    }

    /** Parse all arguments 
     * @throws InvalidArgumentException 
     */
    public void parseArgs(String[] args) throws ArgumentParseException {
        // The index moves forward by however many entries each option consumed. An unrecognised
        // argument stops parsing with an exception.
        for (int i=0; i<args.length; ) {
            int read = parseArgs(args, i);
            if (read==0) {
                throw new InvalidArgumentException("Invalid argument '"+args[i]+"'.");
            } else {
                i += read;
            }
        }
    }

    protected int parseArgStream(String[] args, int first) throws InvalidArgumentException {
        setTestStream(getArgumentAfter(args, first)); 
        // Two entries are consumed: the "--stream" flag and its value.
        return 2;
    }

    protected String getArgumentAfter(String[] args, int first) throws InvalidArgumentException {
        // For args {"--stream"} with first 0, the length 1 is at most 1, so the value is reported
        // as missing.
        if (args.length <= first+1) 
            throw new InvalidArgumentException("Parameter expected after '"+args[first]+"'.");
        return args[first+1];
    }
    
    public TestResult run() {
        // The suite is built at run time, so it reflects the stream and name settings current at
        // that moment.
        return TestRunner.run(buildSuite(getSuiteName()));
    }
    
}
