/*
 * Checks ConnectionInfo's mode flags and its static default modes, and that a cleanup ContextKey,
 * given an XID later, finds the connection cached under a key made from that XID.
 */
package com.melmera.ddc.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;

public class ConnectionRulesTest {
    /**
     * The defaults are static and shared with every other test, so after each test they are set
     * back to write at commit with no lock on read, 2 | 16.
     */
    @After
    public void restoreDefaults() {
        ConnectionInfo.setDefaultTransactionModes(2, false);
    }

    @Test
    public void transactionModes() {
        // Flags add up: 2 | 16 is 18, write at commit without a lock on read; (1, true) gives 1 |
        // 8, that is 9, write at once with a lock on read.
        assertEquals(2 | 16, ConnectionInfo.getDefaultTransactionModes());
        assertEquals(1 | 8, new ConnectionInfo(1, true).getModes());
        // Leaving out the lock flag means no lock on read.
        assertEquals(new ConnectionInfo(4), new ConnectionInfo(4, false));
        // 3 sets two write timings at once and is refused, as is write timing 4 with a lock on
        // read.
        assertThrows(IllegalStateException.class, () -> new ConnectionInfo(3));
        assertThrows(IllegalStateException.class, () -> new ConnectionInfo(4, true));

        // A refused default leaves the old one in place.
        assertThrows(IllegalStateException.class, () -> ConnectionInfo.setDefaultTransactionModes(0, true));
        assertEquals(2 | 16, ConnectionInfo.getDefaultTransactionModes());
        ConnectionInfo.setDefaultTransactionModes(4, false);
        // The boolean-only constructor takes the default write timing, now 4, so asking for a lock
        // is refused and no lock gives 4 | 16, that is 20.
        assertThrows(IllegalStateException.class, () -> new ConnectionInfo(true));
        assertEquals(4 | 16, new ConnectionInfo(false).getModes());
    }

    @Test
    public void cleanupKeyFindsTheCachedConnection() {
        Object xid = Long.valueOf(-42);
        ContextKey cleanup = new ContextKey(0);
        cleanup.setContextObject(xid);
        // A key made with 0 and given the XID later equals a key made from that XID, but not one
        // from another XID, nor the bare XID object.
        assertEquals(new ContextKey(xid), cleanup);
        assertNotEquals(new ContextKey(Long.valueOf(-43)), cleanup);
        assertNotEquals(cleanup, xid);

        Connection conn = new ConnectionImpl(null);
        ConnectionCache.put(new ContextKey(xid), conn);
        // Because the keys are equal, the cleanup key removes the connection put under the XID
        // key.
        assertSame(conn, ConnectionCache.remove(cleanup));
        cleanup.setContextObject(null);
        // Clearing the context object makes it equal a fresh ContextKey(0) again.
        assertEquals(new ContextKey(0), cleanup);
        assertNotEquals(new ContextKey(xid), cleanup);
    }
}
