package com.melmera.ddc.pdo;

/**
 * Failure of a PDO operation.
 */
public class PDOException extends Exception {
    public PDOException(String message) {
        super(message);
    }

    public PDOException(String message, Throwable cause) {
        super(message, cause);
    }
}  // PDOException
