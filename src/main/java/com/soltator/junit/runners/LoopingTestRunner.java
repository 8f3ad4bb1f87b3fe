package com.soltator.junit.runners;

import com.soltator.junit.framework.TestConvenienceUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs test methods reflectively in sequence, outside a JUnit runner, stopping at the first
 * exception.
 */
public class LoopingTestRunner {
    private static final Logger LOG = Logger.getLogger(LoopingTestRunner.class.getName());

    /** Runs all the tests in the classes repeatedly: if something fails only those tests
     *  already run are completed and then the @After methods are run before stopping, 
     *  and then the next test in the sequence is not run.
     *  
     * @throws Exception
     */
    public static void runAllTestsRepeatedlyFailingFast(Class<?> clazz, int numTimes) throws Exception {
        // Iterations are logged from 0; the first failing iteration throws and the rest are
        // skipped.
        for (int i = 0; i < numTimes; i++) {
            LOG.info("Test iteration " + i);
            runAllTestsFailingFast(clazz);
        }
    }
    
    public static void runAllTestsFailingFast(Class<?> clazz) throws Exception {
        for (Method mTest : findOrderedTests(clazz)) {
            runTestFailingFast(clazz, mTest);
        }
    }
    
    public static void runTestRepeatedlyFailingFast(Class<?> clazz, String method, int numTimes) throws Exception {
        for (int i = 0; i < numTimes; i++) {
            LOG.info("Test iteration " + i);
            runTestFailingFast(clazz, method);
        }
    }
    
    public static void runTestFailingFast(Class<?> clazz, String method) throws Exception {
        // getMethod finds only public, no-argument methods, including inherited ones.
        runTestFailingFast(clazz, clazz.getMethod(method));
    }
    
    public static void runTestFailingFast(Class<?> clazz, Method testMethod) throws Exception {
        Exception failure = null;
        List<Method> beforeMethods = findOrderedBefores(clazz);
        List<Method> afterMethods = findOrderedAfters(clazz);
        // Methods are collected subclass first, so reversing runs superclass @Before methods
        // first; @After methods keep subclass-first order.
        Collections.reverse(beforeMethods);
        
        // A fresh instance per test, so state never carries between tests or iterations.
        Object testee = clazz.newInstance();
        try {
            for (Method mBefore : beforeMethods) {
                LOG.finest("Invoking before: " + mBefore.getName() + " (for " + testMethod.getName() + ")");
                mBefore.invoke(testee);
            }
    
            LOG.info("Invoking test: " + testMethod.getName() + " (for " + testMethod.getName() + ")");
            // A failing test surfaces as InvocationTargetException wrapping the assertion error.
            testMethod.invoke(testee);
        } catch (Exception e) {
            failure = e;
            throw e;
        } finally {
            for (Method mAfter : afterMethods) {
                LOG.finest("Invoking after: " + mAfter.getName() + " (for " + testMethod.getName() + ")");
                try {
                    mAfter.invoke(testee);
                } catch (Exception e) {
                    // An earlier failure stays the one thrown, with this one added to it.
                    if (failure == null) throw e;
                    failure.addSuppressed(e);
                }
            }
        }
    }
    
    /** Finds the @Before methods and returns them in order.
     *  
     *  If there are multiple methods in a single class then we have no idea in which order they
     *  will be declared, but this should never be the case.
     */
    private static List<Method> findOrderedBefores(Class<?> clazz) throws Exception {
        return findOrderedAnnotatedMethods(clazz, Before.class);
    }
    
    /** Finds the @After methods and returns them in order.
    *  
    *  If there are multiple methods in a single class then we have no idea in which order they
    *  will be declared, but this should never be the case.
    */
    private static List<Method> findOrderedAfters(Class<?> clazz) throws Exception {
       return findOrderedAnnotatedMethods(clazz, After.class);
    }
    
    
    /** Finds the @Test methods and returns them in order.
    *  
    *  If there are multiple methods in a single class then we have no idea in which order they
    *  will be declared.
    */
    private static List<Method> findOrderedTests(Class<?> clazz) throws Exception {
       return findOrderedAnnotatedMethods(clazz, Test.class);
    }
    /** Looks for methods with the annotation in this class or any of the superclasses.
     *  Will not return the methods sorted.
     * 
     * @throws Exception
     */
    private static List<Method> findOrderedAnnotatedMethods(Class<?> clazz, 
                                                            Class<? extends Annotation> annotation) 
    throws Exception {
        List<Method> result = new ArrayList<Method>();
        Class<?> currClazz = clazz;
        while (true) {
            // getDeclaredMethods includes private methods but never invoked with setAccessible, so
            // non-public ones fail at invoke.
            for (Method contender : currClazz.getDeclaredMethods()) {
                if (contender.getAnnotation(annotation) != null && !TestConvenienceUtils.isOverriddenIn(contender, result)) {
                    result.add(contender);
                }
            }
            
            // Walks up to Object; an overriding method annotated in both classes is added once, from
            // the subclass.
            currClazz = currClazz.getSuperclass();
            if (currClazz == null) { break; }
        }
        
        return result;
    }
}
