package neo.util;

import java.util.Map;

/**
 * A Runnable that dumps the vm thread stack.
 */
public class ThreaddumpRunnable implements Runnable {

    /**
     * Setting 1 minute as the minimum delay between two consecutive thread  dumps.
     */
    private long mMinimumDelay = 1000 * 60;

    /**
     * The mamximum number of thread dumps allowed.
     */
    private int mDumpsAllowed = 5;

    /**
     * The last time the vm dumped stack.
     */
    private long mLastDump = 0;

    /**
     * Sets the maximum number of dumps to create.  Any number lower than 1 will cause this runnable to be disabled.
     */
    public void setDumpsAllowed(int pNewAllowance) {
        mDumpsAllowed = (pNewAllowance < 0) ? 0 : pNewAllowance;
    }

    /**
     * Gets the current setting for number of dumps left.
     */
    public int getDumpsAllowed() {
        return mDumpsAllowed;
    }

    /**
     * Runs only if the number of allowed dumps is greater than 0 and the last dump have not happened to recently.  If it doesnt match these prerequisites - the dump will not happen.
     */
    public void run() {
        if (System.currentTimeMillis() < mLastDump + mMinimumDelay) {
            return;
        }
        if (mDumpsAllowed <= 0) {
            return;
        }
        mDumpsAllowed--;
        mLastDump = System.currentTimeMillis();
        dumpAllThreadsToStandardError();
    }

    public void dumpAllThreadsToStandardError() {
        System.err.println("Full thread dump, ");
        //now list all threads in the JVM
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        for (Thread t : stacks.keySet()) {
            System.err.println(t.getName() + ": " + stacks.get(t).length);
            for (StackTraceElement element : stacks.get(t)) {
                System.err.println("\tat " + element);
            }

        }
    }

    public String toString() {
        return "Dumps a full thread dump to the log";
    }
}
