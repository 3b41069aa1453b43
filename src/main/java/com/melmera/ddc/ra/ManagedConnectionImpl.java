/*
 * Models one pooled physical connection that the container manages. It owns a single
 * LocalTransactionImpl, a set of the ConnectionImpl handles it has issued, and a synchronized list
 * of event listeners. getConnection creates and tracks handles, associateConnection moves a handle
 * over from its previous owner, and close drops a handle and sends CONNECTION_CLOSED to every
 * listener. cleanup and destroy invalidate all tracked handles, and cleanup also clears the
 * listeners. The local transaction calls the notifyOn methods to broadcast transaction events, and
 * XA is not offered because getXAResource returns null.
 */
package com.melmera.ddc.ra;

import com.melmera.ddc.log.LogMgr;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class ManagedConnectionImpl implements ManagedConnection
{
    private static final String m_cname = CLASSNAME();

    private boolean m_supportsXA;
    private boolean m_supportsLocalTx;

    private ManagedConnectionFactoryImpl m_mcf;
    private LocalTransactionImpl m_localTx;
    private ManagedConnectionMetaData m_metaData;

    private PrintWriter m_logWriter;
    private Vector m_listener;
    /**
     * Handles currently bound to this connection; cleanup, destroy and associateConnection keep it
     * in step with each handle's owner.
     */
    private Set m_connSet;


    public ManagedConnectionImpl(
            ManagedConnectionFactory mcf, boolean supportsXA, boolean supportsLocalTx, ConnectionInfo connInfo)
    {
        // add a synchronized listener collection
        m_listener = new Vector();

        m_mcf = (ManagedConnectionFactoryImpl)mcf;
        m_supportsXA = supportsXA;
        m_supportsLocalTx = supportsLocalTx;
        // Each managed connection gets its own transaction object, which receives this instance so
        // it can report a rollback through notifyOnRollback.
        m_localTx = new LocalTransactionImpl(this);

        if (connInfo != null)
        {
            // Passes the request's connection info on, so the first startTransaction begins with
            // those modes.
            m_localTx.setConnectionInfo(connInfo);
        }
        // Metadata is built on first request in getMetaData.
        m_metaData = null;
        m_connSet = new HashSet();
    }

    public void addConnectionEventListener(ConnectionEventListener cnxListener)
    {
        // A listener that is already registered is not added again, so it is notified once per
        // event.
        if (!m_listener.contains(cnxListener))
        {
            m_listener.add(cnxListener);
        }
    }

    public Object getConnection(Subject subject, ConnectionRequestInfo info) throws ResourceException
    {
        Object cxnImpl     = null;

        try
        {
            // A new handle is created on every call; the subject and request info are not used.
            cxnImpl = new ConnectionImpl(this);
            LogMgr.trace().log(m_cname, "getConnection", "Created a new connection handle:", cxnImpl);

            // store the individual connection handle
            m_connSet.add(cxnImpl);
        }
        // Provide necessary wrapping (Connector)ResourceException for the Jta methods
        catch (Exception e)
        {
            ResourceException jae = new EISSystemException("ResourceAdapterException: " + e.getMessage());
            jae.setLinkedException(e);
            throw jae;
        }

        return cxnImpl;
    }

    /**
     * Unlike cleanup, destroy leaves the registered listeners in place.
     */
    public void destroy() throws ResourceException
    {
        LogMgr.trace().log(m_cname, "destroy", "Destroying ManagedConnection:", this);

        try
        {
            // if the set is empty then we practically don't have anything to do
            if (m_connSet.isEmpty())
            {
                return;
            }

            // cleanup all the managed connections and empty the set
            Iterator cxnSet = m_connSet.iterator();
            while ((cxnSet != null) && cxnSet.hasNext())
            {
                ((ConnectionImpl)cxnSet.next()).invalidate();
            }
            // The set is cleared only after every handle has been invalidated; if one invalidate
            // throws, the set keeps its entries and the error is wrapped.
            m_connSet.clear();
        }
        // Provide necessary wrapping (Connector)ResourceException for the Jta methods
        catch (Exception e)
        {
            ResourceException jae = new EISSystemException("ResourceAdapterException: " + e.getMessage());
            jae.setLinkedException(e);
            throw jae;
        }
    }

    /**
     * Listeners are cleared on both normal paths, but not when invalidating a handle throws.
     */
    public void cleanup() throws ResourceException
    {
        try
        {
            // if the set is empty then we practically don't have anything to do
            if (m_connSet.isEmpty())
            {
                // With no handles tracked there is nothing to invalidate, but the listeners are
                // still dropped.
                m_listener.clear();
                return;
            }

            // cleanup all the managed connections and empty the set
            Iterator cxnSet = m_connSet.iterator();
            while ((cxnSet != null) && cxnSet.hasNext())
            {
                ((ConnectionImpl)cxnSet.next()).invalidate();
            }
            m_connSet.clear();
        }
        // Provide necessary wrapping (Connector)ResourceException for the Jta methods
        catch (Exception e)
        {
            ResourceException jae = new EISSystemException("ResourceAdapterException: " + e.getMessage());
            jae.setLinkedException(e);
            throw jae;
        }

        m_listener.clear();
    }

    /**
     * Removes the handle from tracking without firing any event, unlike close.
     */
    public void dissociate(ConnectionImpl cImpl)
    {
        m_connSet.remove(cImpl);
    }

    public void associateConnection(Object connHandle) throws ResourceException
    {
        try
        {
            // A handle that is not a ConnectionImpl fails the cast and is reported as an
            // EISSystemException. The order matters: the handle leaves its old connection's set
            // first, then points to this connection, and only then joins this set.
            ConnectionImpl cImpl = (ConnectionImpl) connHandle;

            // disassociate from previous mc
            cImpl.dissociate();

            // Associate the new managedConnection instance
            cImpl.setManagedConnection(this);

            // Add the connection handle to its set
            m_connSet.add(cImpl);
        }
        // Provide necessary wrapping (Connector)ResourceException for the Jta methods
        catch (Exception e)
        {
            ResourceException jae = new EISSystemException("ResourceAdapterException: " + e.getMessage());
            jae.setLinkedException(e);

            throw jae;
        }
    }

    public void removeConnectionEventListener(ConnectionEventListener cnxListener)
    {
        m_listener.remove(cnxListener);
    }

    /**
     * Always null, so the container cannot enlist this connection in XA transactions.
     */
    public XAResource getXAResource() throws ResourceException
    {
        return null;
    }

    /**
     * Always returns the same instance made in the constructor; matchManagedConnections casts it
     * back to LocalTransactionImpl.
     */
    public LocalTransaction getLocalTransaction() throws ResourceException
    {
        LogMgr.trace().log(m_cname, "getLocalTransaction", "Obtaining LocalTransaction instance:", m_localTx);
        return m_localTx;
    }

    public ManagedConnectionMetaData getMetaData() throws ResourceException
    {
        try
        {
            // Created on the first call and reused afterwards.
            if (m_metaData == null)
            {
                m_metaData = new ManagedConnectionMetaDataImpl();
            }
        }
        // Provide necessary wrapping (Connector)ResourceException for the Jta methods
        catch (Exception e)
        {
            ResourceException jae = new EISSystemException("ResourceAdapterException: " + e.getMessage());
            jae.setLinkedException(e);

            throw jae;
        }

        return m_metaData;
    }

    public PrintWriter getLogWriter() throws ResourceException { return m_logWriter; }
    public void setLogWriter(PrintWriter logWriter) throws ResourceException { m_logWriter = logWriter; }
    public ManagedConnectionFactoryImpl getManagedConnectionFactory() { return m_mcf; }
    // resolves the class through its array descriptor and returns the component type unless asked for the class itself
    static Class classForName(String name, boolean isClass) { Class c = null; try { c = Class.forName(name); return isClass ? c : c.getComponentType(); } catch (ClassNotFoundException e) { String message = e.getMessage(); throw new NoClassDefFoundError(message); } }
    private static String CLASSNAME(){ Class c = classRef; if (c == null) { c = classForName("[Lcom.melmera.ddc.ra.ManagedConnectionImpl;", false); classRef = c; } String name = c.getName(); return name; }
    private static Class classRef;

    public void close(ConnectionImpl connImpl)
    {
        LogMgr.trace().log(m_cname, "close",
            "Connection handle close requested for ManagedConnection:", this);

        // The handle is untracked before listeners run, so a listener that cleans up this
        // connection does not invalidate it.
        m_connSet.remove(connImpl);

        int listenerCount = m_listener.size();
        // The size is read once; each listener gets its own event carrying the closed handle.
        for (int i=0; i<listenerCount; i++)
        {
            ConnectionEventListener listener = (ConnectionEventListener)m_listener.get(i);

            // notify the event with the closed connection handle attached
            ConnectionEvent event = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
            event.setConnectionHandle(connImpl);

            listener.connectionClosed(event);
        }
    }

    /**
     * Each of the three notifiers sends every registered listener a new event of its type, in
     * registration order.
     */
    void notifyOnBegin()
    {
        int listenerCount = m_listener.size();
        for (int i=0; i<listenerCount; i++)
        {
            ConnectionEventListener listener = (ConnectionEventListener)m_listener.get(i);
            listener.localTransactionStarted(new ConnectionEvent(this, ConnectionEvent.LOCAL_TRANSACTION_STARTED));
        }
    }

    void notifyOnCommit()
    {
        int listenerCount = m_listener.size();
        for (int i=0; i<listenerCount; i++)
        {
            ConnectionEventListener listener = (ConnectionEventListener)m_listener.get(i);
            listener.localTransactionCommitted(new ConnectionEvent(this, ConnectionEvent.LOCAL_TRANSACTION_COMMITTED));
        }
    }

    void notifyOnRollback()
    {
        int listenerCount = m_listener.size();
        for (int i=0; i<listenerCount; i++)
        {
            ConnectionEventListener listener = (ConnectionEventListener)m_listener.get(i);
            listener.localTransactionRolledback(new ConnectionEvent(this, ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK));
        }
    }
}
