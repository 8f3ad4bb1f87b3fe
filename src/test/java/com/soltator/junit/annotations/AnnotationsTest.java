/*
 * Checks annotation lookup and the rule order of TestStreamMethodFilter, using small nested types
 * as fixtures. The finder test expects a hit through a meta-annotation, through the class that
 * declares a method, and through the class that encloses a nested class, and a miss on an untagged
 * method. The filter tests add rules in a set order and check that the first rule that answers
 * wins, that inserting at an index changes which rule wins, and that the default flag decides when
 * no rule answers.
 */
package com.soltator.junit.annotations;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltator.junit.annotations.TestStreamMethodFilter.AnnotationApplication;
import com.soltator.junit.framework.AnnotationFinder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;

import org.junit.Test;

public class AnnotationsTest {
    /**
     * Tag needs RUNTIME retention; without it reflection could not see it and every lookup here
     * would miss.
     */
    @Retention(RetentionPolicy.RUNTIME) @interface Tag {}
    /**
     * TaggedTag is itself tagged with Tag, so a method carrying TaggedTag counts as tagged with
     * Tag.
     */
    @Tag @Retention(RetentionPolicy.RUNTIME) @interface TaggedTag {}

    /**
     * Base has no Tag, so a lookup starting from the class that declares inherited finds nothing.
     */
    public static class Base { public void inherited() {} }

    @Tag public static class TaggedSub extends Base {
        public void own() {}
        /**
         * Inner carries no annotation of its own; the finder is expected to reach Tag through its
         * enclosing class TaggedSub.
         */
        public static class Inner {}
    }

    public static class Plain {
        @TaggedTag public void meta() {}
        public void none() {}
    }

    @Test
    public void finderFollowsMetaAnnotationsDeclaringAndEnclosingClasses() throws Exception {
        AnnotationFinder finder = new AnnotationFinder();
        assertNotNull(finder.findAnnotationOn(Tag.class, Plain.class.getMethod("meta")));
        assertNotNull(finder.findAnnotationOn(Tag.class, TaggedSub.class.getMethod("own")));
        assertNotNull(finder.findAnnotationOn(Tag.class, TaggedSub.Inner.class));
        assertNull(finder.findAnnotationOn(Tag.class, Plain.class.getMethod("none")));
    }

    @Test
    public void filterTakesTheFirstRuleThatAnswersElseTheDefault() throws Exception {
        Method own = TaggedSub.class.getMethod("own");
        TestStreamMethodFilter filter = new TestStreamMethodFilter();
        // This rule returns null, so it never decides and the search falls through to the DENY
        // rule, which makes the next call return false.
        filter.addRule(Tag.class, new AnnotationApplication<Tag>() {
            public Boolean isMethodIncluded(Tag annotation, Class<?> clazz, Method method) { return null; }
        });
        filter.addRule(Tag.class, AnnotationApplication.DENY);
        assertFalse(filter.isIncluded(TaggedSub.class, own));
        // Index 1 places ALLOW between the null rule and DENY, giving the order null, ALLOW, DENY,
        // so own is now included.
        filter.addRule(1, Tag.class, AnnotationApplication.ALLOW);
        assertTrue(filter.isIncluded(TaggedSub.class, own));

        Method none = Plain.class.getMethod("none");
        // No Tag is found for Plain.none, so no rule answers and includeByDefault decides: false
        // first, then true.
        assertFalse(filter.isIncluded(Plain.class, none));
        filter.setIncludeByDefault(true);
        assertTrue(filter.isIncluded(Plain.class, none));
    }

    @Test
    public void streamFilterLooksOnTheClassThatAnInheritedMethodRunsFor() throws Exception {
        // This constructor adds the SkippedTest DENY rule and then Tag ALLOW. The method lookup
        // misses because inherited is declared in Base, so the rule searches the class passed in.
        // TaggedSub yields Tag and true; Base yields nothing, and the default false applies.
        TestStreamMethodFilter filter = new TestStreamMethodFilter(Tag.class);
        Method inherited = TaggedSub.class.getMethod("inherited");
        assertTrue(filter.isIncluded(TaggedSub.class, inherited));
        assertFalse(filter.isIncluded(Base.class, inherited));
    }
}
