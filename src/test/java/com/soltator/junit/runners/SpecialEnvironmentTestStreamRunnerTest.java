/*
 * Starts SpecialEnvironmentTestStreamRunner's main in a child JVM whose working folder is a
 * temporary folder with fixture classes under build/out, then checks the exit code and the
 * combined output. The argument "db" selects the environment; per the assertions, an added "false"
 * leaves the normal tests out of the run. A failing fixture added to build/out must make the
 * process exit with 1.
 */
package com.soltator.junit.runners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltator.junit.fixtures.FailingSample;
import com.soltator.junit.fixtures.Fixtures;
import com.soltator.junit.fixtures.PassingSample;
import com.soltator.junit.fixtures.SampleBase;
import com.soltator.junit.fixtures.StreamTag;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the runner's main in a child JVM started in a folder that holds build/out */
public class SpecialEnvironmentTestStreamRunnerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * runMain sets exitCode and output, and the assertions read them.
     */
    private int exitCode;
    private String output;

    @Before
    public void copySamples() throws Exception {
        // The passing fixtures are copied before each test; failureExitsOne adds a failing one on
        // top of them.
        Fixtures.copyClasses(new File(tmp.getRoot(), "build/out"), PassingSample.class, SampleBase.class, Fixtures.class, StreamTag.class);
    }

    private void runMain(String... args) throws Exception {
        // the runner's own class path, without the fixtures: those are found in build/out
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Class path entries ending in test-classes are dropped, so the child can find the
            // fixture classes only through the copies.
            if (!entry.endsWith("test-classes")) classPath.append(entry).append(File.pathSeparator);
        }
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath.toString(),
                SpecialEnvironmentTestStreamRunner.class.getName()));
        command.addAll(Arrays.asList(args));
        File out = tmp.newFile();
        // The working folder is the temporary root, so a relative build/out resolves to the
        // copies; stderr is merged into stdout and written to a file that is read after waitFor
        // returns.
        Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
        exitCode = process.waitFor();
        output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }

    @Test
    public void environmentRunsItsTestsAndTheNormalOnes() throws Exception {
        runMain("db");
        assertEquals(output, 0, exitCode);
        // Both the environment's test and the normal one must have run, and the test marked as
        // skipped must not have run.
        assertTrue(output, output.contains("ran db") && output.contains("ran plain") && output.contains("SUCCESS!"));
        assertFalse(output, output.contains("ran skipped"));
    }

    @Test
    public void environmentAloneRunsOnlyItsTests() throws Exception {
        runMain("db", "false");
        assertEquals(output, 0, exitCode);
        assertTrue(output, output.contains("ran db"));
        assertFalse(output, output.contains("ran plain"));
    }

    @Test
    public void failureExitsOne() throws Exception {
        Fixtures.copyClasses(new File(tmp.getRoot(), "build/out"), FailingSample.class);
        runMain("db");
        // A failing fixture must give exit code 1 and a "Failures." line in the output.
        assertEquals(output, 1, exitCode);
        assertTrue(output, output.contains("Failures."));
    }
}
