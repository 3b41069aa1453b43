/*
 * Implements the PDO operations by delegating to a NativePObject held in m_nativeObj, which is
 * attached through the constructor or setPObject. The public load, store, lock, isLocked and
 * remove calls each get a connection from ConnectionFactoryHolder, run the native operation, and
 * close the connection in a finally block even when the operation fails. The underscore variants
 * _load, _store and _remove make the same native call without getting a connection themselves.
 * Runtime exceptions pass through unchanged, and other exceptions are wrapped in PDOException.
 * getPrimaryKey, getState and setState are left to subclasses.
 */
package com.melmera.ddc.pdo;

import com.melmera.container.internal.NativePObject;
import com.melmera.container.internal.NativePObjectFactory;
import com.melmera.ddc.ClearingPolicy;
import com.melmera.ddc.ra.ConnectionFactoryHolder;

/**
      * PDO Implementation associates a NativePObject to a PDO
      * and for every PDO method invocation such as load or store the
      * corresponding native object's methods are invoked.
      *
      * The class is abstract; concrete subclasses supply the remaining
      * PDO methods.
      *
      * PDOImpl class does not have any instance state of its own
      * and all operations delegate to the NativePObject's state.
      *
      */
public abstract class PDOImpl implements PDO {

    /**
     * A null value makes the read, write, lock, isLocked and remove paths throw
     * PDOException("Object is no longer valid").
     */
    protected NativePObject m_nativeObj;

    public NativePObject getPObject() {
      return m_nativeObj;
    }

    public void setPObject(NativePObject nativeobject) {
        m_nativeObj = nativeobject;
    }

    public void load() throws PDOException {
      // conn stays null if getConnection throws, and the finally block still passes that null to
      // closeConnection.
      Object conn = null;
      try {
        conn = ConnectionFactoryHolder.getConnection();
        _load();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new PDOException("Unable to read object", e);
      } finally {
          ConnectionFactoryHolder.closeConnection(conn);
      }
    }

      public void _load() throws PDOException {
          if (m_nativeObj == null) {
              throw new PDOException("Object is no longer valid");
          }

          try {
              m_nativeObj.read();
          } catch (RuntimeException e) {
              throw e;
          } catch (Exception e) {
              throw new PDOException("Unable to read object", e);
          }
      }

    public void store() throws PDOException {
      Object conn = null;
      try {
        conn = ConnectionFactoryHolder.getConnection();
        _store();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new PDOException("Unable to write object", e);
      } finally {
          ConnectionFactoryHolder.closeConnection(conn);
      }
    }

      public void _store() throws PDOException {
          if (m_nativeObj == null) {
              throw new PDOException("Object is no longer valid");
          }

          try {
              m_nativeObj.write();
          } catch (RuntimeException e) {
              throw e;
          } catch (Exception e) {
              throw new PDOException("Unable to write object", e);
          }
      }

    public void lock() throws PDOException {
        // lock checks validity before getting a connection, whereas load and store check inside
        // _load and _store after the connection is obtained.
        if (m_nativeObj == null) {
            throw new PDOException("Object is no longer valid");
        }

        Object conn = null;
        try {
          conn = ConnectionFactoryHolder.getConnection();
          m_nativeObj.lock();
        } catch (RuntimeException e) {
          throw e;
        } catch (Exception e) {
          throw new PDOException("Unable to read object", e);
        } finally {
            ConnectionFactoryHolder.closeConnection(conn);
        }
    }

    public boolean isLocked() throws PDOException {
        if (m_nativeObj == null) {
            throw new PDOException("Object is no longer valid");
        }

        Object conn = null;
        try {
            conn = ConnectionFactoryHolder.getConnection();
          // The return inside try still runs the finally block, so the connection is closed after
          // the lock state has been read.
          return m_nativeObj.isLocked();
        } catch (RuntimeException e) {
          throw e;
        } catch (Exception e) {
          throw new PDOException("Unable to determine the lock on the object", e);
        } finally {
            ConnectionFactoryHolder.closeConnection(conn);
        }
    }

    public void remove() throws PDOException {
      Object conn = null;
        try {
          conn = ConnectionFactoryHolder.getConnection();
            _remove();
        } catch (RuntimeException e) {
          throw e;
        } catch (Exception e) {
            throw new PDOException("Unable to remove object", e);
        } finally {
            ConnectionFactoryHolder.closeConnection(conn);
        }
    }

      public void _remove() throws PDOException {
          if (m_nativeObj == null) {
              throw new PDOException("Object is no longer valid");
          }

          try {
              // Removal goes through the factory singleton rather than the native object itself,
              // and m_nativeObj is not cleared here.
              NativePObjectFactory.getInstance().remove(m_nativeObj);
          } catch (RuntimeException e) {
              throw e;
          } catch (Exception e) {
              throw new PDOException("Unable to remove object", e);
          }
      }

    public void setClearingPolicy(int clearingPolicy) throws PDOException {
        // The policy is validated before m_nativeObj is touched, so an invalid value is rejected
        // even when m_nativeObj is null.
        boolean clearingPolicyIsValid = ClearingPolicy.isValidPolicy(clearingPolicy);

        if (!clearingPolicyIsValid) {
            throw new PDOException("Invalid clearing policy specified: " + ClearingPolicy.toString(clearingPolicy));
        }

        try {
            // No connection is obtained here, and a null m_nativeObj surfaces as a
            // NullPointerException that the catch below wraps.
            m_nativeObj.setClearingPolicy(clearingPolicy);
        } catch (Exception e) {
            throw new PDOException("Unable to set the instance clearing policy", e);
        }
    }

    public int getClearingPolicy() throws PDOException {
        // The initial 0 is never returned: any failure throws instead.
        int clearingPolicy = 0;
        try {
            clearingPolicy = m_nativeObj.getClearingPolicy();
        } catch (Exception e) {
            throw new PDOException("Unable to get the instance clearing policy", e);
        }

        return clearingPolicy;

    }

    /**
     * Leaves m_nativeObj null until setPObject is called, so the delegating calls fail until then.
     */
    protected PDOImpl() { super(); }

    protected PDOImpl(NativePObject pobj) {
        super();
        m_nativeObj = pobj;
    }
}
