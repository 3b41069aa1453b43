/* Stand-in for the native persistence engine: one native transaction, kept in memory. */
package com.melmera.container.internal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NativeTransaction {
    private static int m_count = 0;

    private final int m_id;
    /** ConnectionInfo's flags: write timing 1, 2 or 4, lock on read 8 or no lock 16 */
    final int m_modes;
    /** what it wrote (write at commit), key to state, or NativePObjectFactory.REMOVED for a remove */
    final Map<Object, Object> m_pending = new LinkedHashMap<>();
    /** what it wrote at once, key to the state before its first change, for a rollback */
    final Map<Object, Object> m_undo = new HashMap<>();
    String m_context = "";

    NativeTransaction(int modes) {
        synchronized (NativeTransaction.class) {
            m_id = ++m_count;
        }
        m_modes = modes;
    }

    int writeTiming() {
        return m_modes & 7;
    }

    boolean locksOnRead() {
        return (m_modes & 8) != 0;
    }

    public String toString() {
        return "NativeTransaction#" + m_id + "[modes=" + m_modes + "]";
    }
}
