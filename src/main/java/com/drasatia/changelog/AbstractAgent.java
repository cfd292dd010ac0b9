/*
 * Base for agents that only do their work while the service runs: both final handlers call
 * assertServiceRunning, then pass the stream to consumeEntry or consumeDeletedEntry. Subclasses
 * must implement consumeEntry, and deleted entries are dropped unless consumeDeletedEntry is
 * overridden.
 */
package com.drasatia.changelog;

import java.io.InputStream;

import neo.nursery.AbstractNurseryService;

public abstract class AbstractAgent extends AbstractNurseryService implements Agent
{
    public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";

    protected AbstractAgent()
    {
    }

    @Override
    public final void handleEntry(InputStream pInputStream) throws PermanentException, TemporaryException, IllegalStateException
    {
        assertServiceRunning();
        consumeEntry(pInputStream);
    }

    @Override
    public final void handleDeletedEntry(InputStream pInputStream) throws PermanentException, TemporaryException, IllegalStateException
    {
        assertServiceRunning();
        consumeDeletedEntry(pInputStream);
    }

    protected abstract void consumeEntry(InputStream pInputStream) throws PermanentException, TemporaryException;

    /**
     * The default returns normally, so a deleted entry counts as handled without any work.
     */
    protected void consumeDeletedEntry(InputStream pInputStream) throws PermanentException, TemporaryException
    {
        // Does nothing
    }
}
