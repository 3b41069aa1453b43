/*
 * Redirects standard out, installs a WLSLog and logs once on each of the four channels, then
 * compares the captured text. The finally block restores standard out and uninstalls the log, so
 * later tests write to standard error again.
 */
package com.melmera.ddc.log;

import static org.junit.Assert.assertEquals;

import com.melmera.ddc.log.weblogic.WLSLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogMgrTest {
    @Test
    public void everyChannelWritesThroughTheInstalledLog() {
        PrintStream out = System.out;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        System.setOut(new PrintStream(written, true));
        try {
            LogMgr.setLog(new WLSLog("Sub"));
            LogMgr.trace().log("C", "m", "one");
            LogMgr.core().log("C", "m", "two", Integer.valueOf(2));
            LogMgr.warning().log("C", "m", "three");
            LogMgr.error().log("C", "m", new IllegalStateException("four"));
        } finally {
            System.setOut(out);
            LogMgr.setLog(null);
        }
        // Each line is "<level> <subsystem> <class.method: message>"; an object follows the
        // message after a space, and a Throwable is written as its toString.
        assertEquals("<Trace> <Sub> <C.m: one>\n<Core> <Sub> <C.m: two 2>\n<Warning> <Sub> <C.m: three>\n"
            + "<Error> <Sub> <C.m: java.lang.IllegalStateException: four>\n", written.toString());
    }
}
