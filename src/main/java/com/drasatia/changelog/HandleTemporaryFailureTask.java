/*
 * Retries entries kept as XML files in the daemon's temporary errors folder. Each run lists the
 * .xml files, sorts them oldest first by last-modified time, parses each one with SAXBuilder and
 * passes the document to the inherited processEntry. A file that cannot be read is logged, and the
 * loop moves on to the next file.
 */
package com.drasatia.changelog;

import com.drasatia.common.util.thread.StopException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;

class HandleTemporaryFailureTask extends ProcessTask
{
    HandleTemporaryFailureTask(Daemon pDaemon)
    {
        super(pDaemon);
    }

    @Override
    protected void process() throws StopException
    {
        // The cast picks the FilenameFilter overload of listFiles; SuffixFileFilter implements
        // both filter interfaces, so the call would otherwise be ambiguous.
        File[] errorFiles = getDaemon().getTemporaryErrorsFolder().listFiles((FilenameFilter) new SuffixFileFilter(".xml"));
        if (errorFiles.length == 0)
        {
            mLogger.info("No temporary error files found. Will check again in  " + getDaemon().getTemporaryErrorPollInterval() + " seconds");
        }
        else
        {
            mLogger.info("Found " + errorFiles.length + " temporary errors");
            // Ascending last-modified order retries the oldest failures first.
            Arrays.sort(errorFiles, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);

            for (File temporaryErrorFile : errorFiles)
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("Handling temporary item stored in " + temporaryErrorFile.getAbsolutePath());
                }

                Document document = null;
                FileInputStream stream = null;
                try
                {
                    stream = new FileInputStream(temporaryErrorFile);
                    document = new SAXBuilder().build(stream);
                }
                catch (Exception e)
                {
                    mLogger.error("Could not read from file '" + temporaryErrorFile.getAbsolutePath() + "'. File will be retried later", e);
                }
                finally
                {
                    // Closing in finally releases the file handle on both success and parse
                    // failure.
                    IOUtils.closeQuietly(stream);
                }

                processEntry(document);
            }

            mLogger.info("" + errorFiles.length + " temporary errors was processed");

        }
    }
}
