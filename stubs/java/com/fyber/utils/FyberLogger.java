// Stand-in for the Fyber SDK, which can't be had here: the logging switch (this stand-in logs nothing).
package com.fyber.utils;

public final class FyberLogger {
    private FyberLogger() {}

    public static boolean enableLogging(boolean enable) {
        return enable;
    }
}
