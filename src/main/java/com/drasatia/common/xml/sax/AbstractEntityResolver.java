package com.drasatia.common.xml.sax;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class for {@code EntityResolver} implementations.
 * <p/>
 * Offers default {@code null} handling for any extender.
 */
public abstract class AbstractEntityResolver implements EntityResolver {

    public final InputSource resolveEntity(String pPublicId, String pSystemId) throws SAXException, IOException {

        if (pPublicId == null && pSystemId == null) {
            return null;
        }

        return resolveImpl(pPublicId, pSystemId);
    }

    /**
     * Implement this method.
     *
     * @param pPublicId Public ID
     * @param pSystemId System ID
     * @return input source, or null if no source can be resolved.
     * @throws SAXException Problem resolving
     * @throws IOException  Problem resolving
     * @see #resolveEntity
     */
    protected abstract InputSource resolveImpl(String pPublicId, String pSystemId) throws SAXException, IOException;
}
