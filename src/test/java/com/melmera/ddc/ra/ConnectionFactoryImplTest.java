/*
 * Exercises the connector's connection factory against the in-memory WebLogic pool and native
 * engine: which connection getConnection hands out with no JTA transaction, inside one and for a
 * local entity transaction; how a pooled connection's native transaction ends with the JTA commit
 * or rollback; when getConnectionWithInfo may choose modes; and the contracts of the managed
 * connection factory and its handles. One factory, built once in deploy over a fresh
 * ConnectionPool, serves every test, so each test that begins a JTA or machine transaction also
 * ends it.
 */
package com.melmera.ddc.ra;

import static com.melmera.example.HostedExample.readOutside;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melmera.container.internal.NativePObject;
import com.melmera.container.internal.NativeTransactionMgr;
import com.melmera.ddc.transaction.EISTransactionActiveException;
import com.melmera.ddc.transaction.NativeTxException;
import com.melmera.ddc.transaction.NativeTxMachine;
import com.melmera.ddc.transaction.NoActiveTransactionException;
import com.melmera.example.Item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.connector.ConnectionPool;
import weblogic.transaction.Transaction;
import weblogic.transaction.TxHelper;

public class ConnectionFactoryImplTest {
    private static ConnectionFactory m_factory;
    private static final NativeTransactionMgr m_txMgr = NativeTransactionMgr.getInstance();

    @BeforeClass
    public static void deploy() throws ResourceException {
        AbsLocalTransactionImpl.initialize();
        // The factory passes connection requests to this pool, which reuses freed managed
        // connections and enlists each one taken inside a JTA transaction in that transaction.
        m_factory = (ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory(new ConnectionPool());
    }

    /** Records the events a managed connection sends. */
    static class Recorder implements ConnectionEventListener {
        final List<Integer> m_events = new ArrayList<>();
        final List<Object> m_handles = new ArrayList<>();

        public void connectionClosed(ConnectionEvent e) {
            m_events.add(e.getId());
            m_handles.add(e.getConnectionHandle());
        }
        public void localTransactionStarted(ConnectionEvent e) { m_events.add(e.getId()); }
        public void localTransactionCommitted(ConnectionEvent e) { m_events.add(e.getId()); }
        public void localTransactionRolledback(ConnectionEvent e) { m_events.add(e.getId()); }
        public void connectionErrorOccurred(ConnectionEvent e) { m_events.add(e.getId()); }
    }

    @Test
    public void sharedConnectionOutsideATransaction() throws Exception {
        NativeTxMachine machine = new NativeTxMachine();
        machine.begin();
        // No JTA transaction is running, so the open machine transaction does not make this
        // connection transactional: the factory returns the shared connection, the same instance
        // on each call.
        Connection conn = m_factory.getConnection();
        assertTrue(conn instanceof SharedConnectionImpl);
        assertSame(conn, m_factory.getConnection());
        // Taking the shared connection leaves no native transaction attached to this thread, even
        // with the machine's transaction open.
        assertNull(m_txMgr.getNativeTransaction());
        machine.rollback();
    }

    @Test
    public void transactionalConnectionFollowsTheJtaTransaction() throws Exception {
        Transaction tx = TxHelper.begin();
        ConnectionImpl conn = (ConnectionImpl) m_factory.getConnection();
        // Within one JTA transaction repeated requests return the same connection, which is also
        // cached under a key built from the transaction's XID, here a Long counter value.
        assertSame(conn, m_factory.getConnection());
        assertNotNull(m_txMgr.getNativeTransaction());
        assertSame(conn, ConnectionCache.get(new ContextKey(tx.getXID())));
        Item item = new Item("committed");
        item.setText("yes");
        // Default modes are write at commit with no lock on read (2 | 16), so this change waits in
        // the native transaction until the commit below.
        item.store();
        tx.commit();

        // The commit completes the enlisted local transaction and then runs the pool's release;
        // afterwards the native transaction, the cache entry and the handle's link to its managed
        // connection are all gone.
        assertNull(m_txMgr.getNativeTransaction());
        assertNull(ConnectionCache.get(new ContextKey(tx.getXID())));
        assertNull(conn.getManagedConnection());
        // Reloading shows that the committed text reached the store.
        item.load();
        assertEquals("yes", item.getText());
    }

    @Test
    public void pooledConnectionTakesTheRequestedModes() throws Exception {
        Transaction tx = TxHelper.begin();
        // This first transaction only leaves a managed connection behind: its commit runs the
        // pool's release, which moves the connection to the free set, so the request below is
        // matched against a pooled connection instead of a new one.
        m_factory.getConnection();
        tx.commit();

        tx = TxHelper.begin();
        // Asks for write timing 1 with no lock on read, 1 | 16 (ConnectionInfo(1, true) gives 1 |
        // 8); timing 1 changes the store at once and keeps the prior state for undo, unlike the
        // default write at commit.
        m_factory.getConnectionWithInfo(new ConnectionInfo(1, false));
        Item item = new Item("at-once");
        item.setText("written");
        item.store();
        // Visible before commit only because of write timing 1.
        assertEquals("written", readOutside("at-once"));
        tx.rollback();
        // The rollback restores the prior state, which was no entry at all, so the read fails.
        assertThrows(Exception.class, () -> readOutside("at-once"));
    }

    @Test
    public void connectionWithInfoIsRefusedOutsideOrAfterAConnection() throws Exception {
        // Modes can be chosen only inside a JTA transaction and only before that transaction has
        // taken a connection; each refusal has its own exception.
        assertThrows(NoActiveTransactionException.class, () -> m_factory.getConnectionWithInfo(new ConnectionInfo(1)));
        Transaction tx = TxHelper.begin();
        m_factory.getConnection();
        assertThrows(EISTransactionActiveException.class, () -> m_factory.getConnectionWithInfo(new ConnectionInfo(1)));
        tx.rollback();
    }

    @Test
    public void localEntityTransactionTakesTheSharedConnection() throws Exception {
        Transaction tx = TxHelper.begin();
        // With this property set, the factory hands out the shared connection even inside a JTA
        // transaction, as it does with none.
        tx.setProperty("LOCAL_ENTITY_TX", Boolean.TRUE);
        assertTrue(m_factory.getConnection() instanceof SharedConnectionImpl);
        tx.rollback();
    }

    @Test
    public void failedCommitIsRolledBackAndReported() throws Exception {
        NativeTxMachine other = new NativeTxMachine();
        other.begin();
        // The in-memory store refuses a lock when no native transaction is attached, so this lock
        // belongs to the machine's transaction and lasts until other.rollback below.
        new NativePObject("contended").lock();

        Transaction tx = TxHelper.begin();
        Item item = new Item("contended");
        item.setText("mine");
        // Under the default write at commit the change only waits in the native transaction; the
        // lock on its key is checked at commit.
        item.store();
        Recorder recorder = new Recorder();
        ((ConnectionImpl) m_factory.getConnection()).getManagedConnection().addConnectionEventListener(recorder);
        // The commit checks each pending key's lock first, finds the machine's lock and fails; the
        // connection then reports a rollback, not a commit, and no native transaction is left
        // attached.
        NativeTxException e = assertThrows(NativeTxException.class, tx::commit);
        assertTrue(e.getMessage(), e.getMessage().contains("locked"));
        assertEquals(List.of(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK), recorder.m_events);
        assertNull(m_txMgr.getNativeTransaction());
        other.rollback();
        // Even with the lock freed by the machine's rollback, the key has no stored state: nothing
        // of the failed commit was written.
        assertThrows(Exception.class, () -> readOutside("contended"));
    }

    @Test
    public void adapterDeployment() throws Exception {
        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        // Creating a connection factory without a connection manager is refused.
        assertThrows(ResourceException.class, mcf::createConnectionFactory);
        assertEquals(mcf, new ManagedConnectionFactoryImpl());
        assertEquals(mcf.hashCode(), new ManagedConnectionFactoryImpl().hashCode());

        ManagedConnection mc = mcf.createManagedConnection(null, null);
        Set pool = new HashSet();
        pool.add("not a managed connection");
        // Entries that are not managed connections are skipped, and with none left matching gives
        // null, which makes the pool create a new connection.
        assertNull(mcf.matchManagedConnections(pool, null, null));
        pool.add(mc);
        // A connection made with no request info still matches a request for modes 1 | 8, so
        // matching does not compare modes.
        assertSame(mc, mcf.matchManagedConnections(pool, null, new ConnectionInfo(1, true)));
    }

    @Test
    public void managedConnectionHandles() throws Exception {
        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        ManagedConnectionImpl mc = (ManagedConnectionImpl) mcf.createManagedConnection(null, null);
        ManagedConnectionImpl mc2 = (ManagedConnectionImpl) mcf.createManagedConnection(null, null);
        Recorder recorder = new Recorder();
        mc.addConnectionEventListener(recorder);
        // Added twice, yet the single event below shows the recorder is notified only once per
        // event.
        mc.addConnectionEventListener(recorder);

        ConnectionImpl h1 = (ConnectionImpl) mc.getConnection(null, null);
        ConnectionImpl h2 = (ConnectionImpl) mc.getConnection(null, null);
        // Pinning a handle sends a connection-closed event that carries that handle.
        h1.pin();
        assertEquals(List.of(ConnectionEvent.CONNECTION_CLOSED), recorder.m_events);
        assertEquals(List.of(h1), recorder.m_handles);

        // Moves h2 from mc to mc2.
        mc2.associateConnection(h2);
        assertSame(mc2, h2.getManagedConnection());
        assertTrue(mc.getLocalTransaction() instanceof LocalTransactionImpl);
        // Only a connection handle can be associated; any other object is refused.
        assertThrows(ResourceException.class, () -> mc.associateConnection("not a handle"));

        ConnectionImpl h3 = (ConnectionImpl) mc.getConnection(null, null);
        // Destroying mc and cleaning up mc2 each cut the handles they own off from their managed
        // connection.
        mc.destroy();
        assertNull(h3.getManagedConnection());
        mc2.cleanup();
        assertNull(h2.getManagedConnection());

        ConnectionImpl h4 = (ConnectionImpl) mc.getConnection(null, null);
        // Cleanup detaches h4 just as the destroy above detached h3.
        mc.cleanup();
        mc.getConnection(null, null);
        ((ConnectionImpl) mc.getConnection(null, null)).pin();
        // Still one event: after mc's destroy and cleanup the pin above no longer reaches the
        // recorder.
        assertEquals(1, recorder.m_events.size());
        assertNull(h4.getManagedConnection());
    }
}
