package com.drasatia.common.util.thread;

/**
 * Exception meant to be thrown when a thread wants to stop it's execution. This
 * exception is thrown by a thread from it's own run method. This
 * RuntimeException is rethrown by SafeRunnable.run() instead of being
 * swallowed, hence it will actually cause the thread to stop.
 */
public class StopException extends RuntimeException {

    /**
     * Being unchecked, it can cross Runnable.run and PrivilegedAction.run, which cannot declare
     * checked exceptions. doPrivileged passes it on unwrapped.
     */
    private static final long serialVersionUID = 845044380537221961L;

    /**
     * Version flag.
     */
    public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";

    /**
     * Constructs a new StopException with the given error message.
     * 
     * @param pStoppedBecause
     *            a descriptive message of why the thread wants to stop it's own
     *            execution.
     */
    public StopException(final String pStoppedBecause) {
        super(pStoppedBecause);
    }

    /**
     * Constructs a new StopException with the given error message and root
     * cause.
     * 
     * @param pStoppedBecause
     *            descriptive text describing the reason for the premature
     *            termination.
     * @param pRootCause
     *            the original exception being the cause of the termination.
     */
    public StopException(final String pStoppedBecause, final Exception pRootCause) {
        // The cause must be an Exception; an Error cannot be passed as root cause here.
        super(pStoppedBecause, pRootCause);
    }
}
