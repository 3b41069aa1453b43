/*
 * Stand-in for the native persistence engine: the object store, in memory, with the locks that
 * live transactions hold. Changes follow the attached transaction's write timing.
 */
package com.melmera.container.internal;

import com.melmera.container.ContainerException;

import java.util.HashMap;
import java.util.Map;

public class NativePObjectFactory {
    static final Object REMOVED = new Object();
    private static NativePObjectFactory m_instance = null;

    private final Map<Object, Object> m_store = new HashMap<>();
    private final Map<Object, NativeTransaction> m_locks = new HashMap<>();

    public static synchronized NativePObjectFactory getInstance() {
        if (m_instance == null) {
            m_instance = new NativePObjectFactory();
        }
        return m_instance;
    }

    public void remove(NativePObject obj) throws ContainerException {
        change(obj.getPrimaryKey(), REMOVED);
    }

    synchronized Object read(Object key) throws ContainerException {
        NativeTransaction tx = attached();
        Object state = ((tx != null) && tx.m_pending.containsKey(key)) ? tx.m_pending.get(key) : stored(key);
        if (state == REMOVED) {
            throw new ContainerException("No stored state for object " + key);
        }
        if ((tx != null) && tx.locksOnRead()) {
            lock(key);
        }
        return state;
    }

    /** Stores or removes (state REMOVED): at once without a transaction, else by its write timing. */
    synchronized void change(Object key, Object state) throws ContainerException {
        NativeTransaction tx = attached();
        int timing = (tx == null) ? 1 : tx.writeTiming();
        if (timing == 2) {
            tx.m_pending.put(key, state);
        } else if (timing == 1) {
            checkLock(key, tx);
            if ((tx != null) && !tx.m_undo.containsKey(key)) {
                tx.m_undo.put(key, stored(key));
            }
            apply(key, state);
        }
        // write timing 4 never writes: the change is dropped
    }

    synchronized void lock(Object key) throws ContainerException {
        NativeTransaction tx = attached();
        if (tx == null) {
            throw new ContainerException("Locking object " + key + " needs a transaction");
        }
        checkLock(key, tx);
        m_locks.put(key, tx);
    }

    synchronized boolean isLocked(Object key) {
        return m_locks.containsKey(key);
    }

    /** Commits (applies what is pending) or rolls back (undoes what was written at once). */
    synchronized void end(NativeTransaction tx, boolean commit) throws ContainerException {
        if (commit) {
            for (Object key : tx.m_pending.keySet()) {
                checkLock(key, tx);
            }
            tx.m_pending.forEach(this::apply);
        } else {
            tx.m_undo.forEach(this::apply);
        }
        m_locks.values().removeIf(owner -> owner == tx);
    }

    private Object stored(Object key) {
        return m_store.containsKey(key) ? m_store.get(key) : REMOVED;
    }

    private void apply(Object key, Object state) {
        if (state == REMOVED) {
            m_store.remove(key);
        } else {
            m_store.put(key, state);
        }
    }

    private void checkLock(Object key, NativeTransaction tx) throws ContainerException {
        NativeTransaction owner = m_locks.get(key);
        if ((owner != null) && (owner != tx)) {
            throw new ContainerException("Object " + key + " is locked by another transaction");
        }
    }

    private static NativeTransaction attached() {
        return NativeTransactionMgr.getInstance().getNativeTransaction();
    }
}
