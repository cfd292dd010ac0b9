package com.drasatia.common.util.xom;

import com.drasatia.nursery.Inject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import neo.nursery.AbstractNurseryService;
import neo.util.xml.ClasspathEntityResolver;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Node;
import nu.xom.NodeFactory;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.ValidityException;
import nu.xom.converters.DOMConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A wrapper service for XOM. Introduces pooling of non-thread-safe
 * {@link Builder nu.xom.Builder} and {@link XMLReader org.xml.sax.XMLReader}
 * objects.
 */
public class XOMUtilities extends AbstractNurseryService {
    /**
     * Created during class initialisation, before any static method can poll. The queue fields
     * below have no initialisers, so the queues assigned by this constructor are kept. Adding "=
     * null" to those fields would wipe the queues after this line runs.
     */
    private static final XOMUtilities instance = new XOMUtilities();

    /**
     * Queue of reusable 
     * {@link Builder nu.xom.Builder}s that a client can poll, to avoid
     * creation/destruction of new instances.
     */
    private static BlockingQueue<Builder> mBuilderQueue;

    /**
     * Queue of reusable {@link XMLReaderAndBuilder}s that a client can poll,
     * to avoid creation/destruction of new instances.
     */
    private static BlockingQueue<XMLReaderAndBuilder> mXMLReaderAndBuilderQueue;

    /**
     * createQueues reads this when it is called. A value set after construction only takes effect
     * when startService rebuilds the queues.
     */
    @Inject
    /**
     * The size of {@link #mBuilderQueue} and {@link #mXMLReaderAndBuilderQueue}.
     */
    private int mQueueSize;

    private XOMUtilities() {
        // A missing or non-numeric property gives 30. A value below 1 makes the ArrayBlockingQueue
        // constructor throw, which fails class initialisation.
        mQueueSize = NumberUtils.toInt(System.getProperty("com.drasatia.common.XOMUtilities.queuesize"),
                30);
        createQueues();
    }

    public static XOMUtilities getInstance() {
        return instance;
    }

    /**
     * Create {@link #mBuilderQueue} and {@link #mXMLReaderAndBuilderQueue}.
     */
    void createQueues() {
        // Replacing the queues drops any pooled instances. An instance still in use goes, when
        // offered back, to whichever queue the field holds at that moment.
        mBuilderQueue = new ResourcePoolBlockingQueue<Builder>(mQueueSize) {

            Builder createEntry() {
                // Pooled builders get createDefaultXMLReader, so external entities are off
                // whenever that reader can be created.
                return createBuilder(null, null);
            }
        };
        mXMLReaderAndBuilderQueue = new ResourcePoolBlockingQueue<XMLReaderAndBuilder>(mQueueSize) {

            XMLReaderAndBuilder createEntry() {
                return new XMLReaderAndBuilder();
            }
        };
    }

    /* (non-Javadoc)
     * @see neo.nursery.AbstractNurseryService#startService()
     */
    @Override
    protected void startService() throws Exception {
        // Rebuilds both pools with the current mQueueSize.
        createQueues();
    }

    /* (non-Javadoc)
     * @see neo.nursery.AbstractNurseryService#stopService()
     */
    @Override
    protected void stopService() throws Exception {
        // do nothing
    }

    @Override
    public String toString() {
        // One collector serves both pools, so the report combines them.
        return "XOMUtilities:" + XOMUtilitiesHitCollector.instance.getReport("text/plain");
    }

    /**
     * A blocking queue with pooling of resources. If queue is empty,
     * a new entry is created and returned, and queue stats are updated.
     */
    private static abstract class ResourcePoolBlockingQueue<E> extends ArrayBlockingQueue<E> {

        public ResourcePoolBlockingQueue(int capacity) {
            super(capacity);
        }

        /**
         * @return create an instance of the resource that this queue pools.
         */
        abstract E createEntry();

        /**
         * Overridden to update queue stats on poll.
         *
         * @see java.util.concurrent.ArrayBlockingQueue#poll()
         */
        @Override
        public E poll() {

            // Never returns null. An empty pool creates a fresh entry and the elapsed time counts
            // as a miss; taking a pooled entry counts as a hit. The capacity bounds how many idle
            // instances are kept, not how many are in use at once.
            long startTime = System.currentTimeMillis();
            E entry = super.poll();
            if (entry == null) {
                entry = createEntry();
                XOMUtilitiesHitCollector.getInstance().miss(System.currentTimeMillis() - startTime);
            } else {
                XOMUtilitiesHitCollector.getInstance().hit(System.currentTimeMillis() - startTime);
            }
            return entry;
        }
    }

    /**
     * Container holding an {@link XMLReader} and a {@link Builder}.
     *
     */
    static class XMLReaderAndBuilder {

        /**
         * Kept next to the builder so a caller can set an entity resolver on the same reader the
         * builder parses with.
         */
        private XMLReader mXMLReader;

        private Builder mBuilder;

        /**
         * Constructor. Creates an XML reader and a builder with that reader.
         */
        XMLReaderAndBuilder() {

            try {
                mXMLReader = XMLReaderFactory.createXMLReader();
            } catch (SAXException e) {
                // No-op
            }
            // If reader creation failed, mXMLReader is null here and createBuilder falls back to a
            // default reader of its own.
            mBuilder = createBuilder(mXMLReader, null);
        }
    }

    /**
     * @see Builder#build(Reader)
     */
    public static Document build(XMLReader pXMLReader, NodeFactory pFactory,
            Reader pInput) throws ParsingException, IOException {

        // a custom reader or factory can't use a pooled builder, so a
        // non-pooled instance is created for it
        Builder builder =
                pXMLReader == null && pFactory == null ? mBuilderQueue.poll() : createBuilder(pXMLReader,
                        pFactory);
        // The pooled builder goes back in finally, so it is returned even when parsing throws.
        try {

            return builder.build(pInput);
        } finally {

            // if we fetched a "pooled" instance, return it.
            if (pXMLReader == null && pFactory == null) {

                // offer does not block. When the pool is already full, this builder is discarded.
                mBuilderQueue.offer(builder);
            }
        }
    }

    /**
     * @see Builder#build(Reader)
     */
    public static Document build(XMLReader pXMLReader, Reader pInput) throws ParsingException,
            IOException {

        return build(pXMLReader, null, pInput);
    }

    /**
     * @see Builder#build(Reader)
     */
    public static Document build(NodeFactory pFactory, Reader pInput) throws ParsingException,
            IOException {

        return build(null, pFactory, pInput);
    }

    /**
     * @see Builder#build(Reader)
     */
    public static Document build(Reader pInput) throws ParsingException, IOException {

        return build(null, null, pInput);
    }

    /**
     * @see Builder#build(java.io.File)
     */
    public static Document build(File pInput) throws ParsingException, IOException {

        // The builder reads the file's own encoding declaration and keeps its location as base URI.
        Builder builder = mBuilderQueue.poll();
        try {
            return builder.build(pInput);
        } finally {
            mBuilderQueue.offer(builder);
        }
    }

    /**
     * @see Builder#build(String)
     */
    public static Document build(String pInput) throws ParsingException, IOException {

        return build(null, null, new StringReader(pInput));
    }

    /**
     * Create an {@link Iterable} implementation to wrap {@link Elements}.
     *
     * @param pElements the object to wrap.
     * @return an iterable, non-<code>null</code>.
     */
    public static Iterable<Element> iterable(final Elements pElements) {

        // Each iterator() call starts a new pass at index 0, so the result can be looped over more
        // than once.
        return new Iterable<Element>() {

            /**
             * @see java.lang.Iterable#iterator()
             */
            public Iterator<Element> iterator() {

                return new ElementsIterator(pElements);
            }
        };
    }

    /**
     * Create an {@link Iterable} implementation to wrap {@link Nodes}.
     *
     * @param pNodes the object to wrap.
     * @return an iterable, non-<code>null</code>.
     */
    public static Iterable<Node> iterable(final Nodes pNodes) {

        return new Iterable<Node>() {

            /**
             * @see java.lang.Iterable#iterator()
             */
            public Iterator<Node> iterator() {

                return new NodesIterator(pNodes);
            }
        };
    }

    /**
     * Convert a {@link nu.xom.Document} to a {@link org.w3c.dom.Document}.
     *
     * @param pFrom the {@link nu.xom.Document}.
     * @return the {@link org.w3c.dom.Document}, non-<code>null</code>.
     */
    public static org.w3c.dom.Document convert(Document pFrom) {

        // A new factory is made per call. The DOM builder only supplies a DOMImplementation for
        // the conversion.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            org.w3c.dom.Document document =
                    DOMConverter.convert(pFrom, builder.getDOMImplementation());
            return document;

        } catch (Exception e) {
            // Any failure, including parser configuration, surfaces unchecked. The message
            // includes pFrom's toString.
            throw new IllegalStateException("Unable to convert nu.xom.Document to org.w3c.dom.Document " +
                    pFrom, e);
        }
    }

    /**
     * @see
     * XOMUtilities#createElementFromFragment(String, String,
     * String)
     */
    public static Element createElementFromFragment(String pElementName, String pFragment) throws ValidityException,
            ParsingException,
            IOException {

        return createElementFromFragment(null, pElementName, pFragment);
    }

    /**
     * @see
     * XOMUtilities#createElementFromFragment(String, String, 
     * String, EntityResolver)
     */
    public static Element createElementFromFragment(String pNamespace, String pElementName,
            String pFragment) throws ValidityException,
            ParsingException, IOException {

        return createElementFromFragment(pNamespace, pElementName,
                pFragment, new ClasspathEntityResolver());

    }

    /**
     * Create an {@link Element} from a fragment of XML text.
     *
     * @param pNamespace the element namespace, may be <code>null</code>. 
     * @param pElementName the element name.
     * @param pFragment the XML text.
     * @param pResolver the entity resolver to use while parsing the fragment.
     * @return the {@link Element}, non-<code>null</code>.
     * @throws ValidityException
     * @throws ParsingException
     * @throws IOException
     */
    public static Element createElementFromFragment(String pNamespace,
            String pElementName, String pFragment, EntityResolver pResolver
            ) throws ValidityException,
            ParsingException, IOException {

        Element result;
        if (pFragment != null) {
            
            // E.g. name "p" and fragment "a <b>c</b>" give "<p>a <b>c</b></p>". The name is
            // inserted unescaped, so it must be a valid XML name, and the fragment must be
            // well-formed element content.
            pFragment = String.format("<%1$s>%2$s</%1$s>", pElementName, pFragment);

            // add boiler-plate to allow for custom HTML entities:
            pFragment = "<!DOCTYPE " + pElementName + " PUBLIC \"-//Drasatia//Global HTML entities 1.0//EN\" \"file:///entities.dtd\">" + pFragment;

            // fetch a reusable XMLReader and Builder
            XMLReaderAndBuilder xmlReaderAndBuilder = mXMLReaderAndBuilderQueue.poll();
            // The caller's resolver applies to this one parse only.
            xmlReaderAndBuilder.mXMLReader.setEntityResolver(pResolver);
            try {

                // copy() detaches the root from the temporary Document, so the result has no
                // parent and can be appended elsewhere.
                result = xmlReaderAndBuilder.mBuilder.build(new StringReader(pFragment)).getRootElement().copy();
            } finally {

                // Cleared before pooling so the next user does not inherit this caller's resolver.
                // Because this runs in finally, that also holds when parsing throws.
                xmlReaderAndBuilder.mXMLReader.setEntityResolver(null);
                mXMLReaderAndBuilderQueue.offer(xmlReaderAndBuilder);
            }
        } else {
            // A null fragment yields an empty element without any parsing.
            result = new Element(pElementName);
        }
        if (pNamespace != null) {
            // Applied after parsing and only to the root. Child elements from the fragment keep
            // the namespace they were parsed with.
            result.setNamespaceURI(pNamespace);
        }
        return result;
    }

    /**
     * Return a {@link Builder}, using the two parameters.
     * 
     * @param pXMLReader
     * @param pNodeFactory
     * @return a builder, non-<code>null</code>.
     */
    private static Builder createBuilder(XMLReader pXMLReader, NodeFactory pNodeFactory) {
        Builder result;
        // A null caller reader is replaced by the default reader, which may itself be null. The
        // branches below cover all four null combinations of reader and factory.
        XMLReader reader = pXMLReader != null ? pXMLReader : createDefaultXMLReader();
        if (reader == null && pNodeFactory == null) {

            // No SAX reader could be made, so XOM's default Builder chooses its own parser.
            result = new Builder();
        } else if (reader != null && pNodeFactory == null) {

            result = new Builder(reader);
        } else if (reader == null && pNodeFactory != null) {

            result = new Builder(pNodeFactory);
        } else {

            // With both a reader and a factory, validation is off.
            result = new Builder(reader, false, pNodeFactory);
        }
        return result;
    }

    /**
     * Create an {@link XMLReader} that accepts a DOCTYPE but does not
     * resolve external entities.
     *
     * @return the reader, or <code>null</code> if none could be created.
     */
    private static XMLReader createDefaultXMLReader() {
        XMLReader reader;
        try {
            reader = XMLReaderFactory.createXMLReader();
            // Both entity features are required. If either is rejected, null is returned and
            // createBuilder falls back to XOM's default Builder.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            return null;
        }
        try {
            // Skipping the external DTD is optional, since not every parser knows this feature. A
            // rejection is ignored.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // feature not supported by this parser
        }
        return reader;
    }

    /**
     * Fetch the first child element matching <code>pLocalName</code> and
     * <code>pNamespaceURI</code>, return its value, or <code>null</code> if no 
     * matching child element exists.
     *
     * @param pElement the parent element to look for child elements in.
     * @param pLocalName the local name to match.
     * @param pNamespaceURI the name-space to match.
     * @return see above.
     * @see Element#getFirstChildElement(String, String)
     */
    public static String getFirstChildElementValue(Element pElement, String pLocalName,
            String pNamespaceURI) {

        // pElement must not be null. getValue joins all descendant text of the match.
        Element element = pElement.getFirstChildElement(pLocalName, pNamespaceURI);
        return element == null ? null : element.getValue();
    }

    public static NodeFactory createTrimWhitespaceNodeFactory() {
    
        return new TrimWhitespaceNodeFactory();
    }
    
    public static NodeFactory createIDAttributeNodeFactory() {

        return new IDAttributeNodeFactory();
    }

    /**
     * A {@link NodeFactory} that considers all "id" attributes of type 
     * {@link Attribute.Type#ID}.
     */
    private static class IDAttributeNodeFactory extends TrimWhitespaceNodeFactory {

        /**
         * Extends the trimming factory, so text nodes are trimmed here as well.
         */
        private IDAttributeNodeFactory() {
            
            // no-op
        }

        /* (non-Javadoc)
         * @see nu.xom.NodeFactory#makeAttribute(java.lang.String, java.lang.String, java.lang.String, nu.xom.Attribute.Type)
         */
        public Nodes makeAttribute(String name, String URI, String value,
                Attribute.Type type) {

            // Whole-name, case-insensitive match. "id", "ID" and "Id" qualify; "userid" does not.
            if (name.matches("(?i)id")) {
                type = Attribute.Type.ID;
            }
            return super.makeAttribute(name, URI, value, type);
        }
    }
    
    /**
     * A {@link NodeFactory} that trims all {@link nu.xom.Text} nodes.
     */
    private static class TrimWhitespaceNodeFactory extends NodeFactory {

        @Override
        public Nodes makeText(String data) {

            // Trims leading and trailing spaces and control characters, and passes null through.
            // E.g. "  a b\n" becomes "a b".
            return super.makeText(StringUtils.trim(data));

        }

    }

    /**
     * An {@link Iterator} implementation for {@link Elements}.
     */
    private static class ElementsIterator implements Iterator<Element> {

        private final Elements mElements;

        private int index = 0;

        /**
         * Constructor.
         *
         * @param pElements object to wrap.
         */
        public ElementsIterator(Elements pElements) {

            mElements = pElements;
        }

        /**
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {

            // The size is read on every call, not cached.
            return index < mElements.size();
        }

        /**
         * @see java.util.Iterator#next()
         */
        public Element next() {

            // There is no bounds check here, so calling next() past the end fails inside get.
            return mElements.get(index++);
        }

        /**
         * Just throws {@link UnsupportedOperationException}.
         *
         * @see java.util.Iterator#remove()
         */
        public void remove() {

            throw new UnsupportedOperationException("remove not supported");
        }
    }

    /**
     * An {@link Iterator} implementation for {@link Nodes}.
     */
    private static class NodesIterator implements Iterator<Node> {

        private final Nodes mNodes;

        private int index = 0;

        /**
         * Constructor.
         *
         * @param pNodes object to wrap.
         */
        public NodesIterator(Nodes pNodes) {

            mNodes = pNodes;
        }

        /**
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {

            return index < mNodes.size();
        }

        /**
         * @see java.util.Iterator#next()
         */
        public Node next() {

            // There is no bounds check here, so calling next() past the end fails inside get.
            return mNodes.get(index++);
        }

        /**
         * Just throws {@link UnsupportedOperationException}.
         *
         * @see java.util.Iterator#remove()
         */
        public void remove() {

            throw new UnsupportedOperationException("remove not supported");
        }
    }
}
