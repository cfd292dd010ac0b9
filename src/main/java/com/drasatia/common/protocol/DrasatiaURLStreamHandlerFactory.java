/*
 * Supplies a new Handler for the "classpath" protocol and null for any other, which tells
 * java.net.URL to use its default handler.
 */
package com.drasatia.common.protocol;

import com.drasatia.common.protocol.classpath.Handler;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class DrasatiaURLStreamHandlerFactory implements URLStreamHandlerFactory {
    public static String PROTOCOL = "classpath";

    @Override
    public URLStreamHandler createURLStreamHandler(String pProtocol) {
        if (PROTOCOL.equals(pProtocol)) {
            return new Handler();
        }
        return null;
    }

}
