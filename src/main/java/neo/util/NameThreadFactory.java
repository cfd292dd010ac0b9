package neo.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates non-daemon threads named from the owning class, a name and a counter.
 */
public class NameThreadFactory implements ThreadFactory {

    private final String mPrefix;
    private final AtomicInteger mCounter = new AtomicInteger();

    public NameThreadFactory(Class pOwner, String pName) {
        mPrefix = pOwner.getSimpleName() + "-" + pName + "-";
    }

    @Override
    public Thread newThread(Runnable pRunnable) {
        final Thread thread = new Thread(pRunnable, mPrefix + mCounter.incrementAndGet());
        thread.setDaemon(false);
        return thread;
    }
}
