package com.soltator.junit.builders;

import com.soltator.junit.framework.MethodTest;
import com.soltator.junit.framework.NamingStrategy;
import com.soltator.junit.framework.SetuppableDecorator;
import com.soltator.junit.framework.TestConvenienceUtils;
import com.soltator.junit.framework.TestMethodFilter;
import com.soltator.junit.framework.UniqueNamingStrategy;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import junit.framework.Protectable;
import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Builds a suite of the org.junit.Test methods of the classes in a location, from the default
 * package down through its sub-packages; subclasses say how the location lists and loads classes.
 */
public abstract class AbstractLocationRecursiveTestSuiteBuilder {

	private static final Logger LOG = Logger.getLogger(AbstractLocationRecursiveTestSuiteBuilder.class.getName());

	private final EmptyNamedTestSuiteFactory suiteFactory = new EmptyNamedTestSuiteFactory.DefaultEmptyNamedTestSuiteFactory();
	private final NamingStrategy namingStrategy = new UniqueNamingStrategy();

	public abstract Class<?> loadClass(String name) throws ClassNotFoundException;

	/** Where the classes are found, for messages */
	public abstract String getLocationString();

	/** Full names of the classes directly in the package ("" for the default package) */
	public abstract Collection<String> getClassNamesInPackage(String packageName) throws IOException;

	/** Full names of the packages directly below the package */
	public abstract Collection<String> getImmediateSubPackages(String packageName) throws IOException;

	/**
	 * One suite per class with included tests, all in a root suite of the given name.
	 * @throws IllegalStateException when the location can't be listed or a class can't be loaded
	 */
	public Test buildSuite(String name, TestMethodFilter filter) {
		LOG.fine("Building suite "+name+" from "+getLocationString()+" with "+filter);
		TestSuite root = suiteFactory.newEmptySuite(name);
		// The walk starts at the default package "" and reaches every package below it.
		addPackage(root, "", filter);
		return root;
	}

	/**
	 * Classes of a package are added before those of its sub-packages. The first load or listing
	 * failure ends the whole build with IllegalStateException.
	 */
	private void addPackage(TestSuite root, String packageName, TestMethodFilter filter) {
		try {
			for (String className : getClassNamesInPackage(packageName)) {
				Class<?> clazz;
				try {
					// LinkageError is caught too, so a missing dependency or a failing static
					// initializer is reported with the class name.
					clazz = loadClass(className);
				} catch (ClassNotFoundException | LinkageError e) {
					throw new IllegalStateException("Unable to load class "+className+" from "+getLocationString()+": "+e, e);
				}
				addClass(root, clazz, filter);
			}
			for (String subPackage : getImmediateSubPackages(packageName)) {
				addPackage(root, subPackage, filter);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to list package '"+packageName+"' in "+getLocationString()+": "+e, e);
		}
	}

	private void addClass(TestSuite root, Class<?> clazz, TestMethodFilter filter) {
		// Abstract classes and interfaces are skipped. Their public test methods still run through
		// concrete subclasses, since getMethods includes inherited public methods.
		if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) return;

		List<Method> befores = findAnnotatedMethods(clazz, Before.class);
		List<Method> afters = findAnnotatedMethods(clazz, After.class);
		TestSuite suite = suiteFactory.newEmptySuite(clazz.getName());
		// getMethods gives public methods only, so non-public @Test methods are never picked up.
		// Its order is unspecified, and so is the order of tests in the suite.
		for (Method method : clazz.getMethods()) {
			if (method.isAnnotationPresent(org.junit.Test.class) && filter.isIncluded(clazz, method)) {
				MethodTest test = new MethodTest(clazz, method, namingStrategy);
				for (Method before : befores) test.addSetUp(before);
				// addTearDown inserts each one ahead of those added before, so subclass ones run first
				for (Method after : afters) test.addTearDown(after);
				suite.addTest(test);
			}
		}
		// A class with no included tests adds nothing, and its @BeforeClass and @AfterClass
		// methods never run.
		if (suite.testCount() == 0) return;

		List<Method> beforeClasses = findAnnotatedMethods(clazz, BeforeClass.class);
		List<Method> afterClasses = findAnnotatedMethods(clazz, AfterClass.class);
		if (beforeClasses.isEmpty() && afterClasses.isEmpty()) {
			root.addTest(suite);
			return;
		}
		// A failing @BeforeClass fails each of the class's tests, through failDependents
		SetuppableDecorator classSetup = new SetuppableDecorator("BeforeClass/AfterClass", suite);
		for (Method before : beforeClasses) classSetup.addSetUp(invokingStatic(before));
		for (Method after : afterClasses) classSetup.addTearDown(invokingStatic(after));
		root.addTest(classSetup);
	}

	/** The methods declared with the annotation in the class and its superclasses, superclass ones first, overridden ones left out */
	private static List<Method> findAnnotatedMethods(Class<?> clazz, Class<? extends Annotation> annotation) {
		List<Method> result = new ArrayList<Method>();
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			List<Method> declared = new ArrayList<Method>();
			for (Method m : c.getDeclaredMethods()) {
				// Subclasses are visited first, so result already holds their methods; a
				// superclass method they override is left out.
				if (m.isAnnotationPresent(annotation) && !TestConvenienceUtils.isOverriddenIn(m, result)) declared.add(m);
			}
			// Inserting at the front puts superclass methods first. For B extends A, for example,
			// the list becomes A's methods and then B's.
			result.addAll(0, declared);
		}
		return result;
	}

	private static Protectable invokingStatic(final Method m) {
		return new Protectable() {
			public void protect() throws Throwable {
				// The null receiver assumes a static method.
				TestConvenienceUtils.invokeUnwrapping(m, null);
			}};
	}
}
