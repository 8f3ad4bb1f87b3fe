/*
 * Searches reflection data for an annotation of a given type: first the element's own annotations,
 * then (if recursive search is on) the annotations on those annotations' types, then the declaring
 * class of a member and the enclosing class of a class. Three boolean flags, all true by default
 * and set through chained setters, widen or narrow that path. findAnnotationOn stops at the first
 * match. findAnnotationsOn walks the same path collecting every match and keeps a visited set so
 * each element is searched once.
 */
package com.soltator.junit.framework;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnnotationFinder {
    
    /*
     * How far beyond the element itself to search.
     */
    private boolean searchOnEnclosingClassOfInnerClass = true;
    /**
     * When true, a member (method, field or constructor) without the annotation is searched again
     * through its declaring class.
     */
    private boolean searchOnClassOfMethod = true;
    
    /**
     * When true, the type of each annotation found is itself searched, so an annotation that
     * carries the wanted one as a meta-annotation counts as a match.
     */
    private boolean searchOnAnnotationsRecursively = true;

    
    /**
     * Each setter returns this so options chain, e.g. new
     * AnnotationFinder().setSearchOnClassOfMethod(false).setSearchOnAnnotationsRecursively(false).
     */
    public AnnotationFinder setSearchOnAnnotationsRecursively(boolean val) {
        this.searchOnAnnotationsRecursively = val;
        return this;
    }
    
    public AnnotationFinder setSearchOnClassOfMethod(boolean val) {
        this.searchOnClassOfMethod = val;
        return this;
    }
    
    public AnnotationFinder setSearchOnEnclosingClassOfInnerClass(boolean val) {
        this.searchOnEnclosingClassOfInnerClass = val;
        return this;
    }
    
    public boolean isSearchOnAnnotationsRecursively() {
        return searchOnAnnotationsRecursively;
    }
    
    public boolean isSearchOnClassOfMethod() {
        return searchOnClassOfMethod;
    }
    
    public boolean isSearchOnEnclosingClassOfInnerClass() {
        return searchOnEnclosingClassOfInnerClass;
    }

    /** Not supported; always false. */
    public boolean isSearchOnInterfaces() {
        return false;
    }
    
    /** Not supported; always false. */
    public boolean isSearchOnOverriddenMethods() {
        return false;
    }

    /** Not supported; always false. */
    public boolean isSearchOnImplementedMethods() {
        return false;
    }
    
    /**
     * Returns the first annotation of the given type found on the element, directly or as a
     * meta-annotation, or else (as configured) on the declaring class of a member or the
     * enclosing class of an inner class; null if none is found.
     */
    public <T extends Annotation> T findAnnotationOn(Class<T> annotationToFind, AnnotatedElement eltToSearchOn) {
        if (eltToSearchOn == null) return null;
        // The element's own annotations and meta-annotations are searched first, with a fresh
        // visited set; the wider scopes are tried only when that finds nothing.
        T result = findAnnotationRecursively(annotationToFind, eltToSearchOn, new HashSet<Annotation>());
        if (result != null) return result;
        
        if (eltToSearchOn instanceof Member) {
            if (isSearchOnOverriddenMethods()) {
                throw new UnsupportedOperationException("TODO -- look at method declarations in superclasses");
            } else if (isSearchOnImplementedMethods()) {
                throw new UnsupportedOperationException("TODO -- look at method declarations in interfaces");
            } else if (isSearchOnClassOfMethod()) {
                // Recursing through the public method gives the declaring class its own
                // enclosing-class search too, e.g. a method of static nested class Outer.Inner can
                // find an annotation placed on Outer.
                result = findAnnotationOn(annotationToFind, ((Member)eltToSearchOn).getDeclaringClass());
                if (result != null) return result;
            }
        }
        
        if (isSearchOnInterfaces()) {
            throw new UnsupportedOperationException("TODO -- look at interfaces on class");
        } else if (isSearchOnEnclosingClassOfInnerClass() && eltToSearchOn instanceof Class) {
            // getEnclosingClass gives null for a top-level class, and the null check at the top of
            // the method turns that into a null result, which ends the outward chain.
            result = findAnnotationOn(annotationToFind, ((Class)eltToSearchOn).getEnclosingClass());
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Depth-first: every direct annotation is checked before any is descended into, so a direct
     * annotation wins over one reached through a meta-annotation. elementsSearched holds the
     * annotation instances already descended into and is shared by the whole recursion of one
     * call.
     */
    private <T extends Annotation> T findAnnotationRecursively(Class<T> annotationToFind, AnnotatedElement objToSearchOn, Set<Annotation> elementsSearched) {
        if (objToSearchOn == null) return null;
        
        Annotation[] annotations = objToSearchOn.getAnnotations();
        
        // Check in all given annotations, to see if have a direct hit
        for (Annotation a : annotations) {
            // Passing Annotation.class itself matches whichever annotation comes first.
            if (annotationToFind.isAssignableFrom(a.annotationType())) {
                return (T) a;
            }
        }
        
        // Look recursively at annotations
        if (isSearchOnAnnotationsRecursively()) {
            for (Annotation a : annotations) {
                // add returns false for an annotation already descended into, which ends the
                // recursion; this matters because standard meta-annotations such as @Retention and
                // @Documented annotate their own types.
                if (elementsSearched.add(a)) { // in case of cycles
                    T result = findAnnotationRecursively(annotationToFind, a.annotationType(), elementsSearched);
                    if (result != null) return result;
                }
            }
        }
        return null;
    }

    /**
     * A null type collects every annotation along the search path.
     */
    public Collection<Annotation> findAnnotationsOn(AnnotatedElement eltToSearchOn) {
        return findAnnotationsOn(null, eltToSearchOn);
    }
    
    public <T extends Annotation> Collection<T> findAnnotationsOn(
            Class<T> annotationToFind, AnnotatedElement eltToSearchOn) {
        List<T> targetAnnotationsFound = new ArrayList<T>();
        findAnnotationsOn(annotationToFind, eltToSearchOn, targetAnnotationsFound, new HashSet<AnnotatedElement>());
        return targetAnnotationsFound;
    }

    @SuppressWarnings("unchecked")
    private <T extends Annotation> void findAnnotationsOn(Class<T> annotationToFind, AnnotatedElement eltToSearchOn, 
            List<T> annotationsFound, Set<AnnotatedElement> elementsSearched) {
        // A null element ends the enclosing-class chain, and a failed add skips an element already
        // searched. This stops self-annotated types such as @Retention from looping, and keeps a
        // type reached by two paths from being collected twice.
        if (eltToSearchOn == null || !elementsSearched.add(eltToSearchOn)) return;
        
        // Check all given annotations, to see if have a direct hit
        for (Annotation a : eltToSearchOn.getAnnotations()) {
            if (annotationToFind == null || annotationToFind.isAssignableFrom(a.annotationType())) {
                annotationsFound.add((T) a);
            }
        }
        
        // Look recursively at annotations
        if (isSearchOnAnnotationsRecursively()) {
            // Unlike the single-result search, every annotation type is descended into even after
            // a match, so direct matches and meta-annotation matches are all collected, direct
            // ones first.
            for (Annotation a : eltToSearchOn.getAnnotations()) {
                findAnnotationsOn(annotationToFind, a.annotationType(), annotationsFound, elementsSearched);
            }
        }
        
        if (eltToSearchOn instanceof Member) {
            if (isSearchOnOverriddenMethods()) {
                throw new UnsupportedOperationException("TODO -- look at method declarations in superclasses");
            } else if (isSearchOnImplementedMethods()) {
                throw new UnsupportedOperationException("TODO -- look at method declarations in interfaces");
            } else if (isSearchOnClassOfMethod()) {
                findAnnotationsOn(annotationToFind, ((Member)eltToSearchOn).getDeclaringClass(), annotationsFound, elementsSearched);
            }
        }
        
        if (isSearchOnInterfaces()) {
            throw new UnsupportedOperationException("TODO -- look at interfaces on class");
        } else if (isSearchOnEnclosingClassOfInnerClass() && eltToSearchOn instanceof Class) {
            findAnnotationsOn(annotationToFind, ((Class)eltToSearchOn).getEnclosingClass(), annotationsFound, elementsSearched);
        }
    }

    public static void checkAnnotatedRuntime(Class<? extends Annotation> annotation) {
        Retention retention = annotation.getAnnotation(Retention.class);
        if (retention == null) {
            throw new IllegalStateException("Annotation "+annotation.getName()+" should be annotated with @Retention(RetentionPolicy.RUNTIME) (no retention indicated)");
        } else if (!RetentionPolicy.RUNTIME.equals(retention.value())) {
            throw new IllegalStateException("Annotation "+annotation.getName()+" should be annotated with @Retention(RetentionPolicy.RUNTIME) (not "+retention.value()+")");
        }
    }
}
