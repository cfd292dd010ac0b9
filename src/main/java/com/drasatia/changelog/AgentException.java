/*
 * Package-private base for agent failures; each constructor passes its arguments to Exception,
 * then Validate rejects a null message or cause with IllegalArgumentException.
 */
package com.drasatia.changelog;

import org.apache.commons.lang.Validate;

class AgentException extends Exception
{
    public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";

    private static final long serialVersionUID = 1686199708359276786L;

    protected AgentException(String pMessage)
    {
        super(pMessage);
        // The check comes after super because the super call must be the first statement.
        Validate.notNull(pMessage, "message can not be 'null'");
    }

    protected AgentException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
        Validate.notNull(pMessage, "message can not be 'null'");
        Validate.notNull(pCause, "cause can not be 'null'");
    }
}
