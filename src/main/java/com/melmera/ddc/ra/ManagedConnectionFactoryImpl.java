/*
 * Builds the objects the container needs for this adapter. With a connection manager,
 * createConnectionFactory returns a ConnectionFactoryImpl wired to that manager and to this
 * factory, and registers it with ConnectionFactoryHolder; the no-argument variant always throws
 * because non-managed use is not supported. createManagedConnection makes a local-transaction
 * ManagedConnectionImpl and passes on any ConnectionInfo. matchManagedConnections reuses the first
 * ManagedConnectionImpl in the pool and hands it that info for its next native start. Factories
 * compare by server name, which the constructor fixes to one constant.
 */
package com.melmera.ddc.ra;

import com.melmera.ddc.log.LogMgr;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

public class ManagedConnectionFactoryImpl implements ManagedConnectionFactory
{
    private static final String m_cname = CLASSNAME();

    private PrintWriter m_logWriter;


    public Object createConnectionFactory() throws ResourceException
    {
        throw new ResourceException("Does not support non-managed applications (two-tier)");
    }

    public Object createConnectionFactory(ConnectionManager cxnMgr) throws ResourceException
    {
        Object connFactory = null;

        LogMgr.trace().log(m_cname, "createConnectionFactory", "Creates a connection factory");

        try
        {
            ConnectionFactoryImpl cxnFactory = new ConnectionFactoryImpl();
            cxnFactory.setConnectionManager(cxnMgr);
            cxnFactory.setManagedConnectionFactory(this);
            // Registers the new factory with ConnectionFactoryHolder as well as returning it.
            ConnectionFactoryHolder.setConnectionFactory(cxnFactory);

            // Any exception while wiring the factory is rethrown below as an EISSystemException
            // with the cause linked.
            connFactory = cxnFactory;
        }
        // Provide necessary wrapping (Connector)ResourceException for the Jta methods
        catch (Exception e)
        {
            ResourceException jae = new EISSystemException("ResourceAdapterException: " + e.getMessage());
            jae.setLinkedException(e);
            throw jae;
        }

        return connFactory;
    }

    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info)
        throws ResourceException
    {
        ConnectionInfo connInfo = null;
        // Request info of any other type is ignored, and the connection is built without it.
        if ((info != null) && (info instanceof ConnectionInfo))
        {
            connInfo = (ConnectionInfo)info;
        }

        // The false and true arguments mean no XA support and local transaction support.
        ManagedConnectionImpl mcxn =
            new ManagedConnectionImpl(this, false, true, connInfo);

        LogMgr.trace().log(m_cname, "createManagedConnection", "Created ManagedConnection:", mcxn);
        return mcxn;
    }

    public ManagedConnection matchManagedConnections(Set pool, Subject subject, ConnectionRequestInfo info)
        throws ResourceException
    {
        ManagedConnectionImpl mcxn = null;

        if ((pool != null) && (pool.size() > 0))
        {
            Iterator cxnPool = pool.iterator();

            // Stops at the first entry that casts. For the pool {foreign object, mc1}, the foreign
            // object throws ClassCastException, mcxn stays null, and mc1 is chosen.
            while (cxnPool.hasNext() && mcxn == null)
            {
                try
                {
                    mcxn = (ManagedConnectionImpl)cxnPool.next();
                    // If the local transaction cast fails, mcxn is already set, so the loop still
                    // ends with that connection selected.
                    if ((info != null) && (info instanceof ConnectionInfo))
                        {
                            LocalTransactionImpl localTx = (LocalTransactionImpl)mcxn.getLocalTransaction();
                            // The stored info is used by the next startTransaction and then
                            // cleared there.
                            localTx.setConnectionInfo((ConnectionInfo)info);
                        }
                }
                catch (ClassCastException cce) {}
            }
        }

        LogMgr.trace().log(m_cname, "matchManagedConnection", "Selected ManagedConnection:", mcxn);
        // if no match, returns null. container calls 'create'
        return mcxn;
    }

    public PrintWriter getLogWriter() throws ResourceException { return m_logWriter; }
    public void setLogWriter(PrintWriter logWriter) throws ResourceException { m_logWriter = logWriter; }
    // resolves the class through its array descriptor and returns the component type unless asked for the class itself
    static Class classForName(String name, boolean isClass) { Class c = null; try { c = Class.forName(name); return isClass ? c : c.getComponentType(); } catch (ClassNotFoundException e) { String message = e.getMessage(); throw new NoClassDefFoundError(message); } }
    private static String CLASSNAME(){ Class c = classRef; if (c == null) { c = classForName("[Lcom.melmera.ddc.ra.ManagedConnectionFactoryImpl;", false); classRef = c; } String name = c.getName(); return name; }
    private static Class classRef;
    /**
     * Hashes the same field that getServerName returns, so hashCode agrees with equals.
     */
    public int hashCode() { return this.m_cxnFactName.hashCode(); }
    /**
     * Two factories whose server names are both null count as equal; a factory never equals an
     * object of another type.
     */
    public boolean equals(Object other) { if (other == null) return false; boolean result; if (other instanceof ManagedConnectionFactoryImpl) { String otherName = ((ManagedConnectionFactoryImpl)other).getServerName(); String ownName = this.getServerName(); if (otherName == null) { result = false; if (ownName == null) result = true; } else { result = otherName.equals(ownName); } } else { result = false; } return result; }

    public String getServerName() {
        return m_cxnFactName;
    }

    public int getServerPort() {
        // Always 0; no port is configured.
        return 0;
    }

    private String m_cxnFactName;
    /**
     * Every factory gets the same name, so all instances are equal and hash alike.
     */
    private final void initFields() { m_cxnFactName = "DDCConnection"; }
    public ManagedConnectionFactoryImpl() { initFields(); }
}
