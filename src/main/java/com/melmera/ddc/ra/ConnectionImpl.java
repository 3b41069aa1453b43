package com.melmera.ddc.ra;

import com.melmera.ddc.log.LogMgr;

import javax.resource.ResourceException;

/**

 Connection object cooperating with a managed resource in the context of the
 application server
 *
 */
public class ConnectionImpl extends AbsConnectionImpl {
    /* ---- Constants and Static Fields  ---- */
    private static final String m_cname = ConnectionImpl.class.getName();

    /* ---- Public Constructors  ---- */
    /**
     * Creates a handle for the given managed connection.
     * 
     * @param mcxn
     */
    public ConnectionImpl(ManagedConnectionImpl mcxn) {
        super();
        
        // mcxn is required. pin, dissociate and activate dereference it.
        m_mcxn = mcxn;          
    }
    
    /* ---- Public Methods  ---- */
    /**
     * Returns a (fresh) handle to the actual connection (impl)
     * 
     * @return this connection
     * @throws ResourceException
     */      
    public Object getImpl() throws ResourceException {
        // The handle and the implementation are the same object.
        return this;
    }
    /**
     * Frees a resource/connection back to the pool
     * <BR><I>
     * Implementation note: This method does nothing.
     * </I>
     * 
     * @throws ResourceException
     */
    public void close() throws ResourceException {
    }
    /* ---- Public Accessors  ---- */
    /**
     * Releases this handle from the container's view by closing it on the
     * managed connection.
     */
    public void pin() {
        // Trace entries for pin appear under the method name "close".
        LogMgr.trace().log(m_cname, "close",
            "Releasing container visible connection handle:", this);
        
        // Closes this handle on the managed connection, which is why pin needs a non-null m_mcxn.
        m_mcxn.close(this);
    }
    /**
     * Invalidates the connection handle.
     */
    public void unpin() {
        // Unlike dissociate, the managed connection is not notified.
        invalidate();
    } 
    /**
     * Dissociates this connection handle from its managed connection
     */
    public void dissociate() {
        // The managed connection is notified before the reference is dropped. Reversing the two
        // lines would throw NullPointerException.
        m_mcxn.dissociate(this);
        m_mcxn = null;
    }
    /**
     * Checks whether or not two objects are equal.
     * 
     * @param o
     * @return true if o is semantically equivalent to this
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object o) {
        // identity test
        if (this == o) {
            return true;
        }
        
        return false;
    }
}  // ConnectionImpl
