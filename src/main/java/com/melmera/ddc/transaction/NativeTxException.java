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
	String message = super.getMessage();
	Exception linked = getLinkedException();
	if (linked != null) {
		// Message "A" with linked message "B" reads "A: B". The ContainerException constructor
		// sets both from the same text, so "busy" reads "busy: busy".
		message = message + ": " + linked.getMessage();
	}
	return message;
}

/**
 * Returns linked resource exception, if there is one, else null.
 *
 * @return linked resource exception or null.
 *
 */
public Throwable getCause() {
	// Makes the linked exception visible to standard cause chaining.
	return getLinkedException();
}

/**
 * Prints the receiver's message and stack trace, followed by the linked
 * exception's stack trace, on the print stream you specify.
 *
 */
public void printStackTrace(java.io.PrintStream s) {
	super.printStackTrace(s);
	java.lang.Exception ex = getLinkedException();
	if (ex != null) {
		// The linked trace follows the receiver's own trace on the same stream.
		s.println("\nNested Exception Stack Trace:");
		ex.printStackTrace(s);
	}
	return;
}

/**
 * Prints the receiver's message and stack trace, followed by the linked
 * exception's stack trace, on the print writer you specify.
 *
 */
public void printStackTrace(java.io.PrintWriter s) {
	super.printStackTrace(s);
	java.lang.Exception ex = getLinkedException();
	if (ex != null) {
		s.println("\nNested Exception Stack Trace:");
		ex.printStackTrace(s);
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
 * @param ce com.melmera.container.ContainerException - exception to link.
 *   
 */
public NativeTxException(com.melmera.container.ContainerException ce) {
	super(ce.getMessage());
	setLinkedException(ce);
}
} // end NativeTxException.java
