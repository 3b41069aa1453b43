package com.melmera.ddc.ra;

import com.melmera.ddc.transaction.EISTransactionActiveException;
import com.melmera.ddc.transaction.NoActiveTransactionException;

import java.io.Serializable;

import javax.resource.Referenceable;
import javax.resource.ResourceException;

/**

 Connection factory of the server adapter, as the application sees it.
 *
 */
public interface ConnectionFactory extends Serializable, Referenceable {
    /**
     * Returns a Connection instance on demand for the caller.
     *
     * @return a connection
     * @throws ResourceException
     */
    Connection getConnection() throws ResourceException;
    /**
     * Returns a Connection instance which is optimally configured per
     * the arguments.
     *
     * @param cxnInfo
     * @return a connection
     * @throws ResourceException
     * @throws NoActiveTransactionException
     * @throws EISTransactionActiveException
     */
    Connection getConnectionWithInfo(ConnectionInfo cxnInfo) throws
        ResourceException, NoActiveTransactionException,
        EISTransactionActiveException;
}  // ConnectionFactory
