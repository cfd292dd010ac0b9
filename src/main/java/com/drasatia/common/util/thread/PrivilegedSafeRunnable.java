/*
 * Runs runPrivileged inside AccessController.doPrivileged, under SafeRunnable's error handling. A
 * StopException passes through doPrivileged unchanged, so run still rethrows it.
 */
package com.drasatia.common.util.thread;

import java.security.AccessController;
import java.security.PrivilegedAction;

public abstract class PrivilegedSafeRunnable extends SafeRunnable {
	@Override
	protected final void safeRun() throws StopException {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				runPrivileged();
				return null;
			}
		});
	}

	protected abstract void runPrivileged() throws StopException;
}
