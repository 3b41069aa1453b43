/* Stand-in for WebLogic: the startup class interface the server runs at boot. */
package weblogic.common;

import java.util.Hashtable;

public interface T3StartupDef {
    void setServices(T3ServicesDef services);

    String startup(String name, Hashtable args) throws Exception;
}
