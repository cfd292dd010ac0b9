/*
 * Checked exception an agent throws when an entry will fail again on retry; both constructors
 * defer to AgentException, so the message and cause must not be null.
 */
package com.drasatia.changelog;

/**
 * Permanent exception that will not be retried
 */
public class PermanentException extends AgentException
{
    public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";

    private static final long serialVersionUID = 713917477638308335L;

    public PermanentException(String pMessage)
    {
        super(pMessage);
    }

    public PermanentException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }

}
