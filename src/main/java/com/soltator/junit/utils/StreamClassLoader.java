/*
 * Turns compiled class bytes, read from a file or from a stream of known length, into a class
 * defined by this loader, closing any file it opens itself.
 */
package com.soltator.junit.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamClassLoader extends ClassLoader {

	public StreamClassLoader() {
		super();
	}

	public StreamClassLoader(ClassLoader parent) {
		super(parent);
	}

	public Class<?> loadClass(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			return loadClass(in, (int) f.length());
		} finally {
			in.close();
		}
	}

	public Class<?> loadClass(InputStream in, int size) throws IOException {
		final byte[] buf = new byte[size];
		// a single read may return fewer bytes than requested
		int bytesRead = 0;
		while (bytesRead < buf.length) {
			int n = in.read(buf, bytesRead, buf.length - bytesRead);
			// End of stream stops the loop before the buffer is full.
			if (n < 0) break;
			bytesRead += n;
		}
		assert bytesRead == buf.length;
		// A null name lets the class name come from the bytes themselves.
		return defineClass(null, buf, 0, buf.length);
	}

}
