package com.melmera.ddc.transaction;

/**
 * Carries a ContainerException as the ResourceException linked exception and exposes it through
 * getMessage, getCause and the stack-trace printers.
 */
public class NativeTxException extends javax.resource.ResourceException {
/**
 * Prints this <code>NativeTxException</code> and its backtrace to the standard output stream.
 *
 */
public void printStackTrace() {
	// Prints to standard output, not to the standard error stream that Throwable uses by default.
	printStackTrace(System.out);
	return;
}

/**
 * Returns the detail message of this <code>NativeTxException</code> instance.
 * If a linked exception is present, its message
 * is also appended.
 *
 * @return detail message of <code>NativeTxException</code> instance.
 *
 */
public String getMessage() {
	String strobj = super.getMessage();
	Exception cobj2 = getLinkedException();
	if (cobj2 != null) {
		// Message "A" with linked message "B" reads "A: B". The ContainerException constructor
		// sets both from the same text, so "busy" reads "busy: busy".
		strobj = strobj + ": " + cobj2.getMessage();
	}
	return strobj;
}

/**
 * Returns linked resource exception, if there is one, else null.
 *
 * @return linked resource exception or null.
 *
 */
public Throwable getCause() {
	// Makes the linked exception visible to standard cause chaining.
	Throwable cobj2 = getLinkedException();
	return cobj2;
}

/**
 * Prints the receiver's message and stack trace, followed by the linked
 * exception's stack trace, on the print stream you specify.
 *
 */
public void printStackTrace(java.io.PrintStream p0) {
	super.printStackTrace(p0);
	java.lang.Exception ex = getLinkedException();
	if (ex != null) {
		// The linked trace follows the receiver's own trace on the same stream.
		p0.println("\nNested Exception Stack Trace:");
		ex.printStackTrace(p0);
	}
	return;
}

/**
 * Prints the receiver's message and stack trace, followed by the linked
 * exception's stack trace, on the print writer you specify.
 *
 */
public void printStackTrace(java.io.PrintWriter p0) {
	super.printStackTrace(p0);
	java.lang.Exception ex = getLinkedException();
	if (ex != null) {
		p0.println("\nNested Exception Stack Trace:");
		ex.printStackTrace(p0);
	}
	return;
}

/**
 * Public constructor
 * 
 * @param message  java.lang.String 
 *               exception error message.
 */
public NativeTxException(String message) {
	super(message);
}

/**
 * @param newVar com.melmera.container.ContainerException - exception to link.
 *   
 */
public NativeTxException(com.melmera.container.ContainerException newVar) {
	super(newVar.getMessage());
	setLinkedException(newVar);
}
} // end NativeTxException.java
