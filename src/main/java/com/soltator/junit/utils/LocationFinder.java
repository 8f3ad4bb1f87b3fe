package com.soltator.junit.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class LocationFinder {

    /**
     * Tries the path as given, then with its leading slash removed or added, since class loaders
     * differ on accepting a leading slash.
     */
    public static URL getResource(String path, ClassLoader cl) {
        URL u = cl.getResource(path);
        if (u != null) return u;
        if (path.startsWith("/"))
            path = path.substring(1);
        else
            path = "/" + path;
        u = cl.getResource(path);
        return u;
    }

    public static String getResourceStringForClass(Class<?> clazz) {
        return clazz.getName().replace('.', '/') + ".class";
    }

    /**
     * Returns the directory that holds the class file, e.g. "/x/classes/" for a/B.class at
     * "/x/classes/a/B.class"; null when the resource is missing, the URL path does not end with
     * the resource name, or the stripped URL cannot become a file (as for a class in a jar).
     */
    public static File findClasspathEntryRoot(Class<?> clazz) {
        final String cs = getResourceStringForClass(clazz);
        final URL u = getResource(cs, clazz.getClassLoader());
        if (u == null) return null;
        String path = u.getFile();
        if (!path.endsWith(cs))
            return null;
        path = path.substring(0, path.length() - cs.length());
        try {
            URL u2 = new URL(u.getProtocol(), u.getHost(), u.getPort(), path);
            return new File(u2.toURI());
        } catch (MalformedURLException e) {
        } catch (URISyntaxException e) {
        } catch (IllegalArgumentException e) {
        }
        return null;
    }

    /**
     * Throws NullPointerException when the root cannot be found.
     */
    public static void main(String[] args) {
        File f = findClasspathEntryRoot(LocationFinder.class);
        System.out.println(f + " " + f.exists());
    }
}
