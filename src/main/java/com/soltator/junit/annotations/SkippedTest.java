package com.soltator.junit.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a test method or class that normal runs leave out. It may also mark an annotation type,
 * so that whatever carries that annotation is left out too.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SkippedTest {
}
