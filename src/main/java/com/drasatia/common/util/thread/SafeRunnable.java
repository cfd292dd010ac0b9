package com.drasatia.common.util.thread;

import org.apache.log4j.Logger;

/**
 * run never lets a failure escape except a StopException. Other failures are logged so the caller
 * keeps running.
 */
public abstract class SafeRunnable implements Runnable {
    public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";
    protected final Logger mLogger = Logger.getLogger(getClass());

    protected SafeRunnable() {
    }

    public final void run() {

        try {
            safeRun();
        } catch (StopException pCaught) {
            /*
             * First catch the StopException, it is not an error but a signal
             * from the class implementing the safeRun() method that it wants to
             * stop.
             */
            mLogger.info("The method 'safeRun()' in '" + getClass().getName()
                    + "' signaled that it wants to stop running", pCaught);

            // Rethrown rather than swallowed, so the thread really stops.
            throw pCaught;
        } catch (Throwable pCaught) {

            // Every other Throwable is caught here, Errors included.
            mLogger.error("The method 'safeRun()' in '" + getClass().getName()
                    + "' did throw an exception, will continue to run",
                    pCaught);
        }
    }

    protected abstract void safeRun() throws StopException;

}
