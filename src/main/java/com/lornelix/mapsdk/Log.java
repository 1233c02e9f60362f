package com.lornelix.mapsdk;

/**
 * The SDK's one logging point. Every message goes to android.util.Log under the caller's tag.
 */
public final class Log {

    private Log() {
    }

    /**
     * Debug message.
     */
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * Warning message.
     */
    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    /**
     * Trace of a state change, the most detailed level (verbose).
     */
    public static void trace(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
