package com.syrorex.welrofen.monetization;

import android.util.Log;

/**
 * Minimal logs for key events.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private Analytics() {}

    /** Log an event with optional context (can be null). */
    public static void log(String event, String context) {
        // A null context logs only the event name; otherwise the context is appended in braces.
        if (context == null) {
            Log.i(TAG, event);
        } else {
            Log.i(TAG, event + " {" + context + "}");
        }
    }
}
