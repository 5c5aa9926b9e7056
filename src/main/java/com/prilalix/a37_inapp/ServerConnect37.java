/*
 * Verifies an SDK login token against a remote endpoint on a background thread, and on success
 * stores the account identity for MainActivity. config must run before init, because init reads
 * preferences through the stored activity and submit calls back into it. submit sends pid, gid,
 * time and the URL-encoded sign and token as a GET query, then reads one JSON line from the reply.
 * When state is 1, it stores lName and uid, reports the role, and on the UI thread commits through
 * ServerConnectLemonjam and starts purchase polling.
 */
package com.prilalix.a37_inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnect37 {
    private static String uri = null;
    private static String uname = null;
    private static Context context = null;
    private static MainActivity activity = null;
    private static Handler handler;
    private static ImageView another;
    private static RelativeLayout layout;
    private static JSONObject object;
    private static String decryptStr = null;
    private static String afterencrypt;
    private static SharedPreferences.Editor editor;
    private static SharedPreferences pref;

    /**
     * The cast throws ClassCastException for any Context that is not a MainActivity.
     */
    public static void config(Context context) {
        ServerConnect37.context = context;
        activity = (MainActivity) ServerConnect37.context;
    }

    public static void init(final int pid, final int gid, final int time, final String sign, final String token) {
        // new Handler() binds to the calling thread's looper. Calling it on a thread without a
        // Looper throws RuntimeException.
        handler = new Handler();
        pref = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            object = new JSONObject();
            object.put("pid", pid);
            object.put("gid", gid);
            object.put("time", time);
            object.put("sign", sign);
            object.put("token", token);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request runs on a new thread because Android does not allow network calls on the
        // main thread.
        new Thread() {
            public void run() {
                super.run();
                submit(pid, gid, time, sign, token);
                Slog.v("tracer", "init");
            }
        }.start();
    }

    public static void submit(final int pid, final int gid, final int time, final String sign, final String token) {
        Slog.v("tracer", "submit");
        HttpURLConnection conn = null;
        try {
            // The verify.url system property, if set, replaces the default endpoint.
            String urlStr = System.getProperty("verify.url", "https://vt.api.m.37.com/verify/token/");
            String params = "?pid=" + pid + "&gid=" + gid + "&time=" + time + "&sign=" + ServerConnectLemonjam.encode(sign) + "&token=" + ServerConnectLemonjam.encode(token);
            URL url = new URL(urlStr + params);
            // only the endpoint is logged, the query carries the login token
            Slog.v("tracer", urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // Responses other than 200 are dropped without any message. The reader is only opened,
            // and closed, inside this branch.
            if (conn.getResponseCode() == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), "utf-8"));
                try {
                    // Only the first line is read, so the whole JSON reply must fit on one line.
                    String jsonStr = in.readLine();
                    Slog.v("tracer", jsonStr);
                    JSONObject object = new JSONObject(jsonStr);
                    if (object.getInt("state") == 1) {
                        JSONObject data = object.getJSONObject("data");
                        Slog.v("tracer", data.toString());
                        // For example, uid "42" gives lName "Blocks42". A non-numeric uid makes
                        // Integer.parseInt throw NumberFormatException, which none of the catch
                        // blocks here handle.
                        uname="Blocks" + data.getString("uid");
                        editor = pref.edit();
                        editor.putString("lName", uname);
                        editor.putInt("uid",Integer.parseInt(data.getString("uid")));
                        editor.commit();
                        // submitData runs on this worker thread after the commit, so it reads the
                        // new lName.
                        MainActivity.submitData();
                        // commit and startHandler are posted to the activity's UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ServerConnectLemonjam.commit();
                                activity.startHandler();
                            }
                        });
                    } else {
                        Slog.v("tracer", "认证失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                in.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            // The timeout toast is posted through the Handler that init created.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // The connection is released on every path, including after exceptions.
                conn.disconnect();
            }
        }
    }
}
