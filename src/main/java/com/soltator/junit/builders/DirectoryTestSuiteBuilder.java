package com.soltator.junit.builders;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Finds the testcases in the given directory (and sub-directories).
 */
public class DirectoryTestSuiteBuilder extends AbstractLocationRecursiveTestSuiteBuilder {

	private static final Logger LOG = Logger.getLogger(DirectoryTestSuiteBuilder.class.getName());

	// true regexp for package names is much more permissive (can be in various non-english languages, and contain $), but keeping it simple
	private static final String VALID_JAVA_PACKAGE_PART_REGEX = "[A-Za-z_][A-Za-z0-9_]*";

	private final File rootFolderToSearch;

	/**
	 * Loads classes from the root folder, delegating to the given parent class loader.
	 */
	private URLClassLoader classLoader;
	
	public DirectoryTestSuiteBuilder(File rootFolderToSearch, ClassLoader parentClassLoader) {
		// The folder's URL is the class loader's only search path, so class names resolve relative
		// to it just as on a classpath; the parent loader is asked first.
		classLoader = new URLClassLoader(new URL[] { toURL(rootFolderToSearch)}, parentClassLoader);
		this.rootFolderToSearch = rootFolderToSearch;
	}

	private static URL toURL(File file) {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			// Kept unchecked so the constructor does not have to declare MalformedURLException.
			throw new IllegalStateException("File "+file+" returned malformed URL");
		}
	}
	
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return classLoader.loadClass(name);
	}
	
	@Override
	public String getLocationString() {
		try {
			return rootFolderToSearch.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalStateException("File "+rootFolderToSearch+" had no canonical path");
		}
	}

	@Override
	public Collection<String> getClassNamesInPackage(String packageName) throws IOException {
		// Maps a dotted package to a folder below the root, e.g. "a.b" under /r becomes /r/a/b;
		// the empty package maps to the root itself.
		File packageFolder = new File(rootFolderToSearch.getCanonicalPath()+File.separator+packageName.replace('.', File.separatorChar));
		String[] items = packageFolder.list(FileFilters.ClassesOnly.INSTANCE);
		// list returns null when the path is not a readable directory, which is reported as a
		// missing folder rather than as an empty package.
		if (items==null) {
			throw new FileNotFoundException("Invalid folder "+packageFolder.getAbsolutePath());
		}
		// Without this guard the default package would give names starting with ".".
		String pref = packageName.length()==0 ? "" : packageName+".";
		List<String> result = new ArrayList<String>();
		for (int i=0; i<items.length; i++) {
			// Strips the suffix, e.g. "Foo.class" in package "a.b" becomes "a.b.Foo"; inner
			// classes come through as names containing "$".
			result.add(pref+items[i].substring(0, items[i].length() - ".class".length()));
		}
		return result;
	}

	@Override
	public Collection<String> getImmediateSubPackages(String packageName) throws IOException {
		File packageFolder = new File(rootFolderToSearch.getCanonicalPath()+File.separator+packageName.replace('.', File.separatorChar));
		// listFiles returns null for a missing folder, so the loop below throws
		// NullPointerException in that case instead of FileNotFoundException.
		File[] subfolders = packageFolder.listFiles(FileFilters.FoldersOnly.INSTANCE);
        // skipping over packages that have funny names, such as starting with a "."
        String pref = packageName.length()==0 ? "" : packageName+".";
        	List<String> result = new ArrayList<String>();
		for (int i=0; i<subfolders.length; i++) {
			if (subfolders[i].getName().startsWith(".")) {
				LOG.fine(""+this+" skipping directory "+subfolders[i].getAbsolutePath());
			} else if (!subfolders[i].getName().matches(VALID_JAVA_PACKAGE_PART_REGEX)) {
				LOG.info(""+this+" skipping directory "+subfolders[i].getAbsolutePath());
			} else {
				result.add(pref+subfolders[i].getName());
			}
		}
		return result;
	}

	/**
	 * Helper (with only static content!) to make {@link File} filters easily for finding out about
	 * the content contents of a Folder.
	 */
    public static class FileFilters {
		/**
		 * Only interested in the folders. This filter is not sufficient to exclude all
		 * folders that are not java packages; for example it allows dirs starting with
		 * a "." and also it allows characters in weird encodings (even java keywords).
		 * Further processing would be necessary to eliminate those.
		 */
		public static class FoldersOnly implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
			
			/** easy access to an instance that can be shared */
			public static final FileFilter INSTANCE = new FoldersOnly();
		}
		
		/**
		 * Only interested in class files, skipping names starting with a ".".
		 */
		public static class ClassesOnly implements FilenameFilter {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".class") && !name.startsWith(".");
			}

			/** easy access to an instance that can be shared */
			public static final FilenameFilter INSTANCE = new ClassesOnly();
		}
    }
}
