/*
 * Drives one native transaction per instance through the shared transaction manager: begin starts
 * a transaction and keeps its handle, while commit and rollback finish it and drop the handle.
 * Every operation first re-attaches the held handle with the manager, so the manager's
 * argument-less begin, commit and rollback act on this object's transaction. initialize must run
 * before any instance is used, because the static manager reference stays null until then.
 */
package com.melmera.ddc.transaction;

import com.melmera.container.ContainerException;
import com.melmera.ddc.log.LogMgr;

public final class NativeTxMachine implements TxObject {
private final static String m_cname;
protected static com.melmera.container.internal.NativeTransactionMgr m_txMgr = null;
private static boolean m_initialized = false;
private com.melmera.container.internal.NativeTransaction m_txHolder;

public static synchronized final void initialize() {
	// Guarded by the flag under the class lock, so repeated calls fetch the manager only once.
	if (!m_initialized) {
		m_txMgr = com.melmera.container.internal.NativeTransactionMgr.getInstance();
		com.melmera.container.internal.NativePObjectFactory.getInstance();
		m_initialized = true;
	}
	return;
}

public final void begin() throws NativeTxException {
	try {
		this.activateOnThisThread();
		m_txMgr.begin();
		// The held handle is still null when a fresh instance attaches it above; the new
		// transaction's handle is read back only once begin succeeds.
		m_txHolder = m_txMgr.getNativeTransaction();
		LogMgr.trace().log(m_cname, "begin", "Initiated transaction:", m_txHolder);
	} catch (ContainerException ce) {
		m_txHolder = null;
		throw new NativeTxException(ce);
	}
	return;
}

public final void begin(int modes) throws NativeTxException {
	try {
		this.activateOnThisThread();
		m_txMgr.beginWithMode(modes);
		m_txHolder = m_txMgr.getNativeTransaction();
		LogMgr.trace().log(m_cname, ("begin(" + modes + ')'), "Initiated transaction:", m_txHolder);
	} catch (ContainerException ce) {
		m_txHolder = null;
		throw new NativeTxException(ce);
	}
	return;
}

public final void activate() throws NativeTxException {
	this.activateOnThisThread();
	return;
}

private final void activateOnThisThread() throws NativeTxException {
	try {
		LogMgr.trace().log(m_cname, "activateOnThisThread", "Attaching transaction context:"
			, m_txHolder);
		LogMgr.core().log(m_cname, "activateOnThisThread", "Attaching transaction context:"
			, m_txHolder);
		// Both logs are written on every call before the attach, so a failing attach is still
		// recorded.
		m_txMgr.attachNativeTransaction(m_txHolder, -1);
	} catch (ContainerException ce) {
		throw new NativeTxException(ce);
	}
	return;
}

public final void commit() throws NativeTxException {
	try {
		this.activateOnThisThread();
		LogMgr.trace().log(m_cname, "commit", "Committing transaction:", m_txHolder);
		m_txMgr.commit();
		// On failure the handle is kept, so a later commit or rollback attaches the same
		// transaction again; rollback instead clears it on both paths.
		m_txHolder = null;
	} catch (ContainerException ce) {
		throw new NativeTxException(ce);
	}
	return;
	}

public final void rollback() throws NativeTxException {
	try {
		this.activateOnThisThread();
		LogMgr.trace().log(m_cname, "rollback", "Rolling back transaction:", m_txHolder);
		m_txMgr.rollback();
		m_txHolder = null;
	} catch (ContainerException ce) {
		m_txHolder = null;
		throw new NativeTxException(ce);
	}
	return;
}

private final void initFields() {
	m_txHolder = null;
	return;
}

public NativeTxMachine() {
	initFields();
	m_txHolder = null;
}

static Class nativeTxMachineClass;

static Class loadClass(String p0, boolean p1){
	try {
		java.lang.Class res = Class.forName(p0);
		if (!p1)
			res = res.getComponentType();
		return res;
	} catch (ClassNotFoundException ex) {
		throw new NoClassDefFoundError(ex.getMessage());
	}
}

static{
	Class clsobj = nativeTxMachineClass;
	if (clsobj == null) {
		clsobj = NativeTxMachine.loadClass("[Lcom.melmera.ddc.transaction.NativeTxMachine;"
				, false);
		nativeTxMachineClass = clsobj;
	}
	m_cname = clsobj.getName();
	m_txMgr = null;
	m_initialized = false;
}
} // end NativeTxMachine.java
