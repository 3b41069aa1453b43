package com.melmera.util;

/** Thrown when a registry operation fails. */
public class RegKeyException extends Exception {
	public RegKeyException(String message) {
		super(message);
	}
}
