package com.melmera.ddc.bootstrap;

import com.melmera.ddc.log.Log;
import com.melmera.ddc.log.LogMgr;
import com.melmera.ddc.pdo.PDO;
import com.melmera.ddc.ra.AbsLocalTransactionImpl;
import com.melmera.ddc.ra.ConnectionInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.spi.EISSystemException;

/**

 The Service Manager: reads the configuration file, configures the servers,
 the DB connection modes and the cache sync service, registers the
 persistent classes and starts the services.
 *
 */
public final class DDCServiceMgr {
    /* ---- Constants and Static Fields  ---- */
    private static final String m_cname = DDCServiceMgr.class.getName();

    private static DDCServiceMgr m_instance = null;

    /* ---- Instance Fields  ---- */
    // the configuration file's properties
    private Properties m_config;
    // this server and the other listed servers
    private String m_serverName;
    private List m_peers;
    private List m_registeredClasses;
    private boolean m_directAlertStarted;

    /* ---- Public Methods  ---- */
    /**
     * Creates the one instance and installs the log.
     *
     * @param log
     * @param managed true inside an application server
     */
    public static synchronized void initialize(Log log, boolean managed) {
        LogMgr.setLog(log);
        m_instance = new DDCServiceMgr();
        LogMgr.trace().log(m_cname, "initialize", "Service Manager created, managed:",
            Boolean.valueOf(managed));
    }

    public static synchronized DDCServiceMgr getInstance() {
        return m_instance;
    }
    /**
     * Reads the configuration file, a properties file.
     *
     * @param configFile its URL; a relative one is resolved against persistenceHome
     * @param persistenceHome the persistence home folder
     * @throws ResourceException if the file can't be read
     */
    public void parseConfigFile(String configFile, String persistenceHome)
        throws ResourceException {
        try {
            String home = new File(persistenceHome).getAbsoluteFile().toURI().toString();
            URL url = new URL(new URL(home.endsWith("/") ? home : (home + "/")), configFile);

            Properties config = new Properties();
            try (InputStream in = url.openStream()) {
                config.load(in);
            }
            m_config = config;
            LogMgr.core().log(m_cname, "parseConfigFile", "Read configuration file:", url);
        } catch (Exception e) {
            ResourceException exception = new EISSystemException(
                "Unable to read configuration file " + configFile + ": " + e);
            exception.setLinkedException(e);
            throw exception;
        }
    }
    /**
     * Finds this server among the configured servers; the others are its peers.
     *
     * @param serverName
     * @throws ResourceException if the server is not listed
     */
    public void configureServersInfo(String serverName) throws ResourceException {
        List peers = new ArrayList();
        boolean listed = false;

        for (String server : m_config.getProperty("servers", "").split(",")) {
            server = server.trim();
            if (server.equals(serverName)) {
                listed = true;
            } else if (!server.equals("")) {
                peers.add(server);
            }
        }
        if (!listed) {
            throw new EISSystemException("Server " + serverName +
                " is not listed in the configuration's servers");
        }

        m_serverName = serverName;
        m_peers = peers;
        LogMgr.core().log(m_cname, "configureServersInfo", "Server " + serverName + ", peers:", peers);
    }
    /**
     * Sets the default transaction modes from writeTiming and lockOnRead;
     * a key left out keeps its current default.
     */
    public void configureDBConnections() {
        String writeTiming = m_config.getProperty("writeTiming");
        String lockOnRead = m_config.getProperty("lockOnRead");
        int modes = ConnectionInfo.getDefaultTransactionModes();

        if ((writeTiming != null) || (lockOnRead != null)) {
            ConnectionInfo.setDefaultTransactionModes(
                (writeTiming != null) ? Integer.parseInt(writeTiming.trim()) : (modes & 7),
                (lockOnRead != null) ? Boolean.parseBoolean(lockOnRead.trim()) : ((modes & 8) != 0));
        }
        LogMgr.core().log(m_cname, "configureDBConnections", "Default transaction modes:",
            Integer.valueOf(ConnectionInfo.getDefaultTransactionModes()));
    }
    /**
     * Gives the cache sync service the peers of this server.
     */
    public void configureCacheSyncService() {
        // the synchronization traffic itself belongs to the native engine and is not rebuilt here
        LogMgr.core().log(m_cname, "configureCacheSyncService", "Cache sync peers of " +
            m_serverName + ":", m_peers);
    }
    /**
     * Registers the persistent classes.
     *
     * @param classSpecifier comma-separated class names
     * @throws ResourceException if a class can't be loaded or is no PDO
     */
    public void registerClasses(String classSpecifier) throws ResourceException {
        for (String name : classSpecifier.split(",")) {
            name = name.trim();
            Class cls;

            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                ResourceException exception = new EISSystemException("Class not found: " + name);
                exception.setLinkedException(e);
                throw exception;
            }
            if (!PDO.class.isAssignableFrom(cls)) {
                throw new EISSystemException("Class " + name + " does not implement " +
                    PDO.class.getName());
            }

            m_registeredClasses.add(cls);
            LogMgr.core().log(m_cname, "registerClasses", "Registered class:", name);
        }
    }
    /**
     * Starts the DirectAlert service.
     */
    public void startDirectAlert() {
        // the alert delivery itself belongs to the native engine and is not rebuilt here
        m_directAlertStarted = true;
        LogMgr.core().log(m_cname, "startDirectAlert", "DirectAlert started");
    }
    /**
     * Starts the services: the one-time process start of the transaction
     * machinery.
     */
    public void start() {
        AbsLocalTransactionImpl.initialize();
        LogMgr.core().log(m_cname, "start", "Services started, classes registered:", m_registeredClasses);
    }

    /* ---- Private Methods  ---- */
    private DDCServiceMgr() {
        initFields();
    }

    private final void initFields() {
        m_config = null;
        m_serverName = null;
        m_peers = null;
        m_registeredClasses = new ArrayList();
        m_directAlertStarted = false;
    }
}  // DDCServiceMgr
