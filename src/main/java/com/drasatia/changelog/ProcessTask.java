/*
 * Turns each change-log entry document into bytes, hands them to the daemon's agent, and files
 * failures by kind, timing every attempt. A subclass implements process(), which runs inside
 * SafeRunnable's safeRun and calls processEntry for each document it obtains. The Daemon supplies
 * the agent, both error folders, the pretty-print setting and the hit collector. Saved file names
 * are derived from the entry itself, so a retry of the same entry overwrites its earlier temporary
 * copy, and a later success or permanent failure deletes it.
 */
package com.drasatia.changelog;

import com.drasatia.common.util.thread.SafeRunnable;
import com.drasatia.common.util.thread.StopException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Hands entries to the daemon's agent. An entry the agent fails with a TemporaryException is saved
 * in the temporary errors folder for a later retry; one it fails with a PermanentException is
 * saved in the permanent errors folder.
 */
abstract class ProcessTask extends SafeRunnable
{
    /**
     * Used to find the Atom id child of a non-deleted entry; an id element in any other namespace
     * is not found, and the id is then null.
     */
    final Namespace mAtomNamespace = Namespace.getNamespace("http://www.w3.org/2005/Atom");

    private final Daemon mDaemon;

    ProcessTask(Daemon pDaemon)
    {
        mDaemon = pDaemon;
    }

    Daemon getDaemon()
    {
        return mDaemon;
    }

    @Override
    protected final void safeRun() throws StopException
    {
        process();
    }

    protected abstract void process() throws StopException;

    /**
     * A null document, e.g. a file that could not be read, is left for a later retry.
     */
    void processEntry(Document pDocument)
    {
        if (pDocument == null)
        {
            return;
        }

        Element root = pDocument.getRootElement();
        // The same bytes go to the agent and to any saved error file, so a saved copy is exactly
        // what the agent was given.
        byte[] entry = new XMLOutputter(getDaemon().getPrettyPrint() ? Format.getPrettyFormat() : Format.getRawFormat()).outputString(pDocument).getBytes(StandardCharsets.UTF_8);
        boolean deleted = "deleted-entry".equals(root.getName());
        // A deleted-entry carries its id in the ref attribute, any other root in its Atom id
        // child; either may be absent, giving null.
        String id = deleted ? root.getAttributeValue("ref") : root.getChildText("id", mAtomNamespace);
        // Example: root "entry" with id "urn:example:3" gives "entry-urn_example_3.xml", since
        // every character outside letters, digits, dot, underscore and hyphen becomes "_". Without
        // an id the MD5 hex of the bytes is used, so identical content always maps to the same
        // name.
        String fileName = root.getName() + "-" + (id == null ? DigestUtils.md5Hex(entry) : id.replaceAll("[^A-Za-z0-9._-]", "_")) + ".xml";
        File temporaryFile = new File(getDaemon().getTemporaryErrorsFolder(), fileName);

        // Start of the timing that the finally block reports to the hit collector.
        long start = System.currentTimeMillis();
        boolean success = false;
        try
        {
            if (deleted)
            {
                getDaemon().getAgent().handleDeletedEntry(new ByteArrayInputStream(entry));
            }
            else
            {
                getDaemon().getAgent().handleEntry(new ByteArrayInputStream(entry));
            }
            // Set only after the agent returned normally. Any other runtime exception is not
            // caught here, so it leaves this method with success still false.
            success = true;
            // Removes a copy saved by an earlier temporary failure of this same entry now that it
            // has gone through.
            FileUtils.deleteQuietly(temporaryFile);
        }
        catch (TemporaryException e)
        {
            mLogger.warn("The agent failed temporarily on '" + id + "'; it is saved in " + temporaryFile + " to be retried", e);
            // Overwrites any copy saved by a previous failure of the same entry.
            write(temporaryFile, entry);
        }
        catch (PermanentException e)
        {
            File permanentFile = new File(getDaemon().getPermanentErrorsFolder(), fileName);
            mLogger.error("The agent failed permanently on '" + id + "'; it is saved in " + permanentFile, e);
            write(permanentFile, entry);
            // A permanently failed entry is not retried, so its temporary copy is removed and the
            // retry pass does not pick it up again.
            FileUtils.deleteQuietly(temporaryFile);
        }
        finally
        {
            // Runs even when an exception escapes, so every attempt is counted with its duration
            // in milliseconds and its outcome.
            getDaemon().getEntriesHitCollector().hit(System.currentTimeMillis() - start, success);
        }
    }

    /**
     * A write failure is only logged, so processing continues and the entry is then kept in
     * neither folder.
     */
    private void write(File pFile, byte[] pEntry)
    {
        try
        {
            FileUtils.writeByteArrayToFile(pFile, pEntry);
        }
        catch (IOException e)
        {
            mLogger.error("Could not write the entry to " + pFile, e);
        }
    }
}
