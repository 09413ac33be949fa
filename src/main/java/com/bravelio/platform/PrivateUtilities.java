/*
 * Writes debug and error lines to the Android log, using the per-instance prefix as tag. _enabled
 * is static, so enableLogging on any instance switches logging for all instances. Logging is off
 * until it is enabled.
 */
package com.bravelio.platform;

import android.util.Log;

//=======================================================================================

class PrivateUtilities {

    private static boolean _enabled = false;
    private String _logPrefix = null;

    void setLogPrefix(String logPrefix)
    {
        _logPrefix = logPrefix;
    }

    void log(String message) {
        if (_enabled) {
            Log.d(_logPrefix, message);
        }
    }

    void error(String message) {
        if (_enabled) {
            Log.e(_logPrefix, message);
        }
    }

    void enableLogging(boolean enabled) {
        _enabled = enabled;
    }
}
