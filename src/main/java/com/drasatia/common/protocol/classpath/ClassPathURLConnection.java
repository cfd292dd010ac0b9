/*
 * Resolves a classpath: URL to a class-path resource when the connection connects, and streams
 * that resource. connect looks the resource up only once and records the result. getInputStream
 * connects first, so callers need not call connect themselves.
 */
package com.drasatia.common.protocol.classpath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Serves the class-path resource named by the path of a <code>classpath:</code> URL.
 */
public class ClassPathURLConnection extends URLConnection {

    private URL mResource;

    public ClassPathURLConnection(URL pURL) {
        super(pURL);
    }

    @Override
    public void connect() throws IOException {
        if (!connected) {
            // ClassLoader.getResource expects names without a leading slash. For example,
            // "classpath:/a/b.xml" becomes "a/b.xml".
            final String path = getURL().getPath().startsWith("/") ? getURL().getPath().substring(1) : getURL().getPath();
            // Prefers the thread's context loader and falls back to the loader of this class when
            // the thread has none.
            final ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : getClass().getClassLoader();
            mResource = loader.getResource(path);
            if (mResource == null) {
                // connected stays false after this, so a later connect looks the resource up
                // again.
                throw new FileNotFoundException("No class-path resource " + getURL());
            }
            connected = true;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return mResource.openStream();
    }
}
