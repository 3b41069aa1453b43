package com.melmera.ddc.log;

/**
 * The log channels. Every channel writes through the installed Log, and to standard error before
 * one is installed.
 */
public final class LogMgr {
    /* ---- Constants and Static Fields  ---- */
    private static final LogChannel m_trace = new LogChannel("Trace");
    private static final LogChannel m_core = new LogChannel("Core");
    private static final LogChannel m_warning = new LogChannel("Warning");
    private static final LogChannel m_error = new LogChannel("Error");

    private static volatile Log m_log = null;

    /* ---- Public Methods  ---- */
    public static LogChannel trace() {
        return m_trace;
    }

    public static LogChannel core() {
        return m_core;
    }

    public static LogChannel warning() {
        return m_warning;
    }

    public static LogChannel error() {
        return m_error;
    }

    /**
     * Installs the log that every channel writes through.
     *
     * @param log
     */
    public static void setLog(Log log) {
        m_log = log;
    }

    private LogMgr() {
    }

    /**
     * One level of logging.
     */
    public static final class LogChannel {
        private final String m_level;

        LogChannel(String level) {
            m_level = level;
        }

        public void log(String cname, String method, String msg) {
            String line = cname + "." + method + ": " + msg;
            Log log = m_log;
            if (log == null) {
                System.err.println(m_level + ": " + line);
            } else {
                log.write(m_level, line);
            }
        }

        /**
         * The object's text follows the message.
         */
        public void log(String cname, String method, String msg, Object obj) {
            log(cname, method, msg + " " + obj);
        }

        public void log(String cname, String method, Throwable t) {
            log(cname, method, String.valueOf(t));
        }
    }
}  // LogMgr
