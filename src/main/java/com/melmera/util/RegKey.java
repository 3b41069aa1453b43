package com.melmera.util;

import com.melmera.container.internal.NativeLibrary;

/** This object is used to read and write to the Windows Registry. The application creates
 * the Registry keys it needs and sets values for the keys.
 *   
 * A Registry key may contain value entries and subkeys.
 *   
 */
@SuppressWarnings("PMD")
public class RegKey implements NativeLibrary {
	
	// ----- The following are defintions for root keys ----------

	public static final int CLASSES_ROOT    = 0x80000000;
	public static final int CURRENT_USER    = 0x80000001;
	public static final int LOCAL_MACHINE   = 0x80000002;
	public static final int USERS           = 0x80000003;
	public static final int PERFORMANCE_DATA= 0x80000004;
	public static final int CURRENT_CONFIG  = 0x80000005;
	public static final int DYN_DATA        = 0x80000006;

	// ----- The following are definitions for registry notify parameters
    // ----- they can be OR'd together
    public static final int REG_NOTIFY_CHANGE_NAME       = 0x0001;
    public static final int REG_NOTIFY_CHANGE_ATTRIBUTES = 0x0002;
    public static final int REG_NOTIFY_CHANGE_LAST_SET   = 0x0004;
    public static final int REG_NOTIFY_CHANGE_SECURITY   = 0x0008;

	/**
	 * Passed as nflags to the native open and create calls, as exists() does with accessRead.
	 */
	public static final int accessRead = 0x0001;
	public static final int accessWrite = 0x0002;


	private String strKeyName;
	private int    hkey;
	/**
	 * True only between a successful native open or create and close(). Most methods check it
	 * before they use hkey.
	 */
	private boolean validKey;

	// Load the native registry libraries
	static {
		// Runs at class initialization. If either library cannot be found, System.loadLibrary
		// throws UnsatisfiedLinkError and no RegKey can be used.
		System.loadLibrary("ps-util-vc-v8_50");
		System.loadLibrary("ps-jni-vc-v8_50");
	}
	
	public
	RegKey(RegKey parent, String keyname, int nflags) throws RegKeyException, RegKeyNotFoundException {
		// Uses the parent's handle without checking it, so the parent must still be open.
		this(parent.hkey, keyname, nflags, false);
	}
	
	public
	RegKey(int hkey, String keyname, int nflags) throws RegKeyException, RegKeyNotFoundException {
		this(hkey, keyname, nflags, false);
	}
	
	public
	RegKey(RegKey parent, String keyname, int nflags, boolean bOpenExisting) throws RegKeyException,RegKeyNotFoundException {
		this(parent.hkey, keyname, nflags, bOpenExisting);
	}
	
	public
	RegKey(int hKey, String keyname, int nflags, boolean bOpenExisting) throws RegKeyException,RegKeyNotFoundException {
		// Names may use '/' or '\' as separators. With bOpenExisting set, the key is only opened;
		// otherwise regCreateKey is called.
		initFields();
		// convert the keyname to backslash format
		keyname = keyname.replace('/', '\\');			
		// get a handle to the registry subtree
		if (bOpenExisting == true)		
			this.hkey = regOpenKey(hKey, keyname, nflags);
		else
			this.hkey = regCreateKey(hKey, keyname, nflags);
		this.strKeyName = keyname;
		// Reached only if the native call returned a handle without throwing.
		this.validKey = true;
	}


	/**
	 * Returns the name of the Key locating in the registry.
	 *@return String name of the key.
	 */
	public String
	getKeyName() {
		return strKeyName;
	}

	// Reads the data of a string value entry of this key.
	public synchronized String
	getStringValue(String strValue) throws RegKeyException,RegKeyIncompatibleTypeException {
		if(!validKey)
			throw new RegKeyException("not a valid key");

		return regQueryStringValue(hkey, strValue);
	}

	public String
	getStringValue(String strValue, String strDefault) {
		try {
			return getStringValue(strValue); 
		}
		catch(RegKeyException re) {
		}

		return strDefault;
	}
	
	/**
	 * Tests for the existence of a key on this machine.
	 * @param rootHKey  root subhkey as defined by the RegKey.XXX
	 * @param keyname   key name to search for
	 *
	 * @return true     key is found
	 * @return false    key is not found
	 */
	static public boolean
	exists(int rootHKey, String keyname)
		throws RegKeyException {
		
		try {
			// Opened with accessRead and closed immediately. Only RegKeyNotFoundException means
			// the key is absent; any other RegKeyException reaches the caller.
			RegKey rk = new RegKey(rootHKey, keyname, RegKey.accessRead, true);
			rk.close();
		} catch (RegKeyNotFoundException rknfe) {
			return false;
		}
		
		return true;
	}


	/** close the registry key.  call this before the RegKey is garbage collected.
	 */
	public synchronized void
	close() {
		// Idempotent. A second close, or finalize after close, does not release the handle again.
		if(!validKey)
			return;

		regCloseKey(hkey);
		validKey = false;
	}
	
	/**
	 * Renames a subkey.
	 * @param oldKeyName old subkey name
	 * @param newKeyName new subkey name
	 */
	public synchronized void
	renameSubKey(String oldKeyName, String newKeyName) throws RegKeyException {
		if(!validKey)
			throw new RegKeyException("not a valid key");
		regRenameSubKey(hkey, oldKeyName, newKeyName);
	}
	
	/*
	 * Deletes a value entry from a key.
	 * @param name name of the value entry to delete
	 */
	public synchronized void
	deleteValue(String name) throws RegKeyException {
		if (!validKey) {
			throw new RegKeyException("not a valid key");
		}
		regDeleteValue(hkey, name);
	}
	
	/**
	 * Deletes a subkey
	 * @param name name of the subkey to delete
	 */
	public synchronized void
	deleteSubKey(String name) throws RegKeyException {
		if (!validKey) {
			throw new RegKeyException("not a valid key");
		}
		regDeleteSubKey(hkey, name);
	}

	protected synchronized void
	finalize() {
	    // Releases the handle only if close() was never called.
	    if (!validKey)
	        return;
	        
	    regCloseKey(hkey);
	}
	
	public synchronized void
	waitForChange(boolean watchSubTree, int nFlags)
			throws RegKeyException {
		// Holds this key's lock for the whole native call, so other synchronized methods on this
		// key wait until it returns. nFlags takes REG_NOTIFY_* values OR'd together.
		regWaitForChange(hkey, watchSubTree, nFlags);
	}

	/**
	 * Enumerates the subkeys of this key.
	 * @return Iterator with values of type String
	 */
	public
	RegKeyIterator
	enumSubKeys() {
	    // The iterator reads through this key. true selects subkeys and false selects value
	    // entries.
	    return new RegKeyIterator(this, true);
	}
	
	/**
	 * Enumerates the value entries of this key.
	 * @return Iterator with values of type String
	 */
	public
	RegKeyIterator
	enumValues() {
	    return new RegKeyIterator(this, false);
	}
	
	protected synchronized int
	getHandle() throws RegKeyException {
		// Refuses to hand out a handle once the key is closed.
		if(!validKey)
			throw new RegKeyException("not a valid key");

		return hkey;
	}	

	/**
	 * Gets a boolean value.
	 * Internally the value is stored as a string and the str->boolean
	 * conversion is left to Java.
	 * @param strVal name of the value.
	 */
	public boolean
	getBooleanValue(String strVal) throws RegKeyException,RegKeyIncompatibleTypeException  {
		// Boolean.valueOf gives true only for "true" in any letter case. Null or any other text
		// gives false.
		return Boolean.valueOf(getStringValue(strVal)).booleanValue();
	}

	public boolean
	getBooleanValue(String strVal, boolean bDefault) {
		try {
			return getBooleanValue(strVal); 
		}
		catch(RegKeyException re) {
		}

		return bDefault;
	}
	/*
	 * Gets a value entry of type Int.
	 * @param strVal name of the value entry.
	 * @throw RegKeyException  if there is any problem in querying the value of the int
     * @return the int value of the entry.
	 */
	public synchronized int
	getIntValue(String strVal) throws RegKeyException {
		if(!validKey)
			throw new RegKeyException("not a valid key");
        
        // will only get here if previous call is successful
        return regQueryIntValue(hkey, strVal);

	}

	/**
	 * Gets an int value.
	 * @param strVal name of the value.
	 */
	public int
	getIntValue(String strVal, int nDefault) throws RegKeyException{
		try {
			// Any RegKeyException yields nDefault instead of propagating.
			return getIntValue(strVal); 
		}
		catch(RegKeyException re) {
		}
	
		return nDefault;
	}


	/*
	 * Sets a String value.
	 * @param strVal String value containing the new value entry.
	 */
	public synchronized void
	setValue(String strVal, String strData) throws RegKeyException,RegKeyIncompatibleTypeException {
		if(!validKey)
			throw new RegKeyException("not a valid key");
		
		regSetStringValue(hkey, strVal, strData);
	}

	/*
	* Sets a integer value.
	* @param strVal String value containing the new value entry.
	*/
	public synchronized void
	setValue(String strVal, int nData)throws RegKeyException {
		if(!validKey)
			throw new RegKeyException("not a valid key");

		regSetIntValue(hkey, strVal, nData);

	}

	/*
	* Sets a boolean value.
	* @param strVal String value containing the new value entry.
	*/
	public synchronized void
	setValue(String strVal, boolean bData) throws RegKeyException {
		if(!validKey)
			throw new RegKeyException("not a valid key");

		// default string formatting of a boolean is "true" or "false",
		// which is what getBooleanValue parses.
		regSetStringValue(hkey, strVal, String.valueOf(bData));
	}

	protected native void regCloseKey(int hkey);
	protected native int regCreateKey(int hkey, String keyname, int nFlags)
		throws RegKeyException;

	protected native int regOpenKey(int hkey, String keyname, int nFlags)
		throws RegKeyException;

	protected native  void regRenameSubKey(int hkey, String oldname, String newname)
		throws RegKeyException;
	protected native  void regDeleteSubKey(int hkey, String keyname) 
		throws RegKeyException;

	protected native  void regDeleteValue(int hkey, String strValue)
		throws RegKeyException;
	
	protected native int regQueryIntValue(int hkey, String strValue)  
		throws RegKeyException;
		
	protected native String regQueryStringValue(int hkey,String strValue) 
		throws RegKeyIncompatibleTypeException, RegKeyException;
		
	protected native void regSetIntValue(int hkey, String value, int nNum);
		
	protected native void regSetStringValue(int hkey, String value, String strValue) 
		throws RegKeyIncompatibleTypeException; 
				
	protected native void regWaitForChange(int hkey, boolean watchSubTree, int nFlags)
		throws RegKeyException;

	private final void initFields() {
		// strKeyName stays "" and validKey stays false until the constructor's native call
		// succeeds.
		strKeyName   = "";
		validKey     = false;
		return;
	}
}
