package com.melmera.ddc.transaction;

import javax.resource.ResourceException;

/**
 * Thrown when an operation needs a container transaction and none is active.
 */
public class NoActiveTransactionException extends ResourceException {
    public NoActiveTransactionException(String message) {
        super(message);
    }
}  // NoActiveTransactionException
