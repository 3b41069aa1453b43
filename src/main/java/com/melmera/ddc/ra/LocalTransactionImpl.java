/*
 * Runs a connector local transaction over a native transaction machine for one managed connection.
 * Container calls to begin, commit and rollback go to m_commitObject. That field holds the shared
 * no-op MuteTx until startTransaction swaps in the native machine, begins native work and records
 * the global context in m_cleanupObj. Commit and rollback put MuteTx back, then deregisterContext
 * removes the handle cached under that key from ConnectionCache and unpins it. startTransaction
 * must therefore come before a commit or rollback that has real work to end.
 */
package com.melmera.ddc.ra;

import com.melmera.ddc.log.LogMgr;
import com.melmera.ddc.transaction.NativeTxException;
import com.melmera.ddc.transaction.NativeTxMachine;
import com.melmera.ddc.transaction.TxObject;

import javax.resource.ResourceException;
import javax.resource.spi.EISSystemException;

import weblogic.transaction.Transaction;
import weblogic.transaction.TxHelper;

public final class LocalTransactionImpl extends AbsLocalTransactionImpl
{
    private static final String m_cname = CLASSNAME();

    /**
     * Shared no-op transaction installed whenever no native work is in progress, so container
     * callbacks outside startTransaction cost nothing natively.
     */
    private static TxObject m_mutetxn;

    /**
     * Either m_mutetxn or the native machine; commit and rollback act on whichever is current.
     */
    private TxObject m_commitObject;
    /**
     * Created once per instance and reused as the ConnectionCache key; only its context object
     * changes between register and deregister.
     */
    private ContextKey m_cleanupObj;


    public final void begin() throws ResourceException
    {
        LogMgr.trace().log(m_cname, "begin", "Container invoked begin");

        // Native work is not begun here; it starts only in startTransaction, so begin just makes
        // sure no earlier native object is still current.
        m_commitObject = m_mutetxn;
    }

    public final void commit() throws ResourceException
    {
        try
        {
            LogMgr.trace().log(m_cname, "commit", "Container invoked commit");

            m_commitObject.commit();
            // Reset before deregistering, so a later rollback call does not end the same native
            // transaction a second time.
            m_commitObject = m_mutetxn;

            deregisterContext();
        }
        catch (NativeTxException e)
        {
            try
            {
                try
                {
                    // rollback's finally resets m_commitObject and deregisters the context even
                    // when its own native rollback fails, so the commit failure path still
                    // releases the handle.
                    rollback();
                }
                catch (NativeTxException ne)
                {
                    LogMgr.error().log(m_cname, "rollback", ne);
                }
            }
            catch (Throwable t)
            {
                // a failing rollback must not hide the original commit failure
            }

            // Listeners hear a rollback before the original commit exception reaches the caller.
            m_mcxnImpl.notifyOnRollback();

            throw e;
        }
    }

    public final void rollback() throws ResourceException
    {
        try
        {
            LogMgr.trace().log(m_cname, "rollback", "Container invoked rollback");
            m_commitObject.rollback();
        }
        catch (NativeTxException e)
        {
            throw e;
        }
        finally
        {
            // Runs on success and failure alike, so a failed native rollback never leaves this
            // object holding the native machine.
            m_commitObject = m_mutetxn;
            deregisterContext();
        }
    }

    public final void startTransaction(ContextKey currContext) throws ResourceException
    {
        try
        {
            LogMgr.trace().log(m_cname, "startTransaction", "Connector initiating native transactional ...");
            // m_txMachine is the per-instance NativeTxMachine created in the constructor.
            m_commitObject = m_txMachine;

            // m_connInfo is set through setConnectionInfo, for example by matchManagedConnections,
            // and selects the begin overload that takes modes.
            if (m_connInfo != null)
            {
                ((NativeTxMachine)m_commitObject).begin(m_connInfo.getModes());
            }
            else
            {
                m_commitObject.begin();
            }

            // Registered only after begin succeeds; if begin throws, no cache key is set.
            registerContextForCleanup(currContext);
        }
        catch (NativeTxException e)
        {
            throw e;
        }
        finally
        {
            // Connection info is used for one start only; the next start without new info uses the
            // plain begin.
            m_connInfo = null;
        }
    }

    final static ContextKey getTransactionContext()
        throws ResourceException
    {
        ContextKey currContext = null;

        try
        {
            Transaction txObj = TxHelper.getTransaction();

            // Returns null both when no transaction is active and when the transaction carries the
            // LOCAL_ENTITY_TX property, so callers treat local branches as untransacted.
            if ((txObj == null) || (txObj.getProperty("LOCAL_ENTITY_TX") != null))
            {
                // no active tx context or this is a local tx branch
                return currContext;
            }

            // The key wraps the transaction's XID, so handles for the same global transaction map
            // to equal keys.
            currContext = new ContextKey(txObj.getXID());
            LogMgr.trace().log(m_cname, "getTransactionContext", "Active global transaction context:", currContext);
        }
        // Provide necessary wrapping (Connector)ResourceException for the TxHelper methods
        catch (Exception e)
        {
            // Any failure from the transaction helper is rethrown as an EISSystemException that
            // links the cause.
            ResourceException jae = new EISSystemException("ResourceAdapterException: " + e.getMessage());
            jae.setLinkedException(e);
            throw jae;
        }

        return currContext;
    }

    private final void registerContextForCleanup(ContextKey currContext)
        throws ResourceException
    {
        // Copies the context object into the reused key instead of keeping currContext, so
        // m_cleanupObj stays the same instance; currContext must not be null, or a
        // NullPointerException is thrown.
        m_cleanupObj.setContextObject(currContext.getContextObject());
        LogMgr.trace().log(m_cname, "registerContextForCleanup", "Registered context handle for context:", m_cleanupObj);
    }

    public final void deregisterContext() throws ResourceException
    {
        // deregister the mc/c mapping from ConnectionCache
        LogMgr.trace().log(m_cname, "deregisterContext", "Removing mapped connection handle for context:", m_cleanupObj);
        // Removes the handle cached under the current key; if nothing was cached, connH is null
        // and unpin throws a NullPointerException.
        ConnectionImpl connH = (ConnectionImpl)ConnectionCache.remove(m_cleanupObj);
        m_cleanupObj.setContextObject(null);
        LogMgr.trace().log(m_cname, "deregisterContext", "Unpinning connection handle:", connH);
        connH.unpin();
    }

    private final void initFields()
    {
        m_commitObject = null;
        m_cleanupObj = null;
    }

    // resolves the class through its array descriptor and returns the component type unless asked for the class itself
    static Class classForName(String name, boolean isClass) { Class c = null; try { c = Class.forName(name); return isClass ? c : c.getComponentType(); } catch (ClassNotFoundException e) { String message = e.getMessage(); throw new NoClassDefFoundError(message); } }
    /**
     * Resolves the class once from its array descriptor, takes the component type and caches it in
     * classRef; the returned name is this class's fully qualified name, used as the log source.
     */
    private static String CLASSNAME(){ Class c = classRef; if (c == null) { c = classForName("[Lcom.melmera.ddc.ra.LocalTransactionImpl;", false); classRef = c; } String name = c.getName(); return name; }
    private static Class classRef;
    public LocalTransactionImpl(ManagedConnectionImpl mcxnImpl)
    {
        initFields();
        // each instance drives its own native tx machine
        m_mcxnImpl = mcxnImpl;
        m_txMachine = new NativeTxMachine();
        m_cleanupObj = new ContextKey(0);

        // A new instance starts in the no-op state, like one that has just committed or rolled
        // back.
        m_commitObject = m_mutetxn;
    }
    static {
        m_mutetxn = new MuteTx();
    }

    /**
     * Every operation is empty, so commit or rollback before startTransaction has no native
     * effect.
     */
    private static final class MuteTx implements TxObject
    {
        final public void begin() {}
        final public void commit() {}
        final public void rollback() {}

        public MuteTx() {}
    }
}
