/*
 * Runs WLSServerStartup against a temporary persistence home holding a written properties file,
 * then checks the default transaction modes it leaves and the errors it refuses with. Default
 * modes are static, so restoreDefaults resets them to write timing 2 without lock on read after
 * every test, keeping one test's configuration from leaking into the next.
 */
package com.melmera.ddc.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melmera.ddc.bootstrap.weblogic.WLSServerStartup;
import com.melmera.ddc.ra.ConnectionInfo;
import com.melmera.ddc.transaction.NativeTxMachine;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weblogic.management.MBeanHome;

public class WLSServerStartupTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void restoreDefaults() {
        ConnectionInfo.setDefaultTransactionModes(2, false);
    }

    /**
     * A null config writes no file, so the configuration cannot be read; a null classes leaves the
     * serverClasses key out.
     */
    private String startup(String server, String config, String classes) throws Exception {
        if (config != null) {
            Files.writeString(new File(home.getRoot(), "ddc.properties").toPath(), config);
        }
        new InitialContext().rebind("weblogic.management.home.localhome", new MBeanHome(server));
        Hashtable props = new Hashtable();
        props.put("configFile", "ddc.properties");
        props.put("persistenceHome", home.getRoot().getPath());
        if (classes != null) {
            props.put("serverClasses", classes);
        }
        WLSServerStartup startup = new WLSServerStartup();
        startup.setServices(null);
        return startup.startup("DDCStartup", props);
    }

    @Test
    public void startupConfiguresAndStartsTheServices() throws Exception {
        assertEquals("ok", startup("beta", "servers=alpha, beta\nwriteTiming=1\nlockOnRead=true\n",
            "com.melmera.example.Item"));
        // 1 | 8 = 9: writeTiming sits in the low three bits, and lockOnRead=true adds bit 8.
        assertEquals(1 | 8, ConnectionInfo.getDefaultTransactionModes());

        // A native transaction begins and commits only once startup has started the services.
        NativeTxMachine machine = new NativeTxMachine();
        machine.begin();
        machine.commit();
    }

    @Test
    public void keyLeftOutKeepsItsDefault() throws Exception {
        // The starting modes are 1 | 8 = 9; the config sets only writeTiming=4, so lockOnRead
        // keeps bit 8 and the result is 4 | 8 = 12.
        ConnectionInfo.setDefaultTransactionModes(1, true);
        startup("alpha", "servers=alpha\nwriteTiming=4\n", "com.melmera.example.Item");
        assertEquals(4 | 8, ConnectionInfo.getDefaultTransactionModes());
    }

    @Test
    public void refusalsAreRethrown() {
        // With no file written, the read fails and the message names the file.
        Exception e = assertThrows(Exception.class, () -> startup("alpha", null, "com.melmera.example.Item"));
        assertTrue(e.getMessage(), e.getMessage().contains("ddc.properties"));

        String config = "servers=alpha,beta\n";
        e = assertThrows(Exception.class, () -> startup("alpha", config, null));
        assertTrue(e.getMessage(), e.getMessage().contains("serverClasses"));

        // gamma is not among the configured servers, so the refusal names it.
        e = assertThrows(Exception.class, () -> startup("gamma", config, "com.melmera.example.Item"));
        assertTrue(e.getMessage(), e.getMessage().contains("gamma"));

        // String does not implement PDO, so class registration refuses it by name.
        e = assertThrows(Exception.class, () -> startup("alpha", config, "java.lang.String"));
        assertTrue(e.getMessage(), e.getMessage().contains("java.lang.String"));

        // A writeTiming of 3 is refused with IllegalStateException instead of a ResourceException.
        assertThrows(IllegalStateException.class,
            () -> startup("alpha", config + "writeTiming=3\n", "com.melmera.example.Item"));

    }
}
