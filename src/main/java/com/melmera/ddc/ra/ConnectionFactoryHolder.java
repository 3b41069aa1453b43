package com.melmera.ddc.ra;

import com.melmera.ddc.log.LogMgr;

import javax.resource.ResourceException;

/**

 Holds the adapter's connection factory, which ManagedConnectionFactoryImpl
 hands on when it creates it, for the PDO layer.
 *
 */
public final class ConnectionFactoryHolder {
    /* ---- Constants and Static Fields  ---- */
    private static final String m_cname = ConnectionFactoryHolder.class.getName();

    private static volatile ConnectionFactory m_cxnFactory = null;

    /* ---- Public Methods  ---- */
    /**
     * Returns a connection from the adapter's connection factory, its
     * native context attached to the calling thread.
     *
     * @return a connection
     * @throws ResourceException while no connection factory exists
     */
    public static Connection getConnection() throws ResourceException {
        ConnectionFactory cxnFactory = m_cxnFactory;

        if (cxnFactory == null) {
            throw new ResourceException("No connection factory has been created");
        }
        return cxnFactory.getConnection();
    }
    /**
     * Closes a non-null connection; a failure is logged, not thrown.
     *
     * @param conn
     */
    public static void closeConnection(Object conn) {
        if (conn == null) {
            return;
        }

        try {
            ((Connection) conn).close();
        } catch (ResourceException e) {
            LogMgr.error().log(m_cname, "closeConnection", e);
        }
    }

    /* ---- Package Methods  ---- */
    static void setConnectionFactory(ConnectionFactory cxnFactory) {
        m_cxnFactory = cxnFactory;
    }

    private ConnectionFactoryHolder() {
    }
}  // ConnectionFactoryHolder
