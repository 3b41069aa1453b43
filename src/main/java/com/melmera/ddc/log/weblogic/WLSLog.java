package com.melmera.ddc.log.weblogic;

import com.melmera.ddc.log.Log;

/**
 * Log for the WebLogic server: each line goes, with its level and the subsystem, to standard
 * out, the server's log.
 */
public class WLSLog implements Log {
    /* ---- Instance Fields  ---- */
    private String m_subsystem;

    /* ---- Public Constructors  ---- */
    public WLSLog(String subsystem) {
        initFields();
        m_subsystem = subsystem;
    }

    /* ---- Public Methods  ---- */
    public void write(String level, String line) {
        System.out.println("<" + level + "> <" + m_subsystem + "> <" + line + ">");
    }

    /* ---- Private Methods  ---- */
    private final void initFields() {
        m_subsystem = null;
    }
}  // WLSLog
