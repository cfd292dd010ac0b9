/*
 * Builds DOM nodes from a stream of SAX callbacks, appending each element, text run, processing
 * instruction and entity reference under a movable insertion point. startElement creates the
 * element in the held Document, appends it to the current node and makes it current, and
 * endElement moves back up to the parent, so the insertion point follows the nesting of the parsed
 * markup. Events must arrive in matching start and end order, and subclasses can swap the document
 * used for creating nodes through setDocument.
 */
package neo.util.sax;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Builds a DOM representation from the SAX events.
 */
public class DOMBuilder implements ContentHandler {
    private Document mDocument;
    /**
     * Insertion point for new nodes; it becomes null once endElement climbs above a node with no
     * parent, after which startElement throws.
     */
    private Node mCurrentNode;
    private Locator mLocator;

    /**
     * Uses the runtime class, so subclasses log under their own name.
     */
    protected final Logger mLogger = Logger.getLogger(getClass());

    /**
     * Constructor accepts a Document instance to build into.
     * @param pInitialDocument Document instance to build into.
     */
    public DOMBuilder(Document pInitialDocument) {
        // Starts at the Document itself, so the first element parsed becomes the document's root
        // element.
        this(pInitialDocument, pInitialDocument);
    }

    /**
     * Constructor accepts a Document and the Node marking the starting point within that document.
     * @param pInitialDocument Document instance to build into.
     * @param pInitialNode Node to begin from.
     */
    public DOMBuilder(Document pInitialDocument, Node pInitialNode) {
        mDocument = pInitialDocument;
        mCurrentNode = pInitialNode;
        if (mLogger.isDebugEnabled())
            mLogger.debug("Initialized with document " + pInitialDocument + " and node " + pInitialNode);
    }


    /** @inheritDoc */
    public void setDocumentLocator(Locator pLocator) {
        mLocator = pLocator;
        if (mLogger.isDebugEnabled())
            mLogger.debug("New locator: " + pLocator);
    }


    /** @inheritDoc */
    public void startDocument() throws SAXException {
        if (mLogger.isDebugEnabled())
            mLogger.debug("startDocument");
    }


    /** @inheritDoc */
    public void endDocument() throws SAXException {
        if (mLogger.isDebugEnabled())
            mLogger.debug("endDocument (currentnode=" + mCurrentNode + ")");
    }


    /** @inheritDoc */
    public void startPrefixMapping(String pPrefix, String pUri)
            throws SAXException {
        if (mLogger.isDebugEnabled())
            mLogger.debug("startPrefixMapping");
    }

    /** @inheritDoc  */
    public void endPrefixMapping(String pPrefix) throws SAXException {
        if (mLogger.isDebugEnabled())
            mLogger.debug("endPrefixMapping");
    }

    /** @inheritDoc */
    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
        if (mLogger.isDebugEnabled())
            mLogger.debug("startElement(" + pQName + ")");

        Document doc = getDocument();
        Element element;

        // A blank namespace URI creates a non-namespaced element; otherwise the qualified name,
        // prefix included, is bound to the URI.
        if (StringUtils.isBlank(pNamespaceURI)) {
            element = doc.createElement(pQName);
        } else {
            element = doc.createElementNS(pNamespaceURI, pQName);
        }

        if (pAtts != null) {
            for (int i = 0; i < pAtts.getLength(); i++) {
                String uri = pAtts.getURI(i);
                // Attributes follow the same rule as the element: without a URI they are set by
                // qualified name only.
                if (StringUtils.isBlank(uri)) {
                    element.setAttribute(pAtts.getQName(i), pAtts.getValue(i));
                } else {
                    element.setAttributeNS(uri, pAtts.getQName(i), pAtts.getValue(i));
                }
            }
        }

        // Appending and then descending keeps mCurrentNode on the open element, so following text
        // and child elements land inside it.
        if (mCurrentNode != null) {
            mCurrentNode.appendChild(element);
            mCurrentNode = element;
        } else {
            mLogger.error("Attempting to append a child element to a non-existent XML node.");
            throw new IllegalStateException("Attempting to append a child element to a non-existent XML node.");
        }
    }

    @SuppressWarnings("unused")
    public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
        if (mLogger.isDebugEnabled())
            mLogger.debug("endElement");

        // This fires only when the current node itself has no parent, e.g. when the current node
        // is the starting Document, reached once its root element has closed; mCurrentNode then
        // becomes null below.
        if (mCurrentNode.getParentNode() == null)
            mLogger.info("End of document reached.  Any more elements appended will result in an IllegalStateException");

        mCurrentNode = mCurrentNode.getParentNode();
    }

    @SuppressWarnings("unused")
    public void characters(char[] pCh, int pStart, int pLength)
            throws SAXException {
        if (mLogger.isDebugEnabled())
            mLogger.debug(pLength + " characters");

        // SAX may split one text run over several characters calls, so a trailing Text node is
        // extended rather than followed by a sibling; e.g. "ab" then "cd" yields one node "abcd".
        Node node = mCurrentNode.getLastChild();

        if ((node != null) && (node.getNodeType() == Node.TEXT_NODE)) {
            ((Text) node).appendData(new String(pCh, pStart, pLength));
        } else {
            mCurrentNode.appendChild(getDocument().createTextNode(new String(pCh, pStart, pLength)));
        }
    }

    @SuppressWarnings("unused")
    public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
        if (mLogger.isDebugEnabled())
            mLogger.debug(pLength + " ignorable characters");

        // Whitespace the parser reports as ignorable is kept as ordinary text and merges with
        // adjacent text.
        characters(pCh, pStart, pLength);
    }

    @SuppressWarnings("unused")
    public void processingInstruction(String pTarget, String pData) throws SAXException {
        if (mLogger.isDebugEnabled())
            mLogger.debug("processingInstruction");

        mCurrentNode.appendChild(getDocument().createProcessingInstruction(pTarget, pData));
    }

    @SuppressWarnings("unused")
    public void skippedEntity(String pName) throws SAXException {
        if (mLogger.isDebugEnabled())
            mLogger.debug("skipped entity " + pName);

        mCurrentNode.appendChild(getDocument().createEntityReference(pName));
    }

    public Locator getDocumentLocator() {
        return mLocator;
    }

    /**
     * Only node creation uses this document; the insertion point is left as it was.
     */
    protected void setDocument(Document pDocument) {
        mDocument = pDocument;
    }

    public Document getDocument() {
        return mDocument;
    }

}
