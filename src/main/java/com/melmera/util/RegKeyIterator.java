package com.melmera.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates over the names of a key's subkeys or of its value entries.
 * A key that is closed or fails to enumerate throws IllegalStateException.
 */
@SuppressWarnings("PMD")
public class RegKeyIterator implements Iterator<String> {

	private RegKey key;
	private boolean subKeys;
	private int index;
	private String next;

	public
	RegKeyIterator(RegKey key, boolean subKeys) {
		initFields();
		this.key = key;
		this.subKeys = subKeys;
		fetch();
	}

	public boolean
	hasNext() {
		return next != null;
	}

	public String
	next() {
		if (next == null)
			throw new NoSuchElementException();
		String name = next;
		fetch();
		return name;
	}

	// Reads the name at index, or null past the last one.
	private void
	fetch() {
		try {
			int hkey = key.getHandle();
			next = subKeys ? regEnumKey(hkey, index) : regEnumValue(hkey, index);
			index++;
		}
		catch (RegKeyException re) {
			throw new IllegalStateException(re.getMessage(), re);
		}
	}

	protected native String regEnumKey(int hkey, int index)
		throws RegKeyException;

	protected native String regEnumValue(int hkey, int index)
		throws RegKeyException;

	private final void initFields() {
		index = 0;
		next = null;
		return;
	}
}
