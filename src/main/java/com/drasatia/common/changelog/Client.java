/*
 * Opens a stream of the content at a URI; PollTask reads each feed page through it.
 */
package com.drasatia.common.changelog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public interface Client {
    InputStream get(URI pURI) throws IOException;
}
