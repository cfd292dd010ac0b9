package com.drasatia.changelog;

/**
 * Temporary exception: the entry is saved and handed to the agent again later.
 */
public class TemporaryException extends AgentException
{
    public TemporaryException(String pMessage)
    {
        super(pMessage);
    }

    public TemporaryException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
