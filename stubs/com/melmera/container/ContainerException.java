/* Stand-in for the native persistence engine: its checked failure. */
package com.melmera.container;

public class ContainerException extends Exception {
    public ContainerException(String message) {
        super(message);
    }
}
