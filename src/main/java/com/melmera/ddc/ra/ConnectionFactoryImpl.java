package com.melmera.ddc.ra;

import com.melmera.ddc.log.LogMgr;
import com.melmera.ddc.transaction.EISTransactionActiveException;
import com.melmera.ddc.transaction.NoActiveTransactionException;

import javax.resource.ResourceException;
import javax.resource.spi.EISSystemException;

/**
 * 
 * Factory for connections, both unique (transaction-scoped) or shared.
 *
 */
public class ConnectionFactoryImpl extends AbsConnectionFactoryImpl {
    /* ---- Constants and Static Fields  ---- */
    private static final String m_cname = ConnectionFactoryImpl.class.getName();

    /**
     * Static, so every factory instance hands out the same shared handle.
     */
    private static volatile SharedConnectionImpl m_sharedConn = null;

    /* ---- Public Constructors  ---- */
    /**
     * Default constructor; the connection manager and the managed connection
     * factory are left unset.
     */
    public ConnectionFactoryImpl() {
        super();

        m_cxnMgr = null;
        m_mcf = null;
    }    
    /**
     * Constructor that assigns a managed connection factory impl.  The
     * connection manager must be set through setConnectionManager().
     * 
     * @param mcf a managed connection factory implementation instance
     */
    public ConnectionFactoryImpl(ManagedConnectionFactoryImpl mcf) {
        super();
        
        m_mcf = mcf;        
    } 
    /**
     * Returns a Connection instance on demand for the caller.  This connection
     * could be previously allocated or newly allocated.  If there is a current
     * transactional context, the method returns a handle to a unique
     * connection instance that is used only by the active transaction.
     * Otherwise, the method returns a handle to a single shared connection
     * instance.
     *
     * @return a connection
     * @throws ResourceException
     */
    public Connection getConnection() throws ResourceException {
        // A null key means the caller is outside any transaction. That selects the shared
        // connection path.
        ContextKey ckey = LocalTransactionImpl.getTransactionContext();
        ConnectionImpl cimpl;
        
        if (ckey == null) {
            // callers outside of a transactional context all get the same
            // shared handle, allocated on first use
            if (m_sharedConn == null) {
                // The unlocked null test is only a shortcut. allocateSharedConnection tests again
                // under the class lock, so at most one handle is ever created.
                allocateSharedConnection();                
            }
            
            LogMgr.trace().log(m_cname, "getConnection", 
                "Activating shared connection handle:", m_sharedConn);
            
            // The shared handle is activated on every request, not only when it is first
            // allocated.
            m_sharedConn.activate();
            
            return m_sharedConn;
        }

        // transactional context: look for an existing connection handle
        // in the ConnectionCache
        cimpl = (ConnectionImpl) ConnectionCache.get(ckey);
        
        // if no handle is found, allocate a new one through the connection
        // manager, cache it and start the transaction on it
        if (cimpl == null) {
            try {
                // getImpl on a ConnectionImpl returns itself, so this is the handle the container
                // allocated. Null request info is passed, so the managed connection factory gets
                // no per-request modes.
                cimpl = ((ConnectionImpl) ((Connection)
                    m_cxnMgr.allocateConnection(m_mcf, null)).getImpl());
                    
                LogMgr.trace().log(m_cname, "getConnection",
                    "Allocated new transactional connection handle:", cimpl);
                    
                // Order: pin, then cache, then start the transaction. A later call for the same
                // key finds the handle and only activates it.
                cimpl.pin();
                ConnectionCache.put(ckey, cimpl);
                
                LocalTransactionImpl tx;                
                tx = ((LocalTransactionImpl)
                    cimpl.getManagedConnection().getLocalTransaction());
                tx.startTransaction(ckey);
            } catch (Exception e) {
              // Any failure, checked or runtime, becomes an EISSystemException with the cause
              // linked. A null message reads "ResourceAdapterException: null". A handle cached
              // before the failure is dropped, so no later call takes it without a transaction.
              ConnectionCache.remove(ckey);
              ResourceException exception = new EISSystemException(
                  "ResourceAdapterException: " + e.getMessage());
              exception.setLinkedException(e);
              throw exception;
            }            
        } else {
          LogMgr.trace().log(m_cname, "getConnection",
                "Activating existing transactional connection handle:", cimpl);

            // activation delegates to the underlying LocalTransactionImpl
            cimpl.activate();
        }
        
        return cimpl;
    }  // getConnection
    /**
     * Returns an EIS-specific connection handle for the current transaction.
     * A transaction must be active and must not have a connection yet.
     *
     * @param cxnInfo
     * @return a connection
     * @throws ResourceException
     * @throws NoActiveTransactionException
     * @throws EISTransactionActiveException
     */
    public Connection getConnectionWithInfo(ConnectionInfo cxnInfo)
        throws ResourceException, NoActiveTransactionException,
        EISTransactionActiveException {
            
        // Unlike getConnection, there is no shared fallback. A transaction context is required.
        ContextKey ckey = LocalTransactionImpl.getTransactionContext();
        ConnectionImpl ci;

        if (ckey == null) {
            // only usable within a transactional context
            throw new NoActiveTransactionException(
                "No active container transaction");
        }

        // a connection handle already cached for this context means the
        // EIS transaction is already running
        if (ConnectionCache.get(ckey) != null) {
            // At most one connection per context. A context that already received a default handle
            // from getConnection cannot switch to custom modes.
            throw new EISTransactionActiveException(
                "EIS transaction already active");
        }

        // not existing, so complete the operation
        try {
            ci = ((ConnectionImpl) ((Connection)
                this.m_cxnMgr.allocateConnection(m_mcf, cxnInfo)).getImpl());
            
            LogMgr.trace().log(m_cname, "getConnectionWithInfo",
                "Allocated new transactional connection handle:", ci);

            ci.pin();
            
            ConnectionCache.put(ckey, ci);

            LocalTransactionImpl tx;
                
            tx = ((LocalTransactionImpl)
                      ci.getManagedConnection().getLocalTransaction());
            tx.startTransaction(ckey);                
        } catch (Exception e) {
          ConnectionCache.remove(ckey);
          ResourceException exception = new EISSystemException(
              "ResourceAdapterException: " + e.getMessage());
            exception.setLinkedException(e);
            throw exception;
        }
            
        return ci;
    }

    /* ---- Private Methods  ---- */
    /**
     * Allocates a shared connection if one isn't already available.
     * @throws ResourceException
     */
    private final static synchronized void allocateSharedConnection() throws
        ResourceException {
            
        // Second check under the class lock so concurrent first callers allocate only once.
        if (m_sharedConn == null) {
            m_sharedConn = new SharedConnectionImpl();
            
            LogMgr.trace().log(m_cname, "allocateSharedConnection",
                "Allocated non-managed shared connection handle:", m_sharedConn);
        }
    }

}  // ConnectionFactoryImpl
