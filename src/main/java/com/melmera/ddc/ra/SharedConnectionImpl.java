package com.melmera.ddc.ra;

import com.melmera.container.ContainerException;
import com.melmera.container.internal.NativeTransactionMgr;
import com.melmera.ddc.log.LogMgr;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.ManagedConnection;

/**
 * The implementation class for a standard connection handle to be used in local scope.
 * This connection handle is not meant to be used with a managed environment.
 */
public class SharedConnectionImpl implements com.melmera.ddc.ra.Connection
{
    /**
     * Handle for local, non-managed use. Its activate attaches a null (non-transacted) context.
     */
    private static final String m_cname = CLASSNAME();

    private NativeTransactionMgr m_txMgr;


    /**
     * @see com.melmera.ddc.ra.Connection#getImpl()
     */
    public Object getImpl() { return this; }

    /**
     * @see com.melmera.ddc.ra.Connection#close()
     */
    public void close() throws ResourceException
    {
    }

    /**
     * @see com.melmera.ddc.ra.Connection#getManagedConnection()
     */
    public ManagedConnection getManagedConnection() throws ResourceException
    {
        // Always throws, because a shared handle has no managed connection.
        throw new NotSupportedException("Shared connections are not associated with ManagedConnection instances.");
    }

    /**
     * @see com.melmera.ddc.ra.Connection#activate()
     */
    public void activate() throws ResourceException
    {
        try
        {
            // In a local scope use a standard non-transacted context.
            ContextKey currContext = null;

            // Logged at both trace and core level.
            LogMgr.trace().log(m_cname, "activate", "Attaching transaction context:", currContext);
            LogMgr.core().log(m_cname, "activate", "Attaching transaction context:", currContext);
            m_txMgr.attachNativeTransaction(currContext, -1);
        }
        catch (ContainerException e)
        {
            LogMgr.error().log(m_cname, "activate", e);
            // Only the message is carried over, with no linked cause.
            throw new EISSystemException(e.getMessage());
        }
    }

    private final void initFields() { m_txMgr = null; }

    /**
     * Any Throwable from getInstance, Errors included, becomes an EISSystemException, so
     * construction fails with a ResourceException.
     */
    public SharedConnectionImpl() throws ResourceException
    {
        initFields();
        try
        {
            m_txMgr = NativeTransactionMgr.getInstance();
        }
        catch (Throwable t)
        {
            LogMgr.error().log(m_cname, "SharedConnectionImpl", t);
            throw new EISSystemException(t.getMessage());
        }
    }

    // resolves the class through its array descriptor and returns the component type unless asked for the class itself
    static Class classForName(String name, boolean isClass) { Class c = null; try { c = Class.forName(name); return isClass ? c : c.getComponentType(); } catch (ClassNotFoundException e) { String message = e.getMessage(); throw new NoClassDefFoundError(message); } }
    private static String CLASSNAME(){ Class c = classRef; if (c == null) { c = classForName("[Lcom.melmera.ddc.ra.SharedConnectionImpl;", false); classRef = c; } String name = c.getName(); return name; }
    private static Class classRef;
}
