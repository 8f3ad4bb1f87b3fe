/*
 * Runs one reflected method as a test. runBare makes a fresh instance of the target class, or of
 * the method's declaring class when none is given. The inherited run then applies the setup calls,
 * the method and the teardown calls to that instance.
 */
package com.soltator.junit.framework;

import java.lang.reflect.Method;

import junit.framework.Protectable;

/**
 * A test that runs a single method on a fresh instance of its class.
 */
public class MethodTest extends SetuppableTest {
    private Class<?> clazz;
    private Method method;
    
    public MethodTest(Method targetMethod) {
        this(null, targetMethod, null);
    }

    public MethodTest(Class<?> targetClass, Method targetMethod, NamingStrategy strategy) {
        // The name is SimpleClassName.methodName, e.g. "FooTest.testBar"; a null method gives a
        // null name.
        super((targetMethod != null) ? TestConvenienceUtils.getSimpleName(targetClass != null ? targetClass : targetMethod.getDeclaringClass())+"."+targetMethod.getName() : null, strategy);
        clazz = targetClass;
        method = targetMethod;
    }
    
    public void addSetUp(final Method m) {
        super.addSetUp(new Protectable() {
            public void protect() throws Throwable {
                // Reads the instance field only when called, so these calls use the instance that
                // runBare just created.
                TestConvenienceUtils.invokeUnwrapping(m, instance);
            }});
    }
    
    public void addTearDown(final Method m) {
        super.addTearDown(new Protectable() {
            public void protect() throws Throwable {
                TestConvenienceUtils.invokeUnwrapping(m, instance);
            }});
    }
    
    private Object instance = null;
    
    @Override
    public void runBare() throws Throwable {
        checkFailEarly();
        if (method == null) throw new IllegalStateException("Test "+this+" cannot be run until method is set.");
        if (clazz == null) clazz = method.getDeclaringClass();
        // Builds a new instance for each run from a public no-argument or single-String
        // constructor; a String constructor receives the method name.
        instance = TestConvenienceUtils.createClassInstanceForTesting(clazz, "for test", method.getName());
        super.runBare();
    }
    
    @Override
    protected void runTest() throws Throwable {
        TestConvenienceUtils.invokeUnwrapping(method, instance);
    }
}
