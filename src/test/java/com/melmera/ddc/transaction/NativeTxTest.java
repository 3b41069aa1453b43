/*
 * Tests the native transaction helpers over the in-memory engine: a NativeTxMachine that begins a
 * native transaction and can end it from another thread, NativeTxDebug's check of the context
 * string, and the message, cause and trace of a NativeTxException wrapping an engine error. Store
 * contents are checked through readDetached, which sees only what has reached the store.
 */
package com.melmera.ddc.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melmera.container.ContainerException;
import com.melmera.container.internal.NativePObject;
import com.melmera.container.internal.NativeTransactionMgr;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;

public class NativeTxTest {
    private static final NativeTransactionMgr m_txMgr = NativeTransactionMgr.getInstance();

    @BeforeClass
    public static void initialize() {
        NativeTxMachine.initialize();
    }

    /**
     * Detaches any native transaction from this thread before reading, so it sees the store and
     * not changes pending in a transaction; a key with no stored state makes the read throw
     * ContainerException. The thread is left detached.
     */
    private static Object readDetached(String key) throws Exception {
        m_txMgr.attachNativeTransaction(null, -1);
        NativePObject obj = new NativePObject(key);
        obj.read();
        return obj.getState();
    }

    @Test
    public void machineDrivesItsTransactionOnAnyThread() throws Exception {
        NativeTxMachine machine = new NativeTxMachine();
        machine.begin();
        NativePObject obj = new NativePObject("machine");
        obj.setState("committed");
        obj.write();
        // The write waits in the machine's transaction, so the store has nothing yet.
        assertThrows(ContainerException.class, () -> readDetached("machine"));

        Exception[] failure = new Exception[1];
        // The manager attaches transactions per thread, so committing from a fresh thread works
        // only because the machine holds its own transaction; any failure is kept in failure[0]
        // and checked after join.
        Thread other = new Thread(() -> {
            try {
                machine.commit();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        other.start();
        other.join();
        assertEquals(null, failure[0]);
        assertEquals("committed", readDetached("machine"));

        // 1 | 16 writes at once, so the detached read sees the change before the transaction ends,
        // while the store keeps the prior state for undo.
        machine.begin(1 | 16);
        obj.setState("undone");
        obj.write();
        assertEquals("undone", readDetached("machine"));
        // readDetached left this thread detached; activate runs before the rollback, which
        // restores the committed value.
        machine.activate();
        machine.rollback();
        assertEquals("committed", readDetached("machine"));
        // After the rollback the machine has no transaction left to commit.
        assertThrows(NativeTxException.class, machine::commit);
    }

    @Test
    public void debugVerifiesTheContextString() throws Exception {
        m_txMgr.attachNativeTransaction(null, -1);
        NativeTxDebug first = new NativeTxDebug(null);
        first.verify();
        NativeTxDebug second = new NativeTxDebug(null);
        second.verify();
        // Once a second debug object has been made and verified on this thread, the first one's
        // verify fails; with no transaction attached, the manager keeps one context string per
        // thread, so both objects share it.
        NativeTxException e = assertThrows(NativeTxException.class, first::verify);
        assertTrue(e.getMessage(), e.getMessage().startsWith("Expected TX"));

        m_txMgr.begin();
        // The rollback below detaches the transaction that begin attached, so later tests start
        // with none.
        assertThrows(NativeTxException.class, () -> new NativeTxDebug(m_txMgr.getNativeTransaction()));
        m_txMgr.rollback();
    }

    @Test
    public void nestedErrorCarriesTheNativeOne() {
        ContainerException cause = new ContainerException("busy");
        NativeTxException e = new NativeTxException(cause);
        // The message is the cause's message, a colon, then that message again; the trace adds the
        // cause's toString, its class name, a colon and its message, under a Nested Exception
        // Stack Trace heading.
        assertEquals("busy: busy", e.getMessage());
        assertSame(cause, e.getCause());
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        assertTrue(trace.toString().contains("Nested Exception Stack Trace:\n" + cause));
    }
}
