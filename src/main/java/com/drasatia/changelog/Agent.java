package com.drasatia.changelog;

import java.io.InputStream;

/**
 * The {@link com.drasatia.changelog.Agent} implementation does the real work.
 */
public interface Agent
{
    /**
     * Implementations get one change-log entry per call. The daemon checks isServiceRunning once
     * before it starts, and AbstractAgent checks it again on every call. TemporaryException marks
     * an entry for a later retry; PermanentException does not.
     */
    public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";

    /**
     * Will be called by the daemon to process an entry. <br>
     * <br>
     * If the agent is unable to process the entry, but the entry may be
     * reprocessed at a later stage, use <code>TemporaryException</code>.
     * 
     * @param pInputStream
     *            the input stream.
     * @throws PermanentException
     * @throws TemporaryException
     * @throws IllegalStateException
     */
    public void handleEntry(InputStream pInputStream) throws PermanentException, TemporaryException, IllegalStateException;

    /**
     * Will be called by the daemon to process a deleted entry. <br>
     * <br>
     * If the agent is unable to process the entry, but the entry may be reprocessed at a later stage, use <code>TemporaryException</code>.
     * 
     * @param pInputStream
     *            the input stream.
     * @throws PermanentException
     * @throws TemporaryException
     * @throws IllegalStateException
     */
    public void handleDeletedEntry(InputStream pInputStream) throws PermanentException, TemporaryException, IllegalStateException;

    /**
     * Determine if this service is running or not.
     * 
     * @return true if this is running, false otherwise.
     */
    public abstract boolean isServiceRunning();
}
