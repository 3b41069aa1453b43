package com.melmera.util;

/** Thrown for a registry key that does not exist. */
public class RegKeyNotFoundException extends RegKeyException {
	public RegKeyNotFoundException(String message) {
		super(message);
	}
}
