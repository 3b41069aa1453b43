package com.melmera.ddc.state;

/**
 * State of a persistent entity, as PDO.getState and PDO.setState exchange it.
 */
public interface EntityState {
}  // EntityState
