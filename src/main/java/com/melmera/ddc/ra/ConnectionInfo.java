package com.melmera.ddc.ra;

import javax.resource.spi.ConnectionRequestInfo;

/**

 Connection request information; allows for configuration of the
 transaction context in which the connection handle is used.
 Write-timing modes are 1, 2 and 4; lock-on-read is 8, no lock is 16.
 *
 */
public class ConnectionInfo implements ConnectionRequestInfo {
    /* ---- Constants and Static Fields  ---- */
    
    // current defaults
    private static int _defaultWriteTiming = 2;
    /**
     * Default modes OR to 2 | 16 = 18: the middle write timing with no lock on read.
     */
    private static int _defaultLockOnRead = 16;
    
    /* ---- Instance Fields  ---- */
    // mode flags    
    private int m_modes;
    
    /* ---- Public Methods  ---- */
    /**
     * Sets new default transaction modes
     * @param writeTiming
     * @param lockOnRead
     */
    public static void setDefaultTransactionModes(int writeTiming, boolean lockOnRead) {
        // Write timing is checked first, so an invalid value throws before either default changes.
        // The pair is not passed through validate here. A default of 4 with lock-on-read is
        // rejected only when a constructor combines them.
        _defaultWriteTiming = ConnectionInfo.getWriteTimingMode(writeTiming);
        _defaultLockOnRead = ConnectionInfo.getLockOnReadMode(lockOnRead);
    }
    /**
     * Gets the most recently set transaction modes
     * @return the default mode flags
     */
    public static int getDefaultTransactionModes() {
        // One write-timing flag OR one lock flag. For example, 4 | 8 = 12.
        return (_defaultWriteTiming | _defaultLockOnRead);
    }
    /**
     * Gets the information specific to this connection
     * @return the mode flags
     */
    public int getModes() {
        return m_modes;
    }
    /**
     * Evaluates equality of two objects
     * @param o
     * @return true if o has the same class and modes
     *
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object o) {
        // quick tests for null pointers and type equality -- use getClass 
        // (as different from instance of) to be really rigorous 
        if ((o == null) ||
            (getClass() != o.getClass())) {
            
            return false;
        }
        
        ConnectionInfo ci = (ConnectionInfo) o;
        boolean equals = false;
        
        // Only the mode flags are compared, so infos built by different constructors are equal
        // when their flags match.
        if (m_modes == ci.m_modes) {
            equals = true;
        }
        
        return equals;
    }
    /**
     * Hash code distinguishing a particular implementation instance from all
     * others that are semantically different
     * 
     * @return the mode flags
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Consistent with equals because both depend only on m_modes.
        return m_modes;
    }

    /* ---- Private Methods  ---- */
    
    /**
     * Converts a boolean value into one that can be OR'd into set
     * @param lockOnRead
     * @return the lock on read mode flag
     */    
    private final static int getLockOnReadMode(boolean lockOnRead) {
        // Exactly one of the two lock flags is always set.
        return (lockOnRead) ? 8 : 16;
    }
    /**
     * Gets write timing mode (required to be in legal range), exception if not
     * @param wt
     * @return the write timing mode
     */
    private final static int getWriteTimingMode(int wt) throws
        IllegalStateException {
            
        // Only the single-bit values 1, 2 and 4 are accepted. Combinations such as 3 throw.
        if ((wt != 1) &&
            (wt != 2) &&
            (wt != 4)) {
                
            throw new IllegalStateException("Invalid write-timing mode: " + wt);
        }
        
        return wt;
    }
    /**
     * Validates mode set
     * @param modes
     * @return the validated modes
     */
    private final static int validate(int modes) throws IllegalStateException {
        // write-never (4) combined with lock-on-read (8) is not supported
        if ((modes) == 12) {
            throw new IllegalStateException(
                "Invalid transaction mode combination: " +
                "WRITE_NEVER + LOCK_ON_READ");
        }
        
        return modes;        
    }
    /**
     * Specific client-controlled transaction modes
     * @param writeTiming
     * @throws IllegalStateException
     */
    public ConnectionInfo(int writeTiming) throws IllegalStateException {
        // Lock-on-read comes from the current default. ConnectionInfo(4) throws whenever the
        // default has been set to lock on read.
        m_modes = ConnectionInfo.validate(ConnectionInfo.getWriteTimingMode(writeTiming) |
            ConnectionInfo._defaultLockOnRead);
    }
    /**
     * Specific client-controlled transaction modes
     * @param lockOnRead
     * @throws IllegalStateException
     */
    public ConnectionInfo(boolean lockOnRead) throws IllegalStateException {
        // Write timing comes from the current default. ConnectionInfo(true) throws when the
        // default write timing is 4.
        m_modes = ConnectionInfo.validate(ConnectionInfo._defaultWriteTiming |
            ConnectionInfo.getLockOnReadMode(lockOnRead));
    }
    /**
     * Specific client-controlled transaction modes
     * @param writeTiming
     * @param lockOnRead
     * @throws IllegalStateException
     */
    public ConnectionInfo(int writeTiming, boolean lockOnRead) throws IllegalStateException {
        // For example, (1, true) gives 1 | 8 = 9, and (4, true) gives 12, which is rejected.
        m_modes = ConnectionInfo.validate(ConnectionInfo.getWriteTimingMode(writeTiming) |
            ConnectionInfo.getLockOnReadMode(lockOnRead));
    }
}  // ConnectionInfo
