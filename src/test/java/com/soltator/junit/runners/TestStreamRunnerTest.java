/*
 * Exercises the command line and the suite() entry point of TestStreamRunner against fixture
 * classes copied into a temporary folder, checking exit codes, which methods ran and in what
 * order. Each run records method names in the static Fixtures.RAN list, which is emptied before
 * every test so one test's calls cannot satisfy another's assertions. Most tests drive
 * runCommandLine with option arrays. The last test configures the runner through system properties
 * instead and clears them afterwards.
 */
package com.soltator.junit.runners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltator.junit.annotations.SkippedTest;
import com.soltator.junit.fixtures.FailingSample;
import com.soltator.junit.fixtures.Fixtures;
import com.soltator.junit.fixtures.PassingSample;
import com.soltator.junit.fixtures.SampleBase;
import com.soltator.junit.fixtures.StreamTag;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestSuite;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestStreamRunnerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void clearCalls() { Fixtures.RAN.clear(); }

    /**
     * Copies the passing fixture, its base class, the Fixtures helper and the StreamTag annotation
     * so the runner can load them all from one folder, then returns that folder's path for
     * --testdir.
     */
    private String samples() throws IOException {
        return Fixtures.copyClasses(tmp.getRoot(), PassingSample.class, SampleBase.class, Fixtures.class, StreamTag.class).getPath();
    }

    private static int run(String... args) {
        return new TestStreamRunner().runCommandLine(args);
    }

    @Test
    public void runsAllButSkippedTestsAndExitsZero() throws Exception {
        assertEquals(0, run("--testdir", samples()));
        assertTrue(Fixtures.RAN.containsAll(Arrays.asList("plain", "tagged")));
        assertFalse(Fixtures.RAN.contains("skipped"));
        assertFalse(Fixtures.RAN.contains("db"));
    }

    @Test
    public void streamKeepsOnlyTaggedMethodsWithTheirBeforesAndAfters() throws Exception {
        assertEquals(0, run("--testdir", samples(), "--stream", StreamTag.class.getName()));
        // The exact order is expected: class setup, the base-class before ahead of the subclass
        // before, the tagged test, then the teardowns in reverse. The untagged plain test must not
        // appear.
        assertEquals(Arrays.asList("beforeClass", "baseBefore", "before", "tagged", "after", "baseAfter"), Fixtures.RAN);
    }

    @Test
    public void failingTestExitsOne() throws Exception {
        assertEquals(1, run("--testdir", Fixtures.copyClasses(tmp.getRoot(), FailingSample.class).getPath()));
    }

    @Test
    public void badArgumentsExitTwoAndHelpZero() {
        assertEquals(2, run("--bogus"));
        // A missing option value and a folder that does not exist count as bad arguments, just
        // like an unknown option.
        assertEquals(2, run("--testdir"));
        assertEquals(2, run("--testdir", new File(tmp.getRoot(), "missing").getPath()));
        assertEquals(0, run("--help"));
    }

    @Test
    public void aNewStreamNameReplacesTheStreamClass() {
        TestStreamRunner runner = new TestStreamRunner();
        runner.setTestStream(StreamTag.class);
        // Setting the stream by name after setting it by class must leave the class loaded from
        // that name.
        runner.setTestStream(SkippedTest.class.getName());
        assertEquals(SkippedTest.class, runner.getTestStream());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aStreamThatIsNoAnnotationIsRefused() throws Exception {
        run("--testdir", samples(), "--stream", String.class.getName());
    }

    @Test
    public void suiteIsBuiltFromSystemProperties() throws Exception {
        // suite() takes no arguments, so the folder, stream and suite name reach it through system
        // properties. The finally block clears them so later tests see none.
        System.setProperty(TestStreamRunner.TEST_DIR_PROPERTY, samples());
        System.setProperty(AbstractTestStreamRunner.STREAM_NAME_PROPERTY, StreamTag.class.getName());
        System.setProperty(AbstractTestStreamRunner.SUITE_NAME_PROPERTY, "nightly");
        try {
            TestSuite suite = (TestSuite) TestStreamRunner.suite();
            assertEquals("nightly", suite.getName());
            // With the stream set, only one test case remains from the sample folder.
            assertEquals(1, suite.countTestCases());
        } finally {
            System.clearProperty(TestStreamRunner.TEST_DIR_PROPERTY);
            System.clearProperty(AbstractTestStreamRunner.STREAM_NAME_PROPERTY);
            System.clearProperty(AbstractTestStreamRunner.SUITE_NAME_PROPERTY);
        }
    }
}
