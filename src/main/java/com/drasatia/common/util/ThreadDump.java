/*
 * Writes diagnostic text about JVM threads. doThreadDump reads ThreadInfo for all live threads
 * from the platform ThreadMXBean and prints each thread's header line and stack frames. When lock
 * monitoring is supported, it also prints the monitors held at each frame and the thread's locked
 * synchronizers. The OutputStream overload wraps the stream in a writer using the platform default
 * charset and delegates, and nothing reaches that writer until the final flush. printCallTrace is
 * separate: it prints the current thread's filtered frames as an indented staircase, outermost
 * caller first.
 */
package com.drasatia.common.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

public final class ThreadDump {
    private static final String INDENT = "    ";

    public static void main(String[] args) {
        doThreadDump(System.out);
    }


    /**
     * Each level adds two spaces, so level 3 gives six spaces; this differs from the four-space
     * INDENT used by the thread dump.
     */
    private static String indent(int pHowMuch) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < pHowMuch; i++) {
            result.append("  ");
        }

        return result.toString();
    }


    public static void printCallTrace(PrintStream pOutputStream, Object pExtraInfo) {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        List<String> lines = new ArrayList<String>();
        // getStackTrace lists the innermost frame first, so walking from the end puts the
        // outermost caller at the top; the java.lang.Thread frame for getStackTrace itself fails
        // the filter below.
        for (int i = traceElements.length - 1; i >= 0; i--) {
            // Keeps frames from classes starting with "neo" or "com.drasatia", plus ThreadDump
            // itself, so printCallTrace is the last line. Class names containing "Filter" or
            // "filter" are dropped.
            if (traceElements[i].getClassName().startsWith("neo")
                || traceElements[i].getClassName().startsWith("com.drasatia")
                || traceElements[i].getClassName().equals(ThreadDump.class.getName())) {
                if (!traceElements[i].getClassName().contains("Filter")
                    && !traceElements[i].getClassName().contains("filter")) {
                    lines.add(traceElements[i].getClassName() + ":" + traceElements[i].getLineNumber() + ":"
                              + traceElements[i].getMethodName() + "() ");
                }
            }
        }

        StringBuilder result = new StringBuilder();
        // Line i is indented i levels, so the first kept frame is flush left and the third gets
        // four spaces.
        for (int i = 0; i < lines.size(); i++) {
            result.append(indent(i) + lines.get(i) + "\n");
        }

        if (pExtraInfo != null) {
            // No newline is added after extraInfo; the println below supplies the only one.
            result.append("extraInfo=" + pExtraInfo.toString());
        }
        
        pOutputStream.println(result.toString());
    }


    public static void doThreadDump(OutputStream pOutputStream) {
        doThreadDump(new OutputStreamWriter(pOutputStream));
    }


    public static void doThreadDump(Writer pWriter) {
        PrintWriter writer = new PrintWriter(pWriter);

        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        // dumpAllThreads with both flags true throws UnsupportedOperationException unless both
        // monitor and synchronizer usage are supported, so both are checked first.
        if (threadMXBean.isObjectMonitorUsageSupported() && threadMXBean.isSynchronizerUsageSupported()) {
            writer.println("Full Java thread dump with locks info");

            for (ThreadInfo threadInfo : threadMXBean.dumpAllThreads(true, true)) {
                printThreadInfo(threadInfo, writer);
                // Locked synchronizers are only filled in because this branch requested them; the
                // else branch never prints them.
                printLockInfo(threadInfo.getLockedSynchronizers(), writer);
            }

            writer.println();
        } else {
            writer.println("Full Java thread dump");
            
            // Integer.MAX_VALUE requests the full stack depth of every thread.
            // A thread that ended after its id was fetched has no info.
            for (ThreadInfo threadInfo : threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), Integer.MAX_VALUE)) {
                if (threadInfo != null) {
                    printThreadInfo(threadInfo, writer);
                }
            }
        }

        // The PrintWriter does not flush by itself, so without this call the dump could stay
        // buffered and never reach the writer.
        writer.flush();
    }


    private static void printThreadInfo(ThreadInfo pThreadInfo, PrintWriter pWriter) {
        printThread(pThreadInfo, pWriter);

        StackTraceElement[] traceElements = pThreadInfo.getStackTrace();
        MonitorInfo[] monitors = pThreadInfo.getLockedMonitors();

        // A monitor is printed under the frame whose index equals its locked stack depth. In the
        // fallback branch no monitors were requested, so the array is empty and only frames
        // appear.
        for (int i = 0; i < traceElements.length; i++) {
            StackTraceElement ste = traceElements[i];
            pWriter.println(INDENT + "at " + ste.toString());

            for (MonitorInfo mi : monitors) {
                if (mi.getLockedStackDepth() == i) {
                    pWriter.println(INDENT + "  - locked " + mi);
                }
            }
        }

        pWriter.println();
    }


    private static void printThread(ThreadInfo pThreadInfo, PrintWriter pWriter) {
        StringBuilder sb = new StringBuilder("\"" + pThreadInfo.getThreadName() + "\"" + " Id="
                                             + pThreadInfo.getThreadId() + " in " + pThreadInfo.getThreadState());

        // The lock name is non-null when the thread is blocked on a monitor or waiting on an
        // object.
        if (pThreadInfo.getLockName() != null) {
            sb.append(" on lock=" + pThreadInfo.getLockName());
        }

        if (pThreadInfo.isSuspended()) {
            sb.append(" (suspended)");
        }

        if (pThreadInfo.isInNative()) {
            sb.append(" (running in native)");
        }

        pWriter.println(sb.toString());

        // The owner line appears only when another thread holds the lock being waited for.
        if (pThreadInfo.getLockOwnerName() != null) {
            pWriter.println(INDENT + " owned by " + pThreadInfo.getLockOwnerName() + " Id="
                            + pThreadInfo.getLockOwnerId());
        }
    }


    private static void printLockInfo(LockInfo[] pLocks, PrintWriter pWriter) {
        // The count header is printed even when it is zero.
        pWriter.println(INDENT + "Locked synchronizers: count = " + pLocks.length);

        for (LockInfo li : pLocks) {
            pWriter.println(INDENT + "  - " + li);
        }

        pWriter.println();
    }
}
