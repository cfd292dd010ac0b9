/*
 * Validates XML documents against a schema loaded from the class path through a Jing
 * ValidationDriver. The constructor sets up the driver with ID/IDREF checking, a META-INF entity
 * resolver and an error handler that rethrows errors. setSchemaResource loads the schema into that
 * driver, and doValidate depends on it being loaded. doValidate buffers the input, validates it
 * and returns a fresh stream over the same bytes.
 */
package com.drasatia.common.util.xml;

import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.ValidationDriver;
import com.thaiopensource.validate.auto.AutoSchemaReader;
import com.thaiopensource.validate.prop.rng.RngProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import nu.xom.ParsingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class RelaxNGValidator
{
    protected final Logger mLogger = Logger.getLogger(getClass());
    private final ValidationDriver mDriver;

    /**
     * Default constructor.
     */
    public RelaxNGValidator()
    {
        final PropertyMapBuilder map = new PropertyMapBuilder();
        ErrorHandler errorHandler = new ErrorHandler()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void fatalError(SAXParseException pE) throws SAXException
            {
                // Rethrowing aborts validation at the first fatal error, and doValidate then wraps
                // it as a ParsingException.
                throw pE;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void warning(SAXParseException pException)
                    throws SAXException
            {
                // Warnings are only logged and do not stop validation.
                mLogger.warn(pException.getMessage(), pException);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void error(SAXParseException pE) throws SAXException
            {
                // Errors are rethrown too, so an invalid document surfaces as an exception rather
                // than only as a false result.
                throw pE;
            }
        };

        RngProperty.CHECK_ID_IDREF.add(map);
        // Entities referenced by schemas or documents are looked up under META-INF first, with no
        // chained resolver behind it.
        map.put(ValidateProperty.ENTITY_RESOLVER, new MetaInfEntityResolver());
        map.put(ValidateProperty.ERROR_HANDLER, errorHandler);

        // AutoSchemaReader lets the driver detect the schema language from the schema document.
        mDriver = new ValidationDriver(map.toPropertyMap(),
                new AutoSchemaReader());
    }

    /**
     * Accepts a relax ng xml syntax schema resource file located on the class
     * path.
     * 
     * @param pSchemaResource
     *            The xml syntax schema filename. Must be an existing(!) file.
     */
    public void setSchemaResource(String pSchemaResource)
    {
        Validate.notNull(pSchemaResource, "Schema resource may not be null");

        // Class.getResourceAsStream resolves a name without a leading slash relative to this
        // class's package.
        InputStream inputStream = getClass().getResourceAsStream(
                pSchemaResource);

        if (inputStream == null)
        {
            throw new IllegalArgumentException("Resource not found: "
                    + pSchemaResource);
        }
        try
        {
            InputSource source = new InputSource(inputStream);

            if (!mDriver.loadSchema(source))
            {
                throw new IllegalArgumentException(
                        "Can not load resource: " + pSchemaResource);
            }
        }
        catch (Exception e)
        {
            // This also catches the IllegalArgumentException thrown just above, so a schema the
            // driver rejects is reported wrapped as an error while loading.
            throw new IllegalArgumentException(
                    "Error while loading resource: " + pSchemaResource, e);
        }
        finally
        {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Validates pInputStream with the xml syntax schema loaded via
     * {@link #setSchemaResource(String)}.
     * 
     * @param pInputStream
     *            The stream whose contents to validate.
     * 
     * @return An input stream whose content is identical to
     *         <code>pInputStream</code>.
     * 
     * @throws ParsingException
     *             Passes any exceptions encountered during IO ops and validation
     *             errors.
     */
    public InputStream doValidate(InputStream pInputStream)
            throws ParsingException
    {
        InputStream inputStream = null;

        try
        {
            // Reading the whole stream into memory lets the same bytes be validated and then
            // returned as a new stream.
            byte[] data = IOUtils.toByteArray(pInputStream);
            inputStream = new ByteArrayInputStream(data);

            if (!mDriver.validate(new InputSource(inputStream)))
            {
                throw new ParsingException("Invalid XML");
            }

            return new ByteArrayInputStream(data);
        }
        catch (ParsingException e)
        {
            // Rethrown unchanged so the generic handler below does not wrap it a second time.
            throw e;
        }
        catch (Exception e)
        {
            // SAX exceptions raised by the error handler and I/O failures end up here, with the
            // cause's message appended.
            throw new ParsingException("Invalid XML: " + e.getMessage(), e);
        }
        finally
        {
            IOUtils.closeQuietly(inputStream);
        }
    }
}
