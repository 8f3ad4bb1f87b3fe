/*
 * Runs the compiled tests under ./build/out for one named special environment and turns the JUnit
 * result into an exit status. It builds a TestStreamMethodFilter, seeded with its default rules
 * unless the second argument turns them off, and adds a rule for @SkippedTest methods that reads
 * the @SpecialEnvironmentTest value from the method or its class. The filter goes to
 * DirectoryTestSuiteBuilder, and the JUnit text runner runs the resulting suite.
 */
package com.soltator.junit.runners;

import com.soltator.junit.annotations.SkippedTest;
import com.soltator.junit.annotations.SpecialEnvironmentTest;
import com.soltator.junit.annotations.TestStreamMethodFilter;
import com.soltator.junit.builders.DirectoryTestSuiteBuilder;
import com.soltator.junit.framework.AnnotationFinder;

import java.io.File;
import java.lang.reflect.Method;

import junit.framework.Test;
import junit.framework.TestResult;
import junit.textui.TestRunner;

public class SpecialEnvironmentTestStreamRunner {

    public static void main(String[] args) throws ClassNotFoundException {
        // Exit status 2 marks a usage error, apart from test failures (1).
        if (args.length == 0 || args.length > 2) {
            System.err.println("Usage: " + SpecialEnvironmentTestStreamRunner.class.getSimpleName() + " <EnvironmentValue> [<includeOthersTrueOrFalse>]");
            System.exit(2);
        }
        
        final String specialEnvironment = args[0];
        // Omitted, this means true; given, Boolean.parseBoolean makes anything but "true" in any
        // case false, so "yes" drops the default rules.
        boolean includeOthers = args.length > 1 ? Boolean.parseBoolean(args[1]) : true;
        
        TestStreamMethodFilter filter = new TestStreamMethodFilter();
        if (includeOthers) {
            filter.addDefaultRules();
            filter.setIncludeByDefault(true);
        }
        
        filter.addRule(0,
                SkippedTest.class,
                new TestStreamMethodFilter.AnnotationApplication<SkippedTest>() {
                    @Override
                    public Boolean isMethodIncluded(SkippedTest annotation, Class<?> clazzContainingMethod, Method methodWhereFound) {
                        AnnotationFinder finder = new AnnotationFinder();
                        SpecialEnvironmentTest at = finder.findAnnotationOn(SpecialEnvironmentTest.class, methodWhereFound);
                        // The method's own annotation wins; the class is only consulted when the
                        // method has none.
                        if (at == null) { at = finder.findAnnotationOn(SpecialEnvironmentTest.class, clazzContainingMethod); }
                        if (at == null) {
                            // With no environment annotation the rule returns null rather than a
                            // verdict.
                            return null;
                        } else {
                            // Run with "db", a skipped test marked @SpecialEnvironmentTest("db")
                            // is included and one marked "gpu" is not.
                            return specialEnvironment.equals(at.value());
                        }
                    }
                    
                    @Override
                    public String toString() {
                        return "ifSpecial=" + specialEnvironment;
                    }
                } );

        // The path is relative to the working directory, and the environment value also names the
        // suite.
        Test suite = new DirectoryTestSuiteBuilder(new File("./build/out"), SpecialEnvironmentTestStreamRunner.class.getClassLoader()).buildSuite(specialEnvironment, filter);
        TestResult result = TestRunner.run(suite);
        if (result.errorCount() + result.failureCount() > 0) {
            System.err.println("Failures.");
            System.exit(1);
        }
        System.out.println("SUCCESS!");
        System.exit(0);
    }

}
