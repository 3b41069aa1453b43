package com.melmera.ddc.ra;

import com.melmera.ddc.transaction.EISTransactionActiveException;
import com.melmera.ddc.transaction.NoActiveTransactionException;

import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

/**

Base Connection factory implementation; the ConnectionFactoryImpl class
derives from this.
 *
 */
public abstract class AbsConnectionFactoryImpl implements ConnectionFactory {
  /* ---- Instance Fields  ---- */
  protected ManagedConnectionFactoryImpl m_mcf;
  /**
   * Set by the container through setConnectionManager. It stays null until then, and getConnection
   * in subclasses uses it unchecked.
   */
  protected ConnectionManager m_cxnMgr;
  private Reference m_ref;

  /* ---- Public Constructors  ---- */
  /**
   * Default constructor
   */
  public AbsConnectionFactoryImpl() {
    super();
    // Fields start null. Subclass constructors run after this, so values they assign are not
    // overwritten.
    initFields();
  }
  /* ---- Public Methods  ---- */    
  /**
   * Returns a Connection instance on demand for the caller.  This connection
   * could be previously allocated or newly allocated.
   * 
   * @return a connection
   * @throws ResourceException
   */
  public abstract Connection getConnection() throws ResourceException;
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
  public abstract Connection getConnectionWithInfo(
      ConnectionInfo cxnInfo) throws
      ResourceException, NoActiveTransactionException,
      EISTransactionActiveException;

  /* ---- Public Accessors  ---- */
  /**
   * Sets the resource manager adapter instance for which this instance
   * provides connections.
   * 
   * @param mcf
   */
  public final void setManagedConnectionFactory(
      ManagedConnectionFactoryImpl mcf) {
    // Stores only the adapter's own implementation type. The getter widens it to the SPI
    // interface.
    m_mcf = mcf;
  }
  /**
   * Returns the resource manager adapter for which this factory
   * instance provides connection handles.
   * 
   * @return the managed connection factory
   */
  public final ManagedConnectionFactory getManagedConnectionFactory() {
    return m_mcf;
  }
  /**
   * Sets the adapter container-provided connection manager.
   *  
   * @param cm
   */
  public final void setConnectionManager(ConnectionManager cm) {
    m_cxnMgr = cm;
  }
  /**
   * Returns the adapter's container-managed connection manager.
   * 
   * @return the connection manager
   */
  public final ConnectionManager getConnectionManager() {
    return m_cxnMgr;
  }
  /**
   * Sets the (opaque) naming reference
   * 
   * @param ref
   */
  public final void setReference(Reference ref) {
    m_ref = ref;
  }
  /**
   * Returns the (opaque) naming reference; may be null
   *
   * @return the naming reference
   */
  public final Reference getReference() {
    // Null until setReference has been called.
    return m_ref;
  }
  /* ---- Private Methods  ---- */
  private final void initFields() {
    m_mcf = null;
    m_cxnMgr = null;
    m_ref = null;
  }

}  // AbsConnectionFactoryImpl
