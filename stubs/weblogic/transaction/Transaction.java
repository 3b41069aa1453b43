/*
 * Stand-in for WebLogic's JTA: one transaction. Its commit and rollback complete each enlisted
 * LocalTransaction, then run the synchronizations registered with it.
 */
package weblogic.transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

public class Transaction {
    private static final AtomicLong m_nextXid = new AtomicLong();

    private final Long m_xid = m_nextXid.incrementAndGet();
    private final Map<String, Object> m_properties = new HashMap<>();
    private final List<LocalTransaction> m_enlisted = new ArrayList<>();
    private final List<Runnable> m_afterCompletion = new ArrayList<>();

    Transaction() {
    }

    /**
     * Gives a Long taken from a counter, unlike WebLogic, whose getXID gives an Xid.
     */
    public Object getXID() {
        return m_xid;
    }

    public Object getProperty(String name) {
        return m_properties.get(name);
    }

    public void setProperty(String name, Object value) {
        m_properties.put(name, value);
    }

    public void enlist(LocalTransaction localTx, Runnable afterCompletion) {
        m_enlisted.add(localTx);
        m_afterCompletion.add(afterCompletion);
    }

    /**
     * Fails with a ResourceException, unlike JTA's commit, which declares RollbackException and
     * the heuristic exceptions.
     */
    public void commit() throws ResourceException {
        complete(true);
    }

    public void rollback() throws ResourceException {
        complete(false);
    }

    private void complete(boolean commit) throws ResourceException {
        try {
            for (LocalTransaction localTx : m_enlisted) {
                if (commit) {
                    localTx.commit();
                } else {
                    localTx.rollback();
                }
            }
        } finally {
            TxHelper.end();
            m_afterCompletion.forEach(Runnable::run);
        }
    }

    public String toString() {
        return "Transaction[xid=" + m_xid + "]";
    }
}
