/*
 * Hands every URL opened through this handler to a new ClassPathURLConnection; the proxy overload
 * ignores its proxy and delegates to the single-argument form.
 */
package com.drasatia.common.protocol.classpath;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    public java.net.URLConnection openConnection(URL pURL) throws IOException {
        return new ClassPathURLConnection(pURL);
    }

    public java.net.URLConnection openConnection(URL pURL, Proxy pProxy) throws IOException {
        return openConnection(pURL);
    }
}
