/*
 * Sends XSLT transformer diagnostics to log4j. Warnings and recoverable errors are logged only, so
 * the transformation carries on. A fatal error is logged and then rethrown, so the transformer
 * stops.
 */
package com.drasatia.common.xml;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

/**
 * Logs transformation warnings and errors; a fatal error is logged and thrown.
 */
public class LoggingErrorListener implements ErrorListener {

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected final Logger mLogger = Logger.getLogger(getClass());

    public LoggingErrorListener() {
    }

    @Override
    public void warning(TransformerException pException) throws TransformerException {
        mLogger.warn("Transformation warning: " + pException.getMessageAndLocation());
    }

    @Override
    public void error(TransformerException pException) throws TransformerException {
        // Returns normally, so the transformer treats the error as recoverable and continues.
        mLogger.error("Transformation error: " + pException.getMessageAndLocation());
    }

    @Override
    public void fatalError(TransformerException pException) throws TransformerException {
        mLogger.error("Fatal transformation error: " + pException.getMessageAndLocation());
        throw pException;
    }
}
