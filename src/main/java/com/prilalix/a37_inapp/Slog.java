/*
 * Thin wrapper over Android's verbose log; the one-argument form logs under "tracer".
 */
package com.prilalix.a37_inapp;

import android.util.Log;

public class Slog {
    private static final String TAG = "tracer";

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
