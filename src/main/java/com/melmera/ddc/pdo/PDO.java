/*
 * Declares the operations a persistent data object exposes: loading, storing, locking, removal,
 * access to its key and state, and a per-instance clearing policy, with every failure reported as
 * PDOException.
 */
package com.melmera.ddc.pdo;

import com.melmera.ddc.state.EntityState;

/**

 PDO State Management API.
 *
 */
public interface PDO {
    void load() throws PDOException;
    void store() throws PDOException;
    void lock() throws PDOException;
    boolean isLocked() throws PDOException;
    void remove() throws PDOException;

    Object getPrimaryKey() throws PDOException;
    EntityState getState(int stateType) throws PDOException;
    void setState(EntityState newState) throws PDOException;

    void setClearingPolicy(int p) throws PDOException;
    int getClearingPolicy() throws PDOException;
}
