/*
 * Stand-in for WebLogic's connector container: a ConnectionManager that pools ManagedConnections
 * and enlists each one taken inside a transaction in that transaction.
 */
package weblogic.connector;

import java.util.HashSet;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

import weblogic.transaction.Transaction;
import weblogic.transaction.TxHelper;

public class ConnectionPool implements ConnectionManager, ConnectionEventListener {
    private final Set<ManagedConnection> m_free = new HashSet<>();
    private final Set<ManagedConnection> m_enlisted = new HashSet<>();

    public synchronized Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info)
        throws ResourceException {
        ManagedConnection mc = mcf.matchManagedConnections(m_free, null, info);
        if (mc == null) {
            mc = mcf.createManagedConnection(null, info);
        }
        m_free.remove(mc);
        mc.addConnectionEventListener(this);

        Transaction tx = TxHelper.getTransaction();
        if ((tx != null) && m_enlisted.add(mc)) {
            mc.getLocalTransaction().begin();
            ManagedConnection enlisted = mc;
            tx.enlist(mc.getLocalTransaction(), () -> release(enlisted));
        }
        return mc.getConnection(null, info);
    }

    private synchronized void release(ManagedConnection mc) {
        m_enlisted.remove(mc);
        m_free.add(mc);
    }

    public synchronized void connectionClosed(ConnectionEvent event) {
        ManagedConnection mc = (ManagedConnection) event.getSource();
        if (!m_enlisted.contains(mc)) {
            m_free.add(mc);
        }
    }

    public void localTransactionStarted(ConnectionEvent event) {
    }

    public void localTransactionCommitted(ConnectionEvent event) {
    }

    public void localTransactionRolledback(ConnectionEvent event) {
    }

    /**
     * An error event is ignored in this stub and the connection stays in the pool; under the
     * Connector Architecture, a container that receives this event cleans up the managed
     * connection and destroys it.
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
    }
}
