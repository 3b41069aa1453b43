/* Stand-in for WebLogic's JTA: the transaction of the calling thread. */
package weblogic.transaction;

public final class TxHelper {
    private static final ThreadLocal<Transaction> m_current = new ThreadLocal<>();

    private TxHelper() {
    }

    public static Transaction getTransaction() {
        return m_current.get();
    }

    /** Begins a transaction on the calling thread. */
    public static Transaction begin() {
        if (m_current.get() != null) {
            throw new IllegalStateException("A transaction is already active on this thread");
        }
        Transaction tx = new Transaction();
        m_current.set(tx);
        return tx;
    }

    static void end() {
        m_current.remove();
    }
}
