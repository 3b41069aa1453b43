/*
 * Tags the transaction manager's context string with a unique "TX<n>" value when an instance is
 * built, and later checks that the context still carries it. The constructor takes n from a shared
 * static counter and writes the tag; verify reads it back and throws on a mismatch. Container
 * errors in either step are only logged.
 */
package com.melmera.ddc.transaction;

import com.melmera.container.ContainerException;
import com.melmera.container.internal.NativeTransaction;
import com.melmera.container.internal.NativeTransactionMgr;
import com.melmera.ddc.log.LogMgr;

@SuppressWarnings("PMD")
public class NativeTxDebug {
private final static String m_cname;
private static long txidcnt;
private long m_txid;
private static com.melmera.container.internal.NativeTransactionMgr m_txMgr;
/**
 * Post-increment under the class lock, so ids start at 0 and concurrent constructors never share
 * one: the first instance gets TX0, the next TX1.
 */
private static final synchronized long nextId() {return txidcnt++;}

public void verify() throws NativeTxException {
	try {
		String contextString = m_txMgr.getContextString();
		if (!contextString.equals("TX" + m_txid)) {
			throw new NativeTxException("Expected TX" + m_txid + " but found " + m_txMgr.getContextString());
		}
	} catch (ContainerException ce) {
		LogMgr.core().log(m_cname, "constructor", ce.getMessage());
	}
	return;
}

private final void initFields() {
	m_txid = 0L;
	return;
}

public NativeTxDebug(NativeTransaction existingTx) throws NativeTxException {
	initFields();
	if (existingTx != null) {
		throw new NativeTxException("Expected null existing TX but found non-null");
	}
	m_txid = nextId();
	try {
		m_txMgr.setContextString("TX" + m_txid);
	} catch (ContainerException ce) {
		LogMgr.core().log(m_cname, "constructor", ce.getMessage());
	}
	return;
}

static Class nativeTxDebugClass;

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
	Class clsobj = nativeTxDebugClass;
	if (clsobj == null) {
		// The component type of the array class named here is this class itself, whose name
		// becomes the logging source m_cname.
		clsobj = NativeTxDebug.loadClass("[Lcom.melmera.ddc.transaction.NativeTxDebug;"
				, false);
		nativeTxDebugClass = clsobj;
	}
	m_cname = clsobj.getName();
	txidcnt = 0L;
	m_txMgr = NativeTransactionMgr.getInstance();
}
} // end NativeTxDebug.java
