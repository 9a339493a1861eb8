// Stand-in of the host platform's distributed lock: locks held in this process, by key.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        locked = HELD.add(key);
        return locked;
    }

    /**
     * Ignores the wait.
     */
    public boolean tryLock(long waitMillis) {
        return tryLock();
    }

    /**
     * Throws when held; the platform's lock waits for the lock instead.
     */
    public void lock() {
        if (!tryLock()) {
            throw new IllegalStateException("lock held: " + key);
        }
    }

    public void unlock() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }

    public static boolean isHeld(String key) {
        return HELD.contains(key);
    }

    @Override
    public void close() {
        unlock();
    }
}
