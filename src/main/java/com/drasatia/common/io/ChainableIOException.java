package com.drasatia.common.io;

import java.io.IOException;

/**
 * I/O exception that supports error chaining.
 */
public class ChainableIOException extends IOException {

    /**
     * Constructs a new I/O exception with the specified cause.
     *
     * @param ex
     *        The nested exception.
     */
    public ChainableIOException(Throwable ex) {
        // The message is taken from the cause, so ex must not be null.
        this(ex.getMessage(), ex);
    }

    /**
     * Constructs a new I/O exception with the specified detail message and cause.
     *
     * @param pMessage
     *        The mandatory detail message.
     * @param ex
     *        The nested exception.
     */
    public ChainableIOException(String pMessage, Throwable ex) {
        super(pMessage);
        // initCause may be called only once, so the cause is fixed here for good.
        initCause(ex);
    }

}
