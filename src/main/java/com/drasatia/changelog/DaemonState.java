/*
 * Keeps the daemon's position in the change log in a properties file. The URL to fetch next is
 * stored under currentURL, and the checksums of entries already handed over are joined with commas
 * under processed. The constructor loads the file if it exists, and changes stay in memory until
 * store rewrites the whole file.
 */
package com.drasatia.changelog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

class DaemonState
{
    private final Logger mLogger = Logger.getLogger(getClass());
    private File mStateFile;
    private Properties mProperties;
    /**
     * Checksums live in this set and are copied into mProperties only by store.
     */
    private Set<String> mProcessedItems;
    private static final String sURL = "currentURL";
    private static final String sPROCESSED = "processed";
    private static final String SEPARATOR = ",";

    DaemonState(File pStateFile) throws IOException
    {
        Validate.notNull(pStateFile, "State file cannot be null");

        mProcessedItems = new HashSet<String>();

        mStateFile = pStateFile;
        mProperties = new Properties();
        load();
    }

    private void load() throws IOException
    {
        if (mStateFile.exists())
        {
            InputStream stream = null;
            
            try
            {
                stream = new FileInputStream(mStateFile);
                mProperties.load(stream);
                
                // StringUtils.split returns null when the key is absent, so a file without
                // processed yields an empty set instead of a NullPointerException.
                String[] split = StringUtils.split(mProperties.getProperty(sPROCESSED), SEPARATOR);
                if(split == null) 
                {
                    split = ArrayUtils.EMPTY_STRING_ARRAY;
                }
                Collections.addAll(mProcessedItems, split);
            }
            finally
            {
                IOUtils.closeQuietly(stream);
            }
        }
    }

    void store() throws IOException
    {
        OutputStream stream = null;

        try
        {
            // FileOutputStream truncates the file, so each store replaces the previous contents.
            // HashSet leaves the joined order unspecified, so {a, b} may be stored as b,a.
            stream = new FileOutputStream(mStateFile);
            String data = StringUtils.join(mProcessedItems, SEPARATOR);
            mProperties.put(sPROCESSED, data);
            mProperties.store(stream, null);
        }
        finally
        {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Returns null when no URL is stored or when the stored text is not a valid URL (which is
     * logged); PollChangeLogTask then falls back to the configured start URL.
     */
    public URL getCurrentURL()
    {
        if (mProperties.containsKey(sURL))
        {
            try
            {
                return new URL(mProperties.getProperty(sURL));
            }
            catch (MalformedURLException e)
            {
                mLogger.error("'" + mProperties.getProperty(sURL) + "' is not a valid URL", e);
            }
        }

        return null;
    }

    public void setCurrentURL(URL pCurrentURL)
    {
        mProperties.setProperty(sURL, pCurrentURL.toString());
    }

    public boolean isProcessed(String pIdentifier)
    {
        return mProcessedItems.contains(pIdentifier);
    }

    public void addProcessed(String pIdentifier)
    {
        mProcessedItems.add(pIdentifier);
    }

    public void clearProcessed()
    {
        mProcessedItems.clear();
    }
}
