package com.soltator.junit.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a test that needs a special environment. Normal runs skip it, through {@link SkippedTest};
 * SpecialEnvironmentTestStreamRunner runs it for the environment named here.
 */
@SkippedTest
@Retention(RetentionPolicy.RUNTIME)
public @interface SpecialEnvironmentTest {
    /** Name of the environment the test needs, e.g. "db" */
    String value();
}
