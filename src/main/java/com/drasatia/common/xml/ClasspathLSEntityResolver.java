/*
 * Adapts a SAX classpath entity resolver to the DOM Load-and-Save resolver interface.
 * resolveResource asks the classpath resolver by public and system id. If that yields a usable
 * InputSource, it is wrapped in a ClasspathLSInput that carries the caller's base URI. Otherwise
 * the same five arguments pass to the next resolver, or null is returned when there is none.
 * Lookup errors are logged at debug level and handled like a resource that was not found.
 */
package com.drasatia.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import neo.util.xml.ClasspathEntityResolver;

import org.apache.log4j.Logger;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An implementation of {@link LSResourceResolver} that delegates to an instance
 * of {@link neo.util.xml.ClasspathEntityResolver}, falling back to the next
 * resolver if the resource can't be resolved from the classpath.
 */
public class ClasspathLSEntityResolver implements LSResourceResolver {

    private ClasspathEntityResolver mClasspathEntityResolver = new ClasspathEntityResolver();

    /**
     * Next resolver in the chain; may be null, in which case anything the classpath cannot supply
     * resolves to null.
     */
    private LSResourceResolver mNext;

    private Logger mLog = Logger.getLogger(getClass());

    public ClasspathLSEntityResolver(LSResourceResolver pResourceResolver) {
        mNext = pResourceResolver;
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.ls.LSResourceResolver#resolveResource(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public LSInput resolveResource(String pType, String pNamespaceURI, String pPublicId,
            String pSystemId, String pBaseURI) {
        LSInput result = null;
        // Checked first so the message is only formatted when debug output is enabled.
        if (mLog.isDebugEnabled()) {

            mLog.debug(String.format(
                    "resolving resource type: %s, name-space: %s, public-id: %s, system-id: %s, base-uri; %s",
                    pType, pNamespaceURI, pPublicId, pSystemId, pBaseURI));
        }
        try {
            // Only the public and system ids take part in the classpath lookup; type, namespace
            // and base URI are ignored here.
            InputSource inputSource =
                    mClasspathEntityResolver.resolveEntity(pPublicId, pSystemId);
            if (inputSource != null) {
                // check if the input source is valid, for our purpose anyway
                result = createClasspathLSInput(inputSource, pBaseURI);
                // A null result means the input source had no stream and no id, so control falls
                // through to the next resolver.
                if (result != null) {
                    return result;
                }
            }
        } catch (SAXException e) {
            // SAX and I/O failures are not rethrown; like an unresolved resource, they fall
            // through to the next resolver.
            mLog.debug("unable to resolve resource", e);
        } catch (IOException e) {
            mLog.debug("unable to resolve resource", e);
        }

        return mNext != null ? mNext.resolveResource(pType, pNamespaceURI, pPublicId,
                pSystemId, pBaseURI) : null;
    }

    /**
     * Returns null for a null input source or for one with no character stream, byte stream,
     * system id or public id; otherwise wraps it with the given base URI.
     */
    public ClasspathLSInput createClasspathLSInput(InputSource pInputSource, String pBaseURI) {
        ClasspathLSInput result = null;
        if (pInputSource != null) {
            if (pInputSource.getCharacterStream() == null &&
                    pInputSource.getByteStream() == null &&
                    pInputSource.getSystemId() == null &&
                    pInputSource.getPublicId() == null) {
                result = null;
            } else {
                result = new ClasspathLSInput(pInputSource, pBaseURI);
            }
        }

        return result;
    }

    /**
     * Field values are taken from the InputSource at construction, so later setter calls change
     * only this object, not the InputSource.
     */
    private class ClasspathLSInput implements LSInput {

        private Reader mCharacterStream;
        private InputStream mByteStream;
        private String mStringData;
        private String mSystemId;
        private String mPublicId;
        private String mBaseURI;
        private String mEncoding;
        private boolean mCertifiedText;

        /**
         * The base URI comes from the resolver call, since an InputSource has no base URI of its
         * own.
         */
        public ClasspathLSInput(InputSource pInputSource, String pBaseURI) {
            mCharacterStream = pInputSource.getCharacterStream();
            mByteStream = pInputSource.getByteStream();
            mEncoding = pInputSource.getEncoding();
            mSystemId = pInputSource.getSystemId();
            mPublicId = pInputSource.getPublicId();
            // An InputSource has no string data, so this starts null and certified text starts
            // false.
            mStringData = null;
            mBaseURI = pBaseURI;
            mCertifiedText = false;
        }

        public String getBaseURI() {
            return mBaseURI;
        }

        public void setBaseURI(String pBaseURI) {
            mBaseURI = pBaseURI;
        }

        public InputStream getByteStream() {
            return mByteStream;
        }

        public void setByteStream(InputStream pByteStream) {
            mByteStream = pByteStream;
        }

        public boolean getCertifiedText() {
            return mCertifiedText;
        }

        public void setCertifiedText(boolean pCertifiedText) {
            mCertifiedText = pCertifiedText;
        }

        public Reader getCharacterStream() {
            return mCharacterStream;
        }

        public void setCharacterStream(Reader pCharacterStream) {
            mCharacterStream = pCharacterStream;
        }

        public String getEncoding() {
            return mEncoding;
        }

        public void setEncoding(String pEncoding) {
            mEncoding = pEncoding;
        }

        public String getStringData() {
            return mStringData;
        }

        public void setStringData(String pStringData) {
            mStringData = pStringData;
        }

        public String getSystemId() {
            return mSystemId;
        }

        public void setSystemId(String pSystemId) {
            mSystemId = pSystemId;
        }

        public String getPublicId() {
            return mPublicId;
        }

        public void setPublicId(String pPublicId) {
            mPublicId = pPublicId;
        }
    }
}
