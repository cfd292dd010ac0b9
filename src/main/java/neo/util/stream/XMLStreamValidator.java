/*
 * Wraps a resource stream in a filter that copies every byte the caller reads into an in-memory
 * buffer, then parses that buffer as XML when the caller closes the filter. After a successful
 * parse, the root element's name and namespace URI are checked against optional allowed sets. Any
 * rejection comes out of close as an IOException wrapping the parser or validation exception, so
 * validation covers only what was read before close. Parser settings and the entity resolver are
 * read from this validator's properties at close time, not when the filter is created.
 */
package neo.util.stream;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import neo.util.StreamUtil;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Checks that a resource parses as XML once its stream has been read and closed,
 * optionally restricting the root element name and namespace.
 *
 */
public class XMLStreamValidator extends AbstractStreamValidator
{
    private boolean mParserNamespaceAware;
    private boolean mParserValidating;
    /**
     * The arrays are kept only so the getters can return what was set. Lookups use the matching
     * sets, which each setter rebuilds.
     */
    private String[] mValidRootElements = new String[0];
    private String[] mValidNamespaceURIs = new String[0];
    private EntityResolver mEntityResolver;
    /**
     * An empty set means no restriction on that property of the root element.
     */
    private Set mValidRootElementsSet = new HashSet();
    private Set mValidNamespaceURIsSet = new HashSet();


    /**
     * Constructor.
     */
    public XMLStreamValidator()
    {
        // Nothing to do.
    }

    /**
     * Each call to doValidate gets its own filter, so the buffer and the resource name belong to
     * one stream.
     */
    private class XMLFilter extends FilterInputStream implements ErrorHandler
    {
        /**
         * Once the stream has been fully read, this holds the whole resource in memory, because
         * the parse in validate needs the complete byte sequence.
         */
        ByteArrayOutputStream os = StreamUtil.makeByteOutputStream();
        private final String mResourceName;

        protected XMLFilter(InputStream in, String pResourceName)
        {
            super(in);
            mResourceName = pResourceName;
        }

        public int read() throws IOException
        {
            int i = super.read();
            // The end-of-stream marker -1 is not a data byte, so it is not copied.
            if (i != -1)
            {
                os.write(i);
            }
            return i;
        }

        public int read(byte b[], int off, int len)
                throws IOException
        {
            int i = super.read(b, off, len);
            // A positive count filters out both -1 and zero-length reads. For example, read(b, 4,
            // 10) returning 6 copies b[4] through b[9].
            if (i > 0)
            {
                os.write(b, off, i);
            }
            return i;
        }

        /**
         * Closes the underlying stream and then validates the data read so far.
         *
         * @exception IOException if an I/O error occurs or the data is rejected.
         */
        public void close() throws IOException
        {
            // Closing the underlying stream first releases it even when validation below throws.
            super.close();
            os.close();
            try
            {
                // close may only throw IOException, so each checked failure from validate is
                // wrapped in one. The original exception is kept as the cause.
                validate();
            } catch (ParserConfigurationException e)
            {
                throw new IOException(e);
            } catch (SAXException e)
            {
                throw new IOException(e);
            } catch (ValidationException e)
            {
                throw new IOException(e);
            }
        }

        public synchronized void mark(int readlimit)
        {
            super.mark(readlimit);
        }

        public synchronized void reset() throws IOException
        {
            super.reset();
        }

        /**
         * Reporting no mark support keeps callers from using reset. A reset would replay bytes
         * that are already in the buffer and so duplicate them.
         */
        public boolean markSupported()
        {
            return false;
        }



        private void validate() throws ParserConfigurationException, SAXException, IOException, ValidationException
        {
            if (mLogger.isInfoEnabled())
            {
                mLogger.info("Validating a " + getMimeType() + " of " + os.size() + " bytes.");
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is forced on whenever allowed namespaces are configured. A
            // non-namespace-aware parse gives a null namespace URI, which would fail the check
            // below.
            factory.setNamespaceAware(isParserNamespaceAware() || !mValidNamespaceURIsSet.isEmpty());
            factory.setValidating(isParserValidating());
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Because error and fatalError both throw, recoverable errors such as validity errors
            // also abort the parse. Warnings are only logged.
            builder.setErrorHandler(this);
            builder.setEntityResolver(getEntityResolver());


            // The parse reads from a copy of the buffered bytes, not from the already-closed
            // source stream.
            Document document = builder.parse(StreamUtil.makeByteInputStream(os.toByteArray()));

            if (!mValidRootElementsSet.isEmpty())
            {
                // getNodeName returns the qualified name, so a prefixed root such as <x:doc> is
                // compared as "x:doc".
                String rootElementName = document.getDocumentElement().getNodeName();
                if (!mValidRootElementsSet.contains(rootElementName))
                {
                    throw new ValidationException("The root element must be one of "
                            + mValidRootElementsSet + ", not a " + rootElementName);
                }
            }
            if (!mValidNamespaceURIsSet.isEmpty())
            {
                // A root in no namespace yields null. This passes only if the allowed set itself
                // contains null.
                String namespaceURI = document.getDocumentElement().getNamespaceURI();
                if (!mValidNamespaceURIsSet.contains(namespaceURI))
                {
                    throw new ValidationException("The root namespace must be one of "
                            + mValidNamespaceURIsSet + ", not " + namespaceURI);
                }
            }
        }


        public void warning(SAXParseException exception) throws SAXException
        {
            // Warnings do not throw, so parsing continues after them.
            mLogger.warn("Error when parsing resource: " + exception);
            mLogger.debug("Error when parsing resource: " + exception.getMessage()
                    + " Public ID: " + exception.getPublicId()
                    + " System ID: " + exception.getSystemId()
                    + " Line " + exception.getLineNumber() + ", column " + exception.getColumnNumber(),
                    exception);
        }

        public void error(SAXParseException exception) throws SAXException
        {
            mLogger.debug("Error when parsing resource " + mResourceName + ": " + exception.getMessage()
                    + " Public ID: " + exception.getPublicId()
                    + " System ID: " + exception.getSystemId()
                    + " Line " + exception.getLineNumber() + ", column " + exception.getColumnNumber(),
                    exception);
            // Throwing here stops the parse and carries the line, column and resource name out
            // through close.
            throw new SAXException("Error on line " + exception.getLineNumber() + ", column " + exception.getColumnNumber() + " in " + mResourceName + ": " + exception.getMessage(), exception);
        }


        public void fatalError(SAXParseException exception) throws SAXException
        {
            mLogger.debug("Error when parsing resource " + mResourceName + ": " + exception.getMessage()
                    + " Public ID: " + exception.getPublicId()
                    + " System ID: " + exception.getSystemId()
                    + " Line " + exception.getLineNumber() + ", column " + exception.getColumnNumber(),
                    exception);
            throw new SAXException("Fatal error on line " + exception.getLineNumber() + ", column " + exception.getColumnNumber() + " in " + mResourceName + ": " + exception.getMessage(), exception);
        }

    }


    public InputStream doValidate(String pResourceName, Map<String, String> pTemplateMap, InputStream pInputStream)
            throws ValidationException
    {

        // doValidate is public and can be called without going through validate. For that reason
        // it checks the flag itself and returns the stream unwrapped when disabled.
        if (mServiceEnabled)
        {
            // Validation happens when the returned stream is closed.
            return new XMLFilter(pInputStream, pResourceName);
        } else
        {
            // Not enabled.
            return pInputStream;
        }
    }


    public boolean isParserNamespaceAware()
    {
        return mParserNamespaceAware;
    }

    public void setParserNamespaceAware(boolean pParserNamespaceAware)
    {
        mParserNamespaceAware = pParserNamespaceAware;
    }

    public boolean isParserValidating()
    {
        return mParserValidating;
    }

    public void setParserValidating(boolean pParserValidating)
    {
        mParserValidating = pParserValidating;
    }

    public String[] getValidRootElements()
    {
        return mValidRootElements;
    }

    public void setValidRootElements(String[] pValidRootElements)
    {
        mValidRootElements = pValidRootElements;
        // The set is built from the array's current contents. Later changes to the same array are
        // not seen by the check in validate.
        mValidRootElementsSet = new HashSet();
        mValidRootElementsSet.addAll(Arrays.asList(mValidRootElements));
    }

    public String[] getValidNamespaceURIs()
    {
        return mValidNamespaceURIs;
    }

    public void setValidNamespaceURIs(String[] pValidNamespaceURIs)
    {
        mValidNamespaceURIs = pValidNamespaceURIs;
        // A null entry in the array is allowed and lets root elements with no namespace pass.
        mValidNamespaceURIsSet = new HashSet();
        mValidNamespaceURIsSet.addAll(Arrays.asList(mValidNamespaceURIs));
    }

    public EntityResolver getEntityResolver()
    {
        return mEntityResolver;
    }

    public void setEntityResolver(EntityResolver pEntityResolver)
    {
        mEntityResolver = pEntityResolver;
    }

    public boolean isServiceEnabled()
    {
        // This reads the same field as the inherited getServiceEnabled.
        return mServiceEnabled;
    }

    /**
     * Are we a passthru only?
     *
     * @param pServiceEnabled If true, this service validates the data; if false, the stream is passed through
     *                        unvalidated.
     */

    public void setServiceEnabled(boolean pServiceEnabled)
    {
        // This writes the same inherited field that the base class's validate checks. Disabling
        // here therefore bypasses doValidate entirely.
        mServiceEnabled = pServiceEnabled;
    }
}
