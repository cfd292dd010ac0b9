/*
 * Passes each SAX event on unchanged, with the same arguments, to the wrapped ContentHandler. A
 * subclass overrides one callback, changes or drops the event there, and calls super to forward
 * it, while every other event still reaches the delegate.
 */
package com.drasatia.common.xml.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Implementation that forwards all calls to a
 * delegate {@link ContentHandler} instance.
 * <p/>
 * Subclasses override methods and add value.
 */
public class DelegatingContentHandler implements ContentHandler {

    /**
     * Set once in the constructor and never checked for null, so a null delegate makes the first
     * forwarded event throw NullPointerException.
     */
    private final ContentHandler mDelegate;

    /**
     * Create new instance.
     *
     * @param pDelegate Content handler
     */
    public DelegatingContentHandler(ContentHandler pDelegate) {
        mDelegate = pDelegate;
    }

    /**
     * Forwarding the locator lets the delegate report positions in the source document even though
     * it sits behind this wrapper.
     */
    public void setDocumentLocator(Locator pLocator) {
        mDelegate.setDocumentLocator(pLocator);
    }

    /**
     * An override that skips the super call drops the element start, so endElement must be
     * filtered the same way or the delegate sees unbalanced events.
     */
    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
        mDelegate.startElement(pNamespaceURI, pLocalName, pQName, pAttributes);
    }

    public void startDocument() throws SAXException {
        mDelegate.startDocument();
    }

    public void endDocument() throws SAXException {
        mDelegate.endDocument();
    }

    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
        mDelegate.startPrefixMapping(pPrefix, pUri);
    }

    public void endPrefixMapping(String pPrefix) throws SAXException {
        mDelegate.endPrefixMapping(pPrefix);
    }

    public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
        mDelegate.endElement(pNamespaceURI, pLocalName, pQName);
    }

    public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
        mDelegate.characters(pChars, pStart, pLength);
    }

    public void ignorableWhitespace(char[] pChars, int pStart, int pLength) throws SAXException {
        mDelegate.ignorableWhitespace(pChars, pStart, pLength);
    }

    public void processingInstruction(String pTarget, String pData) throws SAXException {
        mDelegate.processingInstruction(pTarget, pData);
    }

    public void skippedEntity(String pName) throws SAXException {
        mDelegate.skippedEntity(pName);
    }
}
