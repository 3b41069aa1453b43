package com.melmera.ddc.ra;

import java.util.Hashtable;
import java.util.Map;

/**

 Connection handles of the running transactions, keyed by their context.
 The table is synchronized, so it is safe across threads.
 *
 */
public final class ConnectionCache {
    /* ---- Constants and Static Fields  ---- */
    private static final Map m_cache = new Hashtable();

    /* ---- Public Methods  ---- */
    public static Connection get(ContextKey key) {
        return (Connection) m_cache.get(key);
    }

    public static void put(ContextKey key, Connection conn) {
        m_cache.put(key, conn);
    }

    public static Connection remove(ContextKey key) {
        return (Connection) m_cache.remove(key);
    }

    private ConnectionCache() {
    }
}  // ConnectionCache
