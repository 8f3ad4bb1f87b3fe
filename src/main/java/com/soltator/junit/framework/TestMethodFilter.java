package com.soltator.junit.framework;

import java.lang.reflect.Method;

/**
 * Filter applied to test methods.
 */
public interface TestMethodFilter {
    /**
     * If true, the method is included in the suite; if false, it is omitted.
     */
    public boolean isIncluded(Class<?> clazz, Method method);
}
