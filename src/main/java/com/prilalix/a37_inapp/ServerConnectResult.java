/*
 * Checks on a background thread whether the player's purchase is paid, through
 * ServerConnectLemonjam.request on "/result", and if it is, sets MainActivity.purchased on the UI
 * thread. config must receive the MainActivity itself, because any other Context fails the cast.
 */
package com.prilalix.a37_inapp;

import android.content.Context;

import org.json.JSONObject;

public class ServerConnectResult {
    private static MainActivity activity = null;

    public static void config(Context context) {
        activity = (MainActivity) context;
    }

    //查询购买结果
    public static void commit() {
        new Thread() {
            public void run() {
                super.run();
                JSONObject data = ServerConnectLemonjam.request("/result", "?lName=" + ServerConnectLemonjam.encode(MainActivity.getId()));
                // A failed request gives null, and optBoolean reads a missing key as false, so in
                // both cases the flag stays as it was.
                if (data != null && data.optBoolean("purchased")) {
                    // Passes the write to the main thread instead of doing it from the worker.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.purchased = true;
                        }
                    });
                }
            }
        }.start();
    }
}
