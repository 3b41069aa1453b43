package com.melmera.ddc;

/**
 * Instance clearing policies: when the state of a persistent instance is cleared.
 */
public final class ClearingPolicy {
    /* ---- Constants and Static Fields  ---- */
    public static final int NEVER = 0;
    public static final int AT_COMMIT = 1;
    public static final int AT_ROLLBACK = 2;
    public static final int AT_TRANSACTION_END = 3;

    private static final String[] m_names = {
        "NEVER", "AT_COMMIT", "AT_ROLLBACK", "AT_TRANSACTION_END"
    };

    /* ---- Public Methods  ---- */
    public static boolean isValidPolicy(int policy) {
        return (policy >= NEVER) && (policy <= AT_TRANSACTION_END);
    }

    /**
     * The constant's name, or for any other value a text with the number.
     */
    public static String toString(int policy) {
        return isValidPolicy(policy) ? m_names[policy] : ("UNKNOWN(" + policy + ")");
    }

    private ClearingPolicy() {
    }
}  // ClearingPolicy
