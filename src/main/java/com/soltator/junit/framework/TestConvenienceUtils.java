/*
 * Static helpers for the test classes here. They name any Test, build a test-class instance by
 * reflection, invoke methods so the thrown exception reaches the result unwrapped, see through
 * TestDecorator wrappers and trim stack traces.
 */
package com.soltator.junit.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;

import junit.extensions.TestDecorator;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestConvenienceUtils {
    
    private TestConvenienceUtils() {}
    
    /**
     * HasName is checked first, so a test implementing it reports its own getName; other tests
     * fall back to toString, and null gives "null".
     */
    public static String getName(Test t) {
        if (t instanceof HasName) {
            return ((HasName)t).getName();
        } else if (t instanceof TestCase) {
            return ((TestCase)t).getName();
        } else if (t instanceof TestSuite) {
            return ((TestSuite)t).getName();
        } else {
            return ""+t;
        }
    }
    
    /**
     * Takes the first public constructor that has no parameters or a single String parameter, and
     * the String one gets the method name. A class with both may use either, since getConstructors
     * has no fixed order.
     */
    public static Object createClassInstanceForTesting(Class<?> clazz, String context, String methodName) throws InstantiationException {
        for (Constructor<?> cs : clazz.getConstructors()) {
            try {
                if (cs.getParameterTypes().length == 0) {
                    return cs.newInstance();
                } else if (cs.getParameterTypes().length == 1 && cs.getParameterTypes()[0].equals(String.class)) {
                    return cs.newInstance(methodName);
                }
            } catch (IllegalArgumentException e) {
                // Reflection errors become an InstantiationException with the original as cause.
                throw newInstantiationException("Error instatiating class "+clazz.getName()+" to run "+context+" method "+methodName+":", e);
            } catch (IllegalAccessException e) {
                throw newInstantiationException("Error instatiating class "+clazz.getName()+" to run "+context+" method "+methodName+": "+e, e);
            } catch (InvocationTargetException e) {
                throw newInstantiationException("Error instatiating class "+clazz.getName()+" to run "+context+" method "+methodName+": "+e, e);
            }
        }
            
        // A non-static inner class's constructors take the outer instance as their first
        // parameter, so none of them match; the message says so.
        if (clazz.getEnclosingClass() != null && (clazz.getModifiers() & Modifier.STATIC) == 0) {
            throw new InstantiationException("No appropriate constructors to instatiate class "+clazz.getName()+" to run "+context+" method "+methodName+"; inner classes must be static");
        }
        throw new InstantiationException("No appropriate constructors to instatiate class "+clazz.getName()+" to run "+context+" method "+methodName);
    }
    
    /**
     * Throws the built exception itself instead of returning it, so the throw at each call site is
     * never reached.
     */
    protected static InstantiationException newInstantiationException(String message, Throwable cause) throws InstantiationException {
        InstantiationException exception = new InstantiationException(message);
        exception.initCause(cause);
        throw exception;
    }
    
    /**
     * Falls back to the full name when the simple name is empty, as for an anonymous class like
     * Foo$1.
     */
    public static String getSimpleName(Class<?> clazz) {
        String result = clazz.getSimpleName();
        if (result.length() > 0 && !result.startsWith("[")) {
            return result;
        } else {
            return clazz.getName();
        }
    }

    public static Test getFirstNonDecorator(Test t) {
        if (t instanceof TestDecorator) {
            return getFirstNonDecorator(((TestDecorator)t).getTest());
        } else {
            return t;
        }
    }

    /**
     * Peels nested InvocationTargetExceptions down to the first other throwable; one with no cause
     * is returned as it is.
     */
    public static Throwable getUnwrapped(Throwable t) {
        if (t instanceof InvocationTargetException) {
            if (t.getCause() != null) {
                return getUnwrapped(t.getCause());
            }
        }
        return t;
    }
    
    /**
     * Unwrapping lets, e.g., an AssertionFailedError from a test method reach TestResult as a
     * failure, rather than as an error wrapped in InvocationTargetException.
     */
    public static void invokeUnwrapping(Method m, Object instance, Object... args) throws Throwable {
        try {
            m.invoke(instance, args);
        } catch (InvocationTargetException e) {
            throw getUnwrapped(e);
        }
    }
    
    
    /** Whether one of the methods, from a subclass, overrides m, so that calling m would run that one again */
    public static boolean isOverriddenIn(Method m, Collection<Method> methods) {
        for (Method other : methods) {
            // Matches on name and parameter types only; return type and declaring class are
            // ignored.
            if (other.getName().equals(m.getName()) && Arrays.equals(other.getParameterTypes(), m.getParameterTypes())) return true;
        }
        return false;
    }
    
    public static boolean isSuite(Test test) {
        if (test instanceof TestSuite) return true;
        if (test instanceof TestDecorator) {
            // Sees through any depth of decorators.
            return isSuite(((TestDecorator)test).getTest());
        }
        return false;
    }
    
    public static TestSuite asSuite(Test test) {
        // The argument must itself be a TestSuite; a decorator around one fails the cast.
        return (TestSuite)test;
    }
    
    /**
     * Keeps frames up to and including the first framework frame that follows a non-framework
     * frame. E.g. [Assert.fail (framework), MyTest.testX, a reflection frame,
     * TestConvenienceUtils.invokeUnwrapping (framework), ...] stops at index 3 and keeps four
     * frames. If no framework frame follows user code, the trace is left unchanged.
     */
    public static void filterStackTraceElements(Throwable e) {
        StackTraceElement[] st = e.getStackTrace();
        int i = 0;
        boolean foundNonFilterable = false;
        for (; i < st.length; i++) {
            if (isFilteringStackTraceElement(st[i])) {
                if (foundNonFilterable) {
                    break;
                }
            } else {
                foundNonFilterable = true;
            }
        }
        if (i >= st.length) {
            return;
        }
        StackTraceElement[] st2 = new StackTraceElement[i+1];
        System.arraycopy(st, 0, st2, 0, i+1);
        e.setStackTrace(st2);
    }

    public static boolean isFilteringStackTraceElement(StackTraceElement st) {
        // Prefix match on the class name, so subpackages count too.
        if (st.getClassName().startsWith("com.soltator.junit")) {
            return true;
        } else if (st.getClassName().startsWith("org.junit")) {
            return true;
        } else if (st.getClassName().startsWith("junit.framework")) {
            return true;
        }
        return false;
    }
}
