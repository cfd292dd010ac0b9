/*
 * Resolves XML entities from class path resources under META-INF, then falls back to an optional
 * next resolver. The system id is parsed as a URI, and either its file name or its whole path is
 * appended to META-INF/. A resource that is found becomes the InputSource. A missing resource or
 * an unparsable id goes to the chained resolver, or returns null when there is none.
 */
package com.drasatia.common.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MetaInfEntityResolver implements EntityResolver
{
	private final Logger mLogger = Logger.getLogger(getClass());
	private final boolean mUseFullPath;
	private EntityResolver mNext;
		
	public MetaInfEntityResolver()
	{
		this(null, false);
	}
	
	public MetaInfEntityResolver(EntityResolver pNext)
	{
		this(pNext, false);
	}
	
	public MetaInfEntityResolver(EntityResolver pNext, boolean pUseAbsolutePath)
	{
		mNext = pNext;
		mUseFullPath = pUseAbsolutePath;
	}

	public InputSource resolveEntity(String pPublicId, String pSystemId) throws SAXException, IOException 
	{
		if (mLogger.isDebugEnabled())
		{
			mLogger.debug("Resolving entity '" + pPublicId + "', '" + pSystemId + "'");
		}
		
		String filename = null;
		try 
		{
			URI f = new URI(pSystemId);
			String fullPath = f.getPath();	
			
			if (mLogger.isDebugEnabled() && mUseFullPath) 
			{
				mLogger.debug("Using full path to find entity. Path is: " + fullPath);
			}
			
			// For a system id of file:/dtd/foo.dtd, the default mode looks up META-INF/foo.dtd.
			filename = "META-INF/" + (mUseFullPath ? fullPath : new File(fullPath).getName());

			InputStream inputStream = getClass().getClassLoader().getResourceAsStream(filename);
			if (inputStream != null)
			{
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("Found resource " + filename);
				}
				return new InputSource(inputStream);
			}
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Resource " + filename + " did not exist");
			}
		} 
		catch (URISyntaxException e) 
		{
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Resource " + pSystemId + " failed URI syntax: " + e.getMessage());
			}
		}
		// Returning null lets the parser open the system id in its own way.
		return mNext == null ? null : mNext.resolveEntity(pPublicId, pSystemId);
	}
}
