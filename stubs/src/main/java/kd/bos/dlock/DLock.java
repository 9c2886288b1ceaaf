package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform (kd.bos): named locks in the process. A key is held by at most one
 * DLock: another DLock on that key fails tryLock until it is released, on any thread.
 */
public class DLock implements AutoCloseable {

    /** Held keys and their holders; also the monitor waiters wait on. */
    private static final Map<String, DLock> HOLDERS = new HashMap<>();

    private final String key;

    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /**
     * The description of the key's holder, or null when the key is free.
     */
    public static String getLockInfo(String key) {
        synchronized (HOLDERS) {
            DLock holder = HOLDERS.get(key);
            return holder == null ? null : holder.description;
        }
    }

    /**
     * Takes the lock, waiting at most waitMillis; false on timeout.
     */
    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        synchronized (HOLDERS) {
            while (HOLDERS.containsKey(key) && HOLDERS.get(key) != this) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            HOLDERS.put(key, this);
            return true;
        }
    }

    public void unlock() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(key) == this) {
                HOLDERS.remove(key);
                HOLDERS.notifyAll();
            }
        }
    }

    /**
     * Releases the lock if this DLock holds it.
     */
    @Override
    public void close() {
        unlock();
    }
}
