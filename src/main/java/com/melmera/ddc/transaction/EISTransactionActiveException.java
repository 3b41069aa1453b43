package com.melmera.ddc.transaction;

import javax.resource.ResourceException;

/**
 * Thrown when the container transaction already has its EIS transaction running.
 */
public class EISTransactionActiveException extends ResourceException {
    public EISTransactionActiveException(String message) {
        super(message);
    }
}  // EISTransactionActiveException
