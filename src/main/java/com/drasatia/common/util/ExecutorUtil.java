/*
 * Stops an executor in two phases and logs each outcome under the given class name. An orderly
 * shutdown and wait come first, then a forced shutdown and a second wait, so a call can block for
 * up to twice pTimeout seconds, e.g. 20 seconds when pTimeout is 10.
 */
package com.drasatia.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ExecutorUtil {

	public static void shutdown(ExecutorService pExecutorService,
			int pTimeout,
			Logger pLogger,
			@SuppressWarnings("rawtypes")
			Class pClass) {
		pExecutorService.shutdown();
		try {
			if (pExecutorService.awaitTermination(pTimeout, TimeUnit.SECONDS)) {
				pLogger.info("The '" + pClass.getName()
						+ "' service finished handling events within '" + pTimeout + "' "
						+ TimeUnit.SECONDS + ", terminated normally");
			} else {
				pLogger.warn("Waited '" + pTimeout + "' " + TimeUnit.SECONDS
						+ " to let the '" + pClass.getName()
						+ "' service finish handling events, will terminate the remaining events");

				// Attempts to stop running tasks and halts queued ones before the second wait.
				pExecutorService.shutdownNow();
				if (pExecutorService.awaitTermination(pTimeout, TimeUnit.SECONDS)) {
					pLogger.info("Waited '" + pTimeout + "' " + TimeUnit.SECONDS
							+ " to let the '" + pClass.getName()
							+ "' service terminate running event handling, it did");
				} else {
					pLogger.error("Waited '" + pTimeout + "' " + TimeUnit.SECONDS
							+ " to let the '" + pClass.getName()
							+ "' service terminate the currently running event handling, id did not");
				}
			}
		} catch (InterruptedException pCaught) {
			pLogger.error("The shutdown of the '" + pClass.getName()
					+ "' service was interrupted", pCaught);
			// The interrupt flag is restored after forcing the stop, so callers still see the
			// interruption.
			pExecutorService.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

}
