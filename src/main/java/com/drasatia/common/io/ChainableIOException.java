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
     * @param afMessage
     *        The mandatory detail message.
     * @param ex
     *        The nested exception.
     */
    public ChainableIOException(String afMessage, Throwable ex) {
        super(afMessage);
        // initCause may be called only once, so the cause is fixed here for good.
        initCause(ex);
    }

}
