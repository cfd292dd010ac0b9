package neo.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A lock per key: aquire blocks while another thread holds the same key.
 */
public class Mutex {

    private final Map<Object, Thread> mOwners = new HashMap<Object, Thread>();

    public synchronized void aquire(Object pKey) throws InterruptedException {
        while (mOwners.containsKey(pKey) && mOwners.get(pKey) != Thread.currentThread()) {
            wait();
        }
        mOwners.put(pKey, Thread.currentThread());
    }

    /**
     * Frees the key when the calling thread holds it.
     */
    public synchronized void release(Object pKey) {
        if (mOwners.get(pKey) == Thread.currentThread()) {
            mOwners.remove(pKey);
            notifyAll();
        }
    }
}
