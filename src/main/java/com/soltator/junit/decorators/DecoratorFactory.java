/*
 * Creates a decorating Test around a test, optionally given its method.
 */
package com.soltator.junit.decorators;

import java.lang.reflect.Method;

import junit.framework.Test;

public interface DecoratorFactory {

	public Test newDecorator(Test test);
	/**
	 * The leak-detection factory ignores testMethod and delegates to the single-argument form.
	 */
	public Test newDecorator(Test test, Method testMethod);
}
