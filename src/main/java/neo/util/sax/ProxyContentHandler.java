/*
 * Forwards SAX events to one of several registered ContentHandlers, picking it when an element
 * arrives, by that element's version attribute, with a fallback default. Until a handler is
 * chosen, events are logged at debug level and dropped, while the locator from setDocumentLocator
 * is held back. Once chosen, the handler receives its own startDocument, the held locator and the
 * triggering startElement, and then every later event as it comes. startDocument clears the
 * choice, so one instance can serve another parse, and registrations are kept across parses.
 */
package neo.util.sax;

import java.util.HashMap;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Allows you to set up multiple ContentHandlers which repond to different XML
 * versions. Based on the version attribute value set in the root element of the
 * XML document, the appropriate content handler will be selected.
 *
 * The top element of the XML file must have attribute version="x", where x
 * is the version number, such as "0" or "1". There must also not be any
 * processing instructions, XML declarations, or comments before the root
 * element.
 */
public class ProxyContentHandler implements ContentHandler {
    /**
     * Maps version strings to handlers; lookups compare the attribute text exactly, e.g. "1" and
     * "1.0" are different keys.
     */
    private HashMap mContentHandlers;
    /**
     * Used when the version attribute is missing or has no registered handler; null means such
     * documents are ignored.
     */
    private ContentHandler mDefaultContentHandler;
    /**
     * Null until an element selects a handler; stays set until the next startDocument.
     */
    private ContentHandler currentHandler;
    /**
     * Locator received before a handler exists, passed on once one is chosen.
     */
    private Locator mLocator;

    private static final Category XMLLOGGER = Category
            .getInstance(ProxyContentHandler.class.getName());

    /**
     * Constructor.
     */
    public ProxyContentHandler() {
        mContentHandlers = new HashMap();
        mDefaultContentHandler = null;
        currentHandler = null;
        mLocator = null;
    }

    /**
     * Allow access to a ContentHandler based on a version number.
     * @param pVersion version number
     * @param pContentHandler content handler
     */
    public void setContentHandler(String pVersion,
                                  ContentHandler pContentHandler) {
        // A second registration for the same version replaces the first; the default handler is
        // not touched.
        mContentHandlers.put(pVersion, pContentHandler);
    }

    /**
     * As setContentHandler(String pVersion, ContentHandler pContentHandler),
     * but allows you to set teh default handler as well.
     * @param pVersion version number
     * @param pContentHandler content handler
     * @param pIsDefault is default handler?
     */
    public void setContentHandler(String pVersion,
                                  ContentHandler pContentHandler,
                                  boolean pIsDefault) {
        mContentHandlers.put(pVersion, pContentHandler);

        // Passing false leaves an existing default in place rather than clearing it.
        if (pIsDefault) {
            mDefaultContentHandler = pContentHandler;
        }
    }

    public void setDocumentLocator(Locator pLocator) {
        if (this.XMLLOGGER.isDebugEnabled()) {
            this.XMLLOGGER.debug("setDocumentLocator() called");
        } // fi

        // Parsers normally report the locator before startDocument, when no handler is chosen yet,
        // so it is stored for startElement to hand over.
        if (currentHandler == null) {
            mLocator = pLocator;
        } else {
            currentHandler.setDocumentLocator(pLocator);
        }
    }

    public void startDocument()
    throws SAXException {
        if (this.XMLLOGGER.isDebugEnabled()) {
            this.XMLLOGGER.debug("Parsing begins...");
        } // fi

        // startDocument is not forwarded here; the chosen handler gets its own call later, when an
        // element picks it.
        currentHandler = null;
    }

    public void endDocument()
    throws SAXException {
        if (currentHandler != null) {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug("...Parsing ends.");
            } // fi

            // Only the handler selected in this parse receives endDocument; without one the whole
            // document went unhandled.
            currentHandler.endDocument();
        } else {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug("No ContentHandler - SAX event ignored");
            } // fi
        }
    }

    public void processingInstruction(String pTarget, String pData)
    throws SAXException {
        if (this.XMLLOGGER.isDebugEnabled()) {
            this.XMLLOGGER.debug("PI: Target:" + pTarget + " and Data:" + pData);
        } // fi

        // Processing instructions before the selecting element reach no handler, since the choice
        // is only made on startElement.
        if (currentHandler != null) {
            currentHandler.processingInstruction(pTarget, pData);
        } else {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug("No ContentHandler - SAX event ignored");
            }
        }
    }

    public void startPrefixMapping(String pPrefix, String pUri)
    throws SAXException {
        if (this.XMLLOGGER.isDebugEnabled()) {
            this.XMLLOGGER.debug("Mapping starts for prefix " + pPrefix + " mapped to URI " + pUri);
        } // fi

        // Prefix mappings are reported before the startElement they belong to, so mappings
        // declared on the selecting element are not forwarded.
        if (currentHandler != null) {
            currentHandler.startPrefixMapping(pPrefix, pUri);
        } else {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug("No ContentHandler - SAX event ignored");
            } // fi
        }
    }

    public void endPrefixMapping(String pPrefix)
    throws SAXException {
        if (this.XMLLOGGER.isDebugEnabled()) {
            this.XMLLOGGER.debug("Mapping ends for prefix " + pPrefix);
        } // fi

        if (currentHandler != null) {
            currentHandler.endPrefixMapping(pPrefix);
        } else {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug("No ContentHandler - SAX event ignored");
            }
        }
    }

    public void startElement(String pNamespaceURI, String pLocalName,
                             String pRawName, Attributes pAtts)
    throws SAXException {
        if (this.XMLLOGGER.isDebugEnabled()) {
            this.XMLLOGGER.debug("startElement: " + pLocalName);
        } // fi

        if (!pNamespaceURI.equals("")) {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug(" in namespace " + pNamespaceURI + " (" + pRawName + ")");
            } // fi
        } else {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug(" has no associated namespace");
            } // fi
        }

        // This loop only writes debug output; it does nothing when debug logging is off.
        for (int i = 0; i < pAtts.getLength(); i++) {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug(" Attribute: " + pAtts.getLocalName(i) +
                                     "=" + pAtts.getValue(i));
            } // fi
        }

        if (currentHandler != null) {
            currentHandler.startElement(pNamespaceURI, pLocalName, pRawName,
                                        pAtts);
        } else {
            // Attributes.getValue(String) matches by qualified name, so a prefixed attribute such
            // as x:version is not found.
            String version = pAtts.getValue("version");

            if (version != null) {
                currentHandler = (ContentHandler) mContentHandlers.get(version);
            }

            // Example: with handlers for "0" and "1" and "1" marked default, version="2" or no
            // version attribute selects the "1" handler.
            if (currentHandler == null) {
                // No ContentHandler set for this version, so...
                currentHandler = mDefaultContentHandler;
            }

            // If no handler fits, currentHandler stays null and the next startElement tries again
            // with its own version attribute, so a nested element can still select a handler.
            if (currentHandler != null) {
                // The chosen handler sees startDocument first, then the stored locator, which is
                // null if none was reported, then the element that chose it.
                currentHandler.startDocument();
                currentHandler.setDocumentLocator(mLocator);
                currentHandler.startElement(pNamespaceURI, pLocalName, pRawName, pAtts);
            } else {
                if (this.XMLLOGGER.isDebugEnabled()) {
                    this.XMLLOGGER.debug("Problem: No ContentHandler. Either no version attribute was set in " +
                                         "XML file's root element, or no ContentHandler was found for " +
                                         "the version. SAX event ignored");
                } // fi
            }
        }
    }

    public void endElement(String pNamespaceURI, String pLocalName, String pRawName)
    throws SAXException {
        if (this.XMLLOGGER.isDebugEnabled()) {
            this.XMLLOGGER.debug("endElement: " + pLocalName);
        } // fi

        if (currentHandler != null) {
            currentHandler.endElement(pNamespaceURI, pLocalName, pRawName);
        } else {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug("No ContentHandler - SAX event ignored");
            }
        }
    }

    /**
     * The debug copy of the characters is built only when debug logging is on.
     */
    public void characters(char[] pCh, int pStart, int pLength)
    throws SAXException {
        if (this.XMLLOGGER.isDebugEnabled()) {
            String s = new String(pCh, pStart, pLength);
            this.XMLLOGGER.debug("characters: " + s);
        } // fi

        if (currentHandler != null) {
            currentHandler.characters(pCh, pStart, pLength);
        } else {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug("No ContentHandler - SAX event ignored");
            }
        }
    }

    public void ignorableWhitespace(char[] pCh, int pStart, int pLength)
    throws SAXException {
        if (this.XMLLOGGER.isDebugEnabled()) {
            String s = new String(pCh, pStart, pLength);
            this.XMLLOGGER.debug("ignorableWhitespace: [" + s + "]");
        } // fi

        if (currentHandler != null) {
            currentHandler.ignorableWhitespace(pCh, pStart, pLength);
        } else {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug("No ContentHandler - SAX event ignored");
            }
        }
    }

    public void skippedEntity(String pName)
    throws SAXException {
        if (this.XMLLOGGER.isDebugEnabled()) {
            this.XMLLOGGER.debug("Skipping entity " + pName);
        } // fi

        // Skipped entities, like other events, reach a handler only after one has been selected.
        if (currentHandler != null) {
            currentHandler.skippedEntity(pName);
        } else {
            if (this.XMLLOGGER.isDebugEnabled()) {
                this.XMLLOGGER.debug("No ContentHandler - SAX event ignored");
            }
        }
    }
}
