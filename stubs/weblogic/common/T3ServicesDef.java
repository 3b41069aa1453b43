/* Stand-in for WebLogic: the server's services handed to a startup class. */
package weblogic.common;

public interface T3ServicesDef {
}
