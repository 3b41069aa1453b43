/* Stand-in for the native persistence engine: an object of the engine, made from its primary key. */
package com.melmera.container.internal;

import com.melmera.container.ContainerException;

public class NativePObject {
    private final Object m_primaryKey;
    private Object m_state;
    private int m_clearingPolicy;

    public NativePObject(Object primaryKey) {
        m_primaryKey = primaryKey;
    }

    public Object getPrimaryKey() {
        return m_primaryKey;
    }

    public Object getState() {
        return m_state;
    }

    public void setState(Object state) {
        m_state = state;
    }

    public void read() throws ContainerException {
        m_state = NativePObjectFactory.getInstance().read(m_primaryKey);
    }

    public void write() throws ContainerException {
        NativePObjectFactory.getInstance().change(m_primaryKey, m_state);
    }

    public void lock() throws ContainerException {
        NativePObjectFactory.getInstance().lock(m_primaryKey);
    }

    public boolean isLocked() {
        return NativePObjectFactory.getInstance().isLocked(m_primaryKey);
    }

    public void setClearingPolicy(int policy) {
        m_clearingPolicy = policy;
    }

    public int getClearingPolicy() {
        return m_clearingPolicy;
    }
}
