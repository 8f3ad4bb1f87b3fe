/*
 * Builds suites from compiled fixture classes copied into a temporary folder, and checks the test
 * count, the order in which fixture methods run, and the error for a root that does not exist.
 * Each builder loads classes through this test's own class loader.
 */
package com.soltator.junit.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.junit.fixtures.Fixtures;
import com.soltator.junit.fixtures.OverridingSample;
import com.soltator.junit.fixtures.PassingSample;
import com.soltator.junit.fixtures.SampleBase;
import com.soltator.junit.framework.TestMethodFilter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryTestSuiteBuilderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ALL accepts every method it is asked about, so the counts depend only on which classes the
     * builder finds and loads.
     */
    private static final TestMethodFilter ALL = new TestMethodFilter() {
        public boolean isIncluded(Class<?> clazz, Method method) { return true; }
    };

    private DirectoryTestSuiteBuilder builder(File root) {
        return new DirectoryTestSuiteBuilder(root, getClass().getClassLoader());
    }

    @Test
    public void findsTestsInNestedPackagesAndPassesOverFoldersThatAreNoPackage() throws Exception {
        File root = Fixtures.copyClasses(tmp.getRoot(), PassingSample.class, SampleBase.class);
        // loading a class from here would fail the build
        Fixtures.copyClasses(new File(root, "not-a-package"), PassingSample.class);
        // The copy under "not-a-package" must add nothing: the count stays at the 4 tests of the
        // classes copied to the root.
        assertEquals(4, builder(root).buildSuite("all", ALL).countTestCases());
    }

    @Test
    public void anAnnotatedOverrideOfABeforeRunsOnce() throws Exception {
        File root = Fixtures.copyClasses(tmp.getRoot(), OverridingSample.class);
        // RAN is a static list, so it is emptied before the run to hold only this run's calls.
        Fixtures.RAN.clear();
        // Only the method named plain passes the filter, so the run shows the setup and teardown
        // chain of a single test.
        junit.textui.TestRunner.run(builder(root).buildSuite("plain", new TestMethodFilter() {
            public boolean isIncluded(Class<?> clazz, Method method) { return method.getName().equals("plain"); }
        }));
        // The overriding @Before must appear once, after the base one, and the @After methods must
        // run in the reverse of the @Before order.
        assertEquals(Arrays.asList("beforeClass", "baseBefore", "overridingBefore", "plain", "after", "baseAfter"), Fixtures.RAN);
    }

    @Test
    public void missingFolderStopsTheBuild() {
        try {
            builder(new File(tmp.getRoot(), "missing")).buildSuite("all", ALL);
            fail();
        } catch (IllegalStateException e) {
            // The message must name the folder that could not be listed.
            assertTrue(e.getMessage(), e.getMessage().contains("missing"));
        }
    }
}
