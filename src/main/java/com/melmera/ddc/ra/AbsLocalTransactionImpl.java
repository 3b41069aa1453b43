package com.melmera.ddc.ra;

import com.melmera.ddc.log.LogMgr;
import com.melmera.ddc.transaction.NativeTxException;
import com.melmera.ddc.transaction.NativeTxMachine;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

/**

 Implementation of the transaction link between the JTA system transaction and
 the non-XA transaction logic within Persistence.  Used by the transaction
 manager of the app server.
 *
 */
public abstract class AbsLocalTransactionImpl implements
        LocalTransaction {
    /* ---- Constants and Static Fields  ---- */
    private static final String m_cname = AbsLocalTransactionImpl.class.getName();

    /* ---- Instance Fields    */
    // back-pointer to the connection impl with which this object is associated
    protected ManagedConnectionImpl m_mcxnImpl;
    // transaction execution machine
    protected NativeTxMachine m_txMachine;
    // connection creation parameters    
    protected ConnectionInfo m_connInfo;
    
    /* ---- Public Constructors    */
    /**
     * Default constructor
     */
    public AbsLocalTransactionImpl() {
        // All collaborators start null. m_txMachine must be assigned by a subclass before activate
        // is called.
        super();
        initFields();
    }
    /**
     * One-time static initialization (at process start time)
     */
    public static final void initialize() {
        // Must run once before any transaction machine is used.
        NativeTxMachine.initialize();
    }

    /* ---- Public Methods    */
    /**
     * LocalTransaction subinterface: Begin handler
     * 
     * @throws ResourceException
     */
    public abstract void begin() throws ResourceException;
    /**
     * LocalTransaction subinterface: Commit (end)
     * 
     * @throws ResourceException
     */
    public abstract void commit() throws ResourceException;
    /**
     * LocalTransaction subinterface: Rollback (cancel)
     * 
     * @throws ResourceException
     */
    public abstract void rollback() throws ResourceException;
    
    /**
     * Setter for the managed resource instance with which the impl of 
     * transaction is associated.
     * 
     * @param mcxnImpl
     */
    public final void setManagedCxnImpl(ManagedConnectionImpl mcxnImpl) {
        // Logged at warning level on every call, including the first assignment.
        LogMgr.warning().log(m_cname, "setManagedCxnImpl", 
            "LocalTransactionImpl's ManagedConnectionImpl changed");
        m_mcxnImpl = mcxnImpl;
    }
    /**
     * Setter for connection info
     */
    public final void setConnectionInfo(ConnectionInfo cxnInfo) {
        m_connInfo = cxnInfo;
    }
    /**
     * Activates the currently running context -- valid in managed mode only
     * 
     * @throws ResourceException
     */
    public final void activate() throws ResourceException {
        try {
            LogMgr.trace().log(m_cname, "activate", 
                "Connector activating current transactional context ...");
            // Throws NullPointerException if no transaction machine has been assigned yet.
            m_txMachine.activate();
        } catch(NativeTxException e) {
        	throw e;
        }       
    }     
    /* ---- Private Methods    */
    private final void initFields() {
        m_mcxnImpl = null;
        m_txMachine = null;
        m_connInfo = null;
    }
    
}  // AbsLocalTransactionImpl
