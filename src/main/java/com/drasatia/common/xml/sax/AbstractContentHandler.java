/*
 * Gives every ContentHandler callback an empty body, so a subclass overrides only the SAX events
 * it cares about. The one piece of state it keeps is the Locator the parser passes in, which
 * subclasses read through mLocator or getLocator.
 */
package com.drasatia.common.xml.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public abstract class AbstractContentHandler implements ContentHandler {

    protected Locator mLocator;

    /**
     * Final, so no subclass can skip storing the locator. Until a parser calls this, mLocator
     * stays null, so callers of getLocator must allow for null.
     */
    public final void setDocumentLocator(Locator pLocator) {
        mLocator = pLocator;
    }

    public Locator getLocator() {
        return mLocator;
    }

    public void startDocument() throws SAXException {
        ;
    }

    public void endDocument() throws SAXException {
        ;
    }

    public void startPrefixMapping(String pPrefix, String pUri)
            throws SAXException {
        ;
    }

    public void endPrefixMapping(String pPrefix) throws SAXException {
        ;
    }

    public void startElement(String pNamespaceURI, String pLocalName,
            String pQName, Attributes pAttributes) throws SAXException {
        ;
    }

    public void endElement(String pNamespaceURI, String pLocalName,
            String pQName) throws SAXException {
        ;
    }

    public void characters(char[] pChars, int pStart, int pLength)
            throws SAXException {
        ;
    }

    public void ignorableWhitespace(char[] pChars, int pStart, int pLength)
            throws SAXException {
        ;
    }

    public void processingInstruction(String pTarget, String pData)
            throws SAXException {
        ;
    }

    public void skippedEntity(String pName) throws SAXException {
        ;
    }

}
