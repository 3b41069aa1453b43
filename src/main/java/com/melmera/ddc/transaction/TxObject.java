package com.melmera.ddc.transaction;

/**
 * <code>TxObject</code> encapsulates a native transaction object.
 *
 */
public interface TxObject {
/**
 * Activates a native transaction on this thread and begins it.
 *
 */
public void begin() throws NativeTxException;
/**
 * Activates a native transaction on this thread and attempts to commit 
 * the transaction.
 *
 */
public void commit() throws NativeTxException;
/**
 * Activates a native transaction on this thread and rolls it back.
 *
 */
public void rollback() throws NativeTxException;
} // end TxObject.java
