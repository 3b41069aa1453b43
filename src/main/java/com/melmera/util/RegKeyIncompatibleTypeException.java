package com.melmera.util;

/** Thrown for a registry value read as a type other than its own. */
public class RegKeyIncompatibleTypeException extends RegKeyException {
	public RegKeyIncompatibleTypeException(String message) {
		super(message);
	}
}
