/*
 * Runs SAX parses on pooled XMLReader instances that have external general and parameter entities
 * turned off. parse takes a reader from a shared bounded queue or builds a new one. It installs
 * the caller's resolver and handlers, parses, and offers the reader back in a finally block, so
 * the reader is reused whether the parse succeeds or throws.
 */
package com.drasatia.common.util.xml;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Utility class that pools XMLReaders internally. Each parse() invocation takes
 * a reader from the pool (or creates a new one) and returns it to the pool
 * afterwards, so a reader is never used by two threads at the same time.
 * 
 */
public class ParserUtilities
{
    /**
     * Holds at most five idle readers. offer drops any reader beyond that, leaving it for garbage
     * collection.
     */
    private static BlockingQueue<XMLReader> mReaderQueue = new ArrayBlockingQueue<XMLReader>(
            5);

    private static XMLReader createXMLReader() throws SAXException
    {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature(
                "http://xml.org/sax/features/external-parameter-entities",
                false);
        return reader;
    }

    private static XMLReader getXMLReader() throws SAXException
    {
        // poll does not block, so an empty pool creates a fresh reader instead of waiting.
        XMLReader reader = mReaderQueue.poll();
        if (reader == null)
        {
            reader = createXMLReader();
        }
        return reader;
    }

    public static void parse(EntityResolver pResolver, InputSource pSource)
            throws SAXException, IOException
    {
        parse(pSource, null, pResolver, null, null);
    }

    public static void parse(InputSource pSource,
            ContentHandler pContentHandler, EntityResolver pResolver,
            DTDHandler pDTDHandler, ErrorHandler pErrorHandler)
            throws SAXException, IOException
    {
        XMLReader reader = null;

        try
        {
            reader = getXMLReader();
            // All four handlers are set on each call, which replaces whatever a pooled reader's
            // previous parse installed.
            reader.setEntityResolver(pResolver);
            reader.setContentHandler(pContentHandler);
            reader.setDTDHandler(pDTDHandler);
            reader.setErrorHandler(pErrorHandler);
            reader.parse(pSource);
        }
        finally
        {
            if (reader != null)
            {
                mReaderQueue.offer(reader);
            }

        }
    }

}
