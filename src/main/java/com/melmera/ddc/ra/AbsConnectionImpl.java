package com.melmera.ddc.ra;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;

/**

Connection implementation class; an object of this class represents
a transactional connection; shared connections are represented by
objects of the SharedConnectionImpl class.  AbsConnectionImpl 
provides the server adapter common functions only and should not
be instantiated.
 *
 */
public abstract class AbsConnectionImpl implements
    Connection {
    /* ---- Instance Fields  ---- */
    protected ManagedConnectionImpl m_mcxn;

    /* ---- Public Constructors  ---- */
    /**
     * Default constructor
     */
    public AbsConnectionImpl() {
        super();
    }
    /**
     * Frees a resource/connection back to the pool
     *
     * @throws ResourceException
     */
    public abstract void close() throws ResourceException;
    /**
     * Returns a (fresh) handle to the actual connection (impl)
     *
     * @return the connection implementation
     * @throws ResourceException
     */
    public abstract Object getImpl() throws ResourceException;
    /**
     * Pins a connection instance to the transactional context
     */
    public abstract void pin();
    /**
     * Un-pins a connection instance from the transactional context
     */
    public abstract void unpin();
    /**
     * Dissociates this connection handle from its managed connection
     */
    public abstract void dissociate();
    /**
     * Checks whether or not two objects are equal.
     *
     * @param o
     * @return true if o is semantically equivalent to this
     * @see java.lang.Object#equals(Object)
     */
    public abstract boolean equals(Object o);

    /* ---- Public Methods  ---- */
    /**
     * Activates the transactional context of the managed connection's
     * local transaction
     *
     * @throws ResourceException
     */
    public final void activate() throws ResourceException {
        // The managed connection's local transaction must be a LocalTransactionImpl, or this cast
        // throws ClassCastException. Fails with NullPointerException once the handle has been
        // invalidated or dissociated.
        AbsLocalTransactionImpl tx = (LocalTransactionImpl) m_mcxn.getLocalTransaction();

        tx.activate();
    }
    /**
     * Returns the managed connection instance for which this is the
     * cooperative connection handle; null once the handle has been
     * invalidated.
     *
     * @return the managed connection
     * @throws ResourceException
     */
    public final ManagedConnection getManagedConnection() throws
        ResourceException {
        // Returns null after invalidate or a subclass dissociate.
        return m_mcxn;
    }
    /**
     * Sets the server adapter managed connection with which this connection
     * one is affiliated.
     *
     * @param mcxn
     */
    public final void setManagedConnection(ManagedConnectionImpl mcxn) {
        m_mcxn = mcxn;
    }
    /**
     * Invalidates the handle by dropping its reference to the managed
     * connection.
     */
    public final void invalidate() {
        // Drops only the local reference. The managed connection is not told about it.
        m_mcxn = null;
    }
}  // AbsConnectionImpl
