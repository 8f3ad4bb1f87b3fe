package com.soltator.junit.annotations;

import com.soltator.junit.framework.AnnotationFinder;
import com.soltator.junit.framework.TestMethodFilter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Includes test methods by an ordered list of rules, each an annotation type with an
 * {@link AnnotationApplication}. The first rule whose annotation is found on the method (else on
 * the class) and whose application answers decides; where none does, the include-by-default flag
 * decides.
 */
public class TestStreamMethodFilter implements TestMethodFilter {

    /** What a rule does with a method where its annotation was found */
    public interface AnnotationApplication<T extends Annotation> {
        /**
         * @return true to include the method, false to leave it out, null to leave the decision to
         * later rules
         */
        public Boolean isMethodIncluded(T annotation, Class<?> clazzContainingMethod, Method methodWhereFound);

        /** Always leaves the method out */
        public static final AnnotationApplication<Annotation> DENY = new AnnotationApplication<Annotation>() {
            public Boolean isMethodIncluded(Annotation annotation, Class<?> clazzContainingMethod, Method methodWhereFound) { return false; }
            @Override public String toString() { return "DENY"; }
        };

        /** Always includes the method */
        public static final AnnotationApplication<Annotation> ALLOW = new AnnotationApplication<Annotation>() {
            public Boolean isMethodIncluded(Annotation annotation, Class<?> clazzContainingMethod, Method methodWhereFound) { return true; }
            @Override public String toString() { return "ALLOW"; }
        };
    }

    /**
     * The application may accept any supertype of the annotation, which lets DENY and ALLOW, typed
     * on Annotation, serve for every annotation type.
     */
    private static class Rule<T extends Annotation> {
        private final Class<T> annotation;
        private final AnnotationApplication<? super T> application;

        Rule(Class<T> annotation, AnnotationApplication<? super T> application) {
            this.annotation = annotation;
            this.application = application;
        }

        Boolean isMethodIncluded(AnnotationFinder finder, Class<?> clazz, Method method) {
            T found = finder.findAnnotationOn(annotation, method);
            // The finder searches the class that declares the method; an inherited method runs for
            // another class, which is searched here.
            if (found == null) found = finder.findAnnotationOn(annotation, clazz);
            if (found == null) return null;
            return application.isMethodIncluded(found, clazz, method);
        }

        @Override public String toString() { return annotation.getName()+"="+application; }
    }

    private final List<Rule<?>> rules = new ArrayList<Rule<?>>();
    private final AnnotationFinder finder = new AnnotationFinder();
    /**
     * Left false, methods that no rule decides are left out.
     */
    private boolean includeByDefault = false;

    /** No rules, and nothing included by default */
    public TestStreamMethodFilter() {
    }

    /** Only the methods tagged with the stream annotation, less the skipped ones */
    public TestStreamMethodFilter(Class<? extends Annotation> stream) {
        // The DENY rule goes first, so a method carrying both SkippedTest and the stream
        // annotation is left out.
        addDefaultRules();
        addRule(stream, AnnotationApplication.ALLOW);
    }

    public void setIncludeByDefault(boolean includeByDefault) {
        this.includeByDefault = includeByDefault;
    }

    /** Leaves out whatever is tagged {@link SkippedTest} */
    public void addDefaultRules() {
        addRule(SkippedTest.class, AnnotationApplication.DENY);
    }

    public <T extends Annotation> void addRule(Class<T> annotation, AnnotationApplication<? super T> application) {
        rules.add(new Rule<T>(annotation, application));
    }

    /**
     * Rules earlier in the list win, and index 0 puts a rule ahead even of the SkippedTest rule.
     * An index past the list size throws IndexOutOfBoundsException.
     */
    public <T extends Annotation> void addRule(int index, Class<T> annotation, AnnotationApplication<? super T> application) {
        rules.add(index, new Rule<T>(annotation, application));
    }

    public boolean isIncluded(Class<?> clazz, Method method) {
        // The first non-null answer ends the loop; with no rules, the default flag always decides.
        for (Rule<?> rule : rules) {
            Boolean included = rule.isMethodIncluded(finder, clazz, method);
            if (included != null) return included;
        }
        return includeByDefault;
    }

    @Override
    public String toString() {
        // Prints, for example,
        // "TestStreamMethodFilter[com.soltator.junit.annotations.SkippedTest=DENY](default=exclude)".
        return "TestStreamMethodFilter"+rules+"(default="+(includeByDefault ? "include" : "exclude")+")";
    }
}
