/*
 * Stand-in for the native persistence engine: the transaction manager. Each thread has an
 * attached context, a NativeTransaction or none (the non-transacted context).
 */
package com.melmera.container.internal;

import com.melmera.container.ContainerException;

public class NativeTransactionMgr {
    private static NativeTransactionMgr m_instance = null;

    private final ThreadLocal<NativeTransaction> m_attached = new ThreadLocal<>();
    private final ThreadLocal<String> m_threadContext = ThreadLocal.withInitial(() -> "");

    public static synchronized NativeTransactionMgr getInstance() {
        if (m_instance == null) {
            m_instance = new NativeTransactionMgr();
        }
        return m_instance;
    }

    public void attachNativeTransaction(Object tx, int flags) throws ContainerException {
        if ((tx != null) && !(tx instanceof NativeTransaction)) {
            throw new ContainerException("Not a native transaction: " + tx);
        }
        m_attached.set((NativeTransaction) tx);
    }

    /** Write at commit, no lock on read. */
    public void begin() throws ContainerException {
        beginWithMode(2 | 16);
    }

    public void beginWithMode(int modes) throws ContainerException {
        if (m_attached.get() != null) {
            throw new ContainerException("A transaction is already attached to this thread");
        }
        m_attached.set(new NativeTransaction(modes));
    }

    public NativeTransaction getNativeTransaction() {
        return m_attached.get();
    }

    /** A failed commit leaves the transaction attached, so that a rollback can follow. */
    public void commit() throws ContainerException {
        NativePObjectFactory.getInstance().end(attached(), true);
        m_attached.remove();
    }

    public void rollback() throws ContainerException {
        NativePObjectFactory.getInstance().end(attached(), false);
        m_attached.remove();
    }

    public String getContextString() throws ContainerException {
        NativeTransaction tx = m_attached.get();
        return (tx != null) ? tx.m_context : m_threadContext.get();
    }

    public void setContextString(String context) throws ContainerException {
        NativeTransaction tx = m_attached.get();
        if (tx != null) {
            tx.m_context = context;
        } else {
            m_threadContext.set(context);
        }
    }

    private NativeTransaction attached() throws ContainerException {
        NativeTransaction tx = m_attached.get();
        if (tx == null) {
            throw new ContainerException("No transaction attached to this thread");
        }
        return tx;
    }
}
