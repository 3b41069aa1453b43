package com.melmera.util;

import java.util.Properties;

@SuppressWarnings("PMD")
public class Platform
{
    /**  Undefined platform*/
    public static final int PLATFORM_UNDEFINED = 0;

    /**  Windows NT platform */
    public static final int PLATFORM_NT        = 1;

    /**  Solaris platform */
    public static final int PLATFORM_SOLARIS   = 2;

    /**  Name of system property for platform */
    private static final String PLATFORM_PROPERTY    = "os.name";

    /**  Value of the platform property indicating NT platform */
    private static final String NT_PLATFORM_PROPERTY = "Windows NT";
    private static final String NT_SCRIPT_EXTENSION = ".bat";

    /**  The current platform */
    private static int _platform;

    /**
     * This is a static method for getting the platform the vm is running on.
     * The platform is derived from the system property "os.name".
     * The types of platforms supported is PLATFORM_NT and PLATFORM_SOLARIS.
     * If the property does not name Windows NT then platform is assumed to be SOLARIS.
     *
     * @return int An integer representing the platform the vm is running on.
     */
    public static int getPlatform() {
        // PLATFORM_UNDEFINED means the platform has not been resolved yet. The result is computed
        // once and then cached in _platform.
        if (_platform == PLATFORM_UNDEFINED) {
            Properties properties = System.getProperties();
            String system = properties.getProperty(PLATFORM_PROPERTY);
            
            // Exact, case-sensitive match. Every other os.name value yields PLATFORM_SOLARIS.
            if (system.equals (NT_PLATFORM_PROPERTY)) {
                _platform = PLATFORM_NT;
            } else {
                _platform = PLATFORM_SOLARIS;
            }
        }
        return _platform;
    }
    
    /**
     * Returns the extension or suffix for shell scripts for the current 
     * platform.
     */
    public static String getScriptExtension() {
        // Platforms other than NT get no suffix.
        String extension = "";
        if (getPlatform() == PLATFORM_NT) {
            extension = NT_SCRIPT_EXTENSION;
        }
        
        return extension;
    }

    
}
