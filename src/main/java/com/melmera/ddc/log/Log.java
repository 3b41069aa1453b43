package com.melmera.ddc.log;

/**
 * Destination of the log channels; installed in LogMgr by DDCServiceMgr.initialize.
 */
public interface Log {
    /**
     * Writes one line at the given level.
     *
     * @param level the channel's level
     * @param line  the text to write
     */
    void write(String level, String line);
}  // Log
