/*
 * Checks the class-loading helpers: StreamClassLoader defining a class from a copied .class file,
 * and LocationFinder resolving the classpath folder a class was loaded from.
 */
package com.soltator.junit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.soltator.junit.fixtures.Fixtures;
import com.soltator.junit.fixtures.StreamTag;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void streamClassLoaderDefinesAClassFromAClassFile() throws Exception {
        File root = Fixtures.copyClasses(tmp.getRoot(), StreamTag.class);
        StreamClassLoader loader = new StreamClassLoader();
        // getResourceStringForClass gives the class file's path relative to a classpath root, so
        // joining it with the copy folder locates the copied file.
        Class<?> loaded = loader.loadClass(new File(root, LocationFinder.getResourceStringForClass(StreamTag.class)));
        assertEquals(StreamTag.class.getName(), loaded.getName());
        // The new loader must be the defining loader, not a parent that already knew StreamTag.
        assertSame(loader, loaded.getClassLoader());
    }

    @Test
    public void findClasspathEntryRootGivesTheFolderAClassWasLoadedFrom() throws Exception {
        // The expected value is the code-source location of the test classes, which is a folder.
        File expected = new File(UtilsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        assertEquals(expected, LocationFinder.findClasspathEntryRoot(UtilsTest.class));
        // JUnit comes from its jar, which is no folder
        assertNull(LocationFinder.findClasspathEntryRoot(Test.class));
    }
}
