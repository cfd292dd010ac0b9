/*
 * Reports SAX parse problems through log4j. Warnings and recoverable errors are logged at WARN
 * with public id, message, line and column, and parsing goes on. A fatal error is logged the same
 * way and then rethrown as a SAXException to stop the parse.
 */
package com.drasatia.common.xml.sax;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class LoggingErrorHandler implements ErrorHandler {

	protected final Logger mLogger = Logger.getLogger(getClass());

	public LoggingErrorHandler() {
	}

	/**
	 * Returning without throwing lets the parser continue past a recoverable error.
	 */
	public void error(SAXParseException exception) throws SAXException {

		if (mLogger.isEnabledFor(Priority.WARN)) {
			mLogger.warn("SAX Error in " + exception.getPublicId() + ": "
					+ exception.getMessage() + " ("
					+ exception.getLineNumber() + ", "
					+ exception.getColumnNumber() + ")");
		}

		if (mLogger.isDebugEnabled()) {
			// getException is null when the parse error wraps no other exception, and the debug
			// entry then carries no stack trace.
			mLogger.debug("", exception.getException());
		}
	}

	public void warning(SAXParseException exception) throws SAXException {

		if (mLogger.isEnabledFor(Priority.WARN)) {
			mLogger.warn("SAX Warning in " + exception.getPublicId() + ": "
					+ exception.getMessage() + " ("
					+ exception.getLineNumber() + ", "
					+ exception.getColumnNumber() + ")");
		}

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("", exception.getException());
		}
	}

	public void fatalError(SAXParseException exception) throws SAXException {

		if (mLogger.isEnabledFor(Priority.WARN)) {
			mLogger.warn("SAX Fatal Error in " + exception.getPublicId()
					+ ": " + exception.getMessage() + " ("
					+ exception.getLineNumber() + ", "
					+ exception.getColumnNumber() + ")");
		}

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("", exception.getException());
		}

		// Only the message goes into the new SAXException, so the line, column and wrapped cause
		// appear only in the log above.
		throw new SAXException(exception.getMessage());
	}

}
