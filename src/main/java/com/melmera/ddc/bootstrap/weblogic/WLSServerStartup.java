package com.melmera.ddc.bootstrap.weblogic;

import com.melmera.ddc.bootstrap.DDCServiceMgr;
import com.melmera.ddc.log.weblogic.WLSLog;

import java.util.Hashtable;

import javax.naming.InitialContext;

import weblogic.common.T3ServicesDef;
import weblogic.common.T3StartupDef;
import weblogic.management.MBeanHome;

/**

 EdgeXtend Startup hook for WebLogic server.
 Instantiates the EdgeXtend Service Manager,
 which in turn will initialize other EdgeXtend components.
 *
 */
public class WLSServerStartup implements T3StartupDef {
	/**
	 * Service access interface
	 */
	private T3ServicesDef services;

	public WLSServerStartup() {
		super();
	}

	/**
	 * Set access to WebLogic environment services
	 *
	 * @param	services	service access interface
	 */
	public void setServices(T3ServicesDef services) {
		this.services = services;
	}

	/**
	 * Initialization/Startup hook.
	 * Retrieve the EdgeXtend configuration file URL and the required
	 * EdgeXtend class hierarchy from the Startup properties.
	 *
	 * @param	name	service
	 * @param	props	startup properties hash table
	 *
	 * @returns	"ok" if succeeded
	 *
	 * @throws	Exception	if failed
	 */
	public String startup(String name, Hashtable props) throws Exception {
		// Missing or empty startup properties are rejected before the JNDI lookup or any Service
		// Manager call, so a misconfigured server fails without partially initializing anything.
		try {
			// Critical test for EdgeXtend configuration file URL
			String configFilePath = (String) props.get("configFile");

			if ((configFilePath == null) || configFilePath.equals("")) {
				throw new Exception("Required configuration file URL value not specified for EdgeXtend Startup class");
			}

			// Critical test for Persistence Home
			String persistenceHome = (String) props.get("persistenceHome");

			if ((persistenceHome == null) || persistenceHome.equals("")) {
				throw new Exception("Required persistenceHome value not specified for EdgeXtend Startup class");
			}

			// Critical test for EdgeXtend classes
			String classSpecifier = (String) props.get("serverClasses");

			if ((classSpecifier == null) || classSpecifier.equals("")) {
				throw new Exception("Required serverClasses value not specified for EdgeXtend Startup class");
			}

			// Get the current server name from the JNDI context
			InitialContext ic = new InitialContext();
			// The local MBean home supplies the server name that configureServersInfo needs
			// further down.
			MBeanHome mbHome = (MBeanHome) ic.lookup("weblogic.management.home.localhome");
			String serverName = mbHome.getMBeanServer().getServerName();

			// Instantiate the EdgeXtend Service Manager
			DDCServiceMgr.initialize(new WLSLog("EdgeXtend"), true);

			// Initialize the Service Manager
			DDCServiceMgr.getInstance().parseConfigFile(
					configFilePath,
					persistenceHome);

			// Configure auxiliary services components
			DDCServiceMgr.getInstance().configureServersInfo(serverName);
			DDCServiceMgr.getInstance().configureDBConnections();
			DDCServiceMgr.getInstance().configureCacheSyncService();

			// Register EdgeXtend classes
			DDCServiceMgr.getInstance().registerClasses(classSpecifier);

			// Activate DDC services
			DDCServiceMgr.getInstance().startDirectAlert();
			// Services start only after classes are registered. A failure at any step skips
			// everything after it.
			DDCServiceMgr.getInstance().start();

			// No exceptions thrown before --> report success
			return "ok";
		} catch (Exception e) {
			// The error is printed here and then rethrown unchanged, so the server still sees the
			// startup failure.
			System.out.println("EdgeXtend startup detected error.\nException: " + e);
			e.printStackTrace();
			throw e;
		}
	}
}
