package com.lanreto.birdiesync.synchronizer;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per raw contact id, so that two writers (the synchronizer and the edit screen) do not
 * change the same contact at once. New contacts (null id) share one lock.
 */
public abstract class ContactLocks {
    private static final HashMap<Long, ReentrantLock> locks = new HashMap<Long, ReentrantLock>();

    private static synchronized ReentrantLock lockOf(Long id) {
        ReentrantLock lock = locks.get(id);
        if (lock == null) {
            lock = new ReentrantLock();
            locks.put(id, lock);
        }
        return lock;
    }

    static void lock(Long id) {
        lockOf(id).lock();
    }

    static void unlock(Long id) {
        lockOf(id).unlock();
    }
}
