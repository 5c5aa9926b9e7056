/*
 * Sends the player's record to the game server and holds the GET helper that ServerConnectResult
 * also uses. config stores the default SharedPreferences in a static field. commit later reads the
 * level and five purchase counters from that field on a new thread and passes them to request.
 * request joins the server.url property, the path and the query, and returns the reply's data
 * object or null. config must run before commit, or the thread throws a NullPointerException when
 * it reads the preferences.
 */
package com.prilalix.a37_inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnectLemonjam {
    /**
     * Static and shared by every call; it stays null until config runs.
     */
    private static SharedPreferences pref;

    public static void config(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    //上传玩家记录
    public static void commit() {
        new Thread() {
            public void run() {
                super.run();
                // Only the name is URL-encoded because it is free text; the uid goes in as a
                // number, and the level defaults to 1 when none is stored.
                String params = "?lName=" + encode(MainActivity.getId()) + "&uid=" + MainActivity.getUid()
                        + "&lLevel=" + pref.getInt("lLevel", 1);
                // Each counter defaults to 0, giving for example
                // "&purchaseCount=0&purchaseSum=0&…"; the keys are sent exactly as spelled here.
                for (String key : new String[]{"purchaseCount", "purchaseSum", "startPurachase", "finishPurachase", "failedPurachase"}) {
                    params += "&" + key + "=" + pref.getInt(key, 0);
                }
                // A failed upload is only left out of the log and is not retried.
                if (request("/upload", params) != null) {
                    Slog.v("tracer", "上传成功");
                }
            }
        }.start();
    }

    /**
     * Form-encodes the text, so a space becomes "+" and non-ASCII characters become UTF-8 percent
     * escapes; the IOException catch also covers an unsupported charset.
     */
    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "utf-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    //向游戏服务器发GET请求，返回data，失败返回null
    static JSONObject request(String path, String params) {
        Slog.v("tracer", path);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("server.url") + path + params);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Any status other than 200 falls through to the null return.
            if (conn.getResponseCode() == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                // Only the first line of the body is read, so the server must send the JSON on one
                // line.
                String jsonStr = in.readLine();
                in.close();
                Slog.v("tracer", jsonStr);
                JSONObject object = new JSONObject(jsonStr);
                // A state other than 1 returns null; a missing "state" or "data" key throws a
                // JSONException, which is caught and also ends in null.
                if (object.getInt("state") == 1) {
                    return object.getJSONObject("data");
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return of the data.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
