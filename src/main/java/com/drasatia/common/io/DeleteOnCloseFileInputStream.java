/*
 * A FileInputStream that deletes its file when closed, logging opening and deletion at debug level
 * and a failed deletion as a warning.
 */
package com.drasatia.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class DeleteOnCloseFileInputStream extends FileInputStream {

    protected final Logger mLogger = Logger.getLogger(getClass());

    private File mFile;

    /**
     * Creates a new instance.
     * 
     * @param pFile file to delete when stream is closed
     * @throws FileNotFoundException if the file cannot be opened
     */
    public DeleteOnCloseFileInputStream(File pFile) throws FileNotFoundException {
        super(pFile);

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Creating file " + pFile);
        }

        mFile = pFile;
    }

    @Override
    public void close() throws IOException {
        // The stream is closed first so the file handle is released before deletion, and the
        // finally block deletes even when closing throws.
        try {
            super.close();
        } finally {
            if (mFile != null) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Deleting file " + mFile);
                }

                if (!mFile.delete()) {
                    mLogger.warn(mFile + " could not be deleted");
                }
                // Clearing the field makes a second close skip deletion and its logging.
                mFile = null;
            }
        }

    }

}
