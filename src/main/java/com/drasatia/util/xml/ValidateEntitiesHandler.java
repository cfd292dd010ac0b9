package com.drasatia.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class ValidateEntitiesHandler extends DefaultHandler
{
	private final Logger mLogger = Logger.getLogger(getClass());
	
	/** 
	 * Resolver to fall back to when no local catalog resource is found; may
	 * be null.
	 */
	private EntityResolver mNext;
	
	/** Document locator, used to report the line and column of an invalid
	 * entity reference. 
	 */
	private Locator mLocator = null;
	
	/** This parameter controls whether you wish to use the full path to the
	 * requested entity, or only the short version. If set to TRUE, it will look
	 * on the classpath below <tt>catalog/</tt> for the full path of the system
	 * ID. If set to FALSE, it will just look for the file name of the system ID
	 * without any directory.
	 */
	private final boolean mUseFullPath;
	
	/** No fallback resolver, looks up entities by file name only. */
	public ValidateEntitiesHandler()
	{
		this(null, false);
	}
	
	/** Looks up entities by file name only. */
	public ValidateEntitiesHandler(
			EntityResolver pNext)
	{
		this(pNext, false);
	}
	
	public ValidateEntitiesHandler(
			EntityResolver pNext,
			boolean pUseAbsolutePath)
	{
		mNext = pNext;
		mUseFullPath = pUseAbsolutePath;
	}

	/** 
	 * Tries to load the classpath resource <tt>catalog/</tt> followed by the
	 * file name (or full path) of the system ID, and otherwise delegates to
	 * the next resolver, if any.
	 */
	@Override
	public InputSource resolveEntity(
			String pPublicId, 
			String pSystemId) 
		throws IOException, SAXException
	{
		if (mLogger.isDebugEnabled()) {
  			mLogger.debug("Resolving entity '" + pPublicId + "', '" 
  					+ pSystemId + "'");
  		}
  		
		String filename = null;
		InputStream inputStream;
  		
  		try {
  			URI uri = new URI(pSystemId);
  			String fullPath = uri.getPath();
  			
  			if (mLogger.isDebugEnabled() && mUseFullPath) {
  				mLogger.debug("Using full path to find entity. Path is: " 
  						+ fullPath);
  			}
  			
  			// For system ID file:/tmp/html5.dtd this gives catalog/html5.dtd by file name, or
  			// "catalog/" plus "/tmp/html5.dtd" with the full path.
  			filename = "catalog/" + 
  				(mUseFullPath ? fullPath : 
  					new File(uri.getPath()).getName());
  			
  			inputStream = getClass().getClassLoader().getResourceAsStream(
  					filename);
  			
  			if (inputStream != null) {
  				if (mLogger.isDebugEnabled()) {
					mLogger.debug("Found resource " + filename);
				}
  				return new InputSource(inputStream);
  			}
  			else if (mLogger.isDebugEnabled()) {
				mLogger.debug("Resource " + filename + " did not exist");
			}
  		}
  		catch (URISyntaxException e) {
  			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Resource " + pSystemId + " failed URI syntax: " 
						+ e.getMessage());
			}
  		}
  		
  		// Reached when no resource was found or the system ID is not a valid URI. Returning null
  		// lets the parser resolve the system ID itself.
  		return mNext == null ? null : mNext.resolveEntity(pPublicId, pSystemId);
	}

	@Override
	public void setDocumentLocator(
			Locator pLocator)
	{
		// Kept so that skippedEntity can report where the invalid reference was.
		this.mLocator = pLocator;
	}
	
	@Override
	public void skippedEntity(
			String pName) 
		throws SAXException
	{
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("skippedEntity: " + pName);
		}
		
		// Any entity the parser skips, such as a name the DTD does not declare, aborts the parse.
		// The locator supplies the line and column, and is null if the parser never set one.
		throw new SAXParseException("Invalid entity " + pName, mLocator);
	}
}
