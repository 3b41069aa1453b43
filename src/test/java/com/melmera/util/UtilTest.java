/*
 * Tests RegKey, a hierarchical key store with typed named values: making, opening, enumerating,
 * renaming and deleting keys, reading values with and without defaults, the errors for missing
 * keys, wrong types and closed keys, and waking on a change; a last test checks the reported
 * platform. JUnit makes a new instance for each test and m_base takes System.nanoTime, so each
 * test works under its own base path and keys left by earlier runs or tests do not collide.
 */
package com.melmera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UtilTest {
    private final String m_base = "Test/Run" + System.nanoTime();

    /**
     * Drains the iterator into a list, in the order it yields names.
     */
    private static List<String> list(RegKeyIterator names) {
        List<String> result = new ArrayList<>();
        names.forEachRemaining(result::add);
        return result;
    }

    @Test
    public void keysAndValues() throws Exception {
        // Opened for write, the key is made even though its unique path cannot exist yet.
        RegKey key = new RegKey(RegKey.CURRENT_USER, m_base + "/App", RegKey.accessWrite);
        key.setValue("name", "demo");
        key.setValue("count", 3);
        key.setValue("enabled", true);
        // Made with a backslash path below key, this is found further down with a slash path from
        // the root.
        new RegKey(key, "Child\\Grandchild", RegKey.accessWrite).close();

        // The trailing true makes a missing path an error (see refusals); this path uses a
        // backslash where the writer used a slash and still finds the same key.
        RegKey read = new RegKey(RegKey.CURRENT_USER, m_base + "\\App", RegKey.accessRead, true);
        assertEquals("demo", read.getStringValue("name"));
        assertEquals(3, read.getIntValue("count"));
        assertTrue(read.getBooleanValue("enabled"));
        // A defaulted getter returns its default for a missing value and also for a value of
        // another type, since count holds an int.
        assertEquals(7, read.getIntValue("missing", 7));
        assertEquals("none", read.getStringValue("count", "none"));
        // Names come back sorted, not in the order they were set, and sub keys are listed one
        // level deep only.
        assertEquals(List.of("count", "enabled", "name"), list(read.enumValues()));
        assertEquals(List.of("Child"), list(read.enumSubKeys()));
        assertTrue(RegKey.exists(RegKey.CURRENT_USER, m_base + "/App/Child/Grandchild"));
        assertFalse(RegKey.exists(RegKey.CURRENT_USER, m_base + "/Missing"));
        read.close();
        key.close();
    }

    @Test
    public void renameAndDelete() throws Exception {
        RegKey key = new RegKey(RegKey.CURRENT_USER, m_base, RegKey.accessWrite);
        new RegKey(key, "Old/Inner", RegKey.accessWrite).close();
        // Renaming carries the subtree along, as the must-exist open of New/Inner below shows; a
        // key that still has a sub key cannot be deleted.
        key.renameSubKey("Old", "New");
        assertEquals(List.of("New"), list(key.enumSubKeys()));
        assertThrows(RegKeyException.class, () -> key.deleteSubKey("New"));

        RegKey inner = new RegKey(key, "New/Inner", RegKey.accessWrite, true);
        inner.setValue("v", 1);
        inner.deleteValue("v");
        // Deleting a value that is no longer there throws.
        assertThrows(RegKeyException.class, () -> inner.deleteValue("v"));
        inner.close();
        // Keys are deleted bottom up, Inner before New, after which the name is gone.
        key.deleteSubKey("New\\Inner");
        key.deleteSubKey("New");
        assertEquals(List.of(), list(key.enumSubKeys()));
        assertThrows(RegKeyNotFoundException.class, () -> key.deleteSubKey("New"));
        key.close();
    }

    @Test
    public void refusals() throws Exception {
        assertThrows(RegKeyNotFoundException.class,
            () -> new RegKey(RegKey.CURRENT_USER, m_base + "/Missing", RegKey.accessRead, true));

        RegKey key = new RegKey(RegKey.CURRENT_USER, m_base, RegKey.accessWrite);
        key.setValue("text", "abc");
        key.setValue("number", 5);
        // Without a default, a value of another type throws RegKeyIncompatibleTypeException, while
        // a missing value throws a plain RegKeyException.
        assertThrows(RegKeyIncompatibleTypeException.class, () -> key.getIntValue("text"));
        assertThrows(RegKeyIncompatibleTypeException.class, () -> key.getStringValue("number"));
        RegKeyException e = assertThrows(RegKeyException.class, () -> key.getStringValue("absent"));
        assertFalse(e instanceof RegKeyIncompatibleTypeException);

        // After close, value reads and writes throw RegKeyException, but enumeration throws
        // IllegalStateException.
        key.close();
        assertThrows(RegKeyException.class, () -> key.getStringValue("text"));
        assertThrows(RegKeyException.class, () -> key.setValue("text", "x"));
        assertThrows(IllegalStateException.class, key::enumValues);
    }

    @Test(timeout = 20000)
    public void waitForChangeWakesOnAChangeFromAnotherThread() throws Exception {
        RegKey key = new RegKey(RegKey.CURRENT_USER, m_base + "/Watched", RegKey.accessWrite);
        boolean[] woken = new boolean[1];
        // Writes a tick into the Sub key every 100 ms, up to 100 times, until the flag shows the
        // wait has returned; any failure just ends the thread.
        Thread changer = new Thread(() -> {
            for (int i = 0; (i < 100) && !woken[0]; i++) {
                try {
                    Thread.sleep(100);
                    RegKey other = new RegKey(RegKey.CURRENT_USER, m_base + "/Watched/Sub", RegKey.accessWrite);
                    other.setValue("tick", i);
                    other.close();
                } catch (Exception e) {
                    return;
                }
            }
        });
        changer.start();
        // Every change the changer makes is under Sub, below the watched key, so this call must
        // notice changes beneath the key to return; the 20 second timeout fails the test if it
        // never does.
        key.waitForChange(true, RegKey.REG_NOTIFY_CHANGE_LAST_SET);
        woken[0] = true;
        changer.join();
        // At least one tick was written before the changer stopped.
        assertTrue(new RegKey(key, "Sub", RegKey.accessRead, true).getIntValue("tick") >= 0);
        key.close();
    }

    @Test
    public void platformScriptExtension() {
        // The expected platform here is Solaris, with an empty script extension.
        assertEquals(Platform.PLATFORM_SOLARIS, Platform.getPlatform());
        assertEquals("", Platform.getScriptExtension());
    }
}
