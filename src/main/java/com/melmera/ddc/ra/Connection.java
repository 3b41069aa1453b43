package com.melmera.ddc.ra;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;

/**

 Base interface implemented by connection handles in the server adapter,
 whether transactional or shared.
 *
 */
public interface Connection {
    /**
     * Frees a resource/connection back to the pool
     *
     * @throws ResourceException
     */
    void close() throws ResourceException;
    /**
     * Returns a (fresh) handle to the actual connection (impl)
     *
     * @return the connection implementation
     * @throws ResourceException
     */
    Object getImpl() throws ResourceException;
    /**
     * Activates the transactional context associated with the connection
     *
     * @throws ResourceException
     */
    void activate() throws ResourceException;
    /**
     * Returns the managed connection instance upon which this connection handle
     * was created.
     *
     * @return the managed connection
     * @throws ResourceException
     */
    ManagedConnection getManagedConnection() throws ResourceException;

}  // Connection
