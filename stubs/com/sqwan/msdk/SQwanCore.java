// Stand-in for the 37 SDK, not the SDK: it signs in the account whose uid the system property
// sqwan.uid names (none named: the player closed the login) with a fresh token that StandInServer's
// token check accepts, fires the listeners it keeps from its own menu (switchAccount, backToLogin),
// answers every payment unpaid unless a test's own call to payForTest says otherwise, confirms its
// exit dialog, and logs under the tag "SQwanCore" all that it is handed.
package com.sqwan.msdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sqwan.msdk.api.SQResultListener;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer;

public class SQwanCore {
    private static final String TAG = "SQwanCore";
    private static final String GID = "1001";
    private static final String PID = "1";
    private static final SQwanCore instance = new SQwanCore();
    private static final Map<String, String> issued = new ConcurrentHashMap<>();
    private static boolean pays = false;
    private volatile String appKey;
    private SQResultListener switchAccountListener;
    private SQResultListener backToGameLoginListener;

    public static SQwanCore getInstance() {
        return instance;
    }

    public static void sendLog(String text) {
        Log.i(TAG, "sendLog " + text);
    }

    /** Tests only: the payments that follow are paid (true) or unpaid (false, the default). */
    public static void payForTest(boolean paid) {
        pays = paid;
    }

    /** The uid that a token was issued for, or null for a token that this SDK never issued. */
    public static String uidOf(String token) {
        return token == null ? null : issued.get(token);
    }

    public String appKey() {
        return appKey;
    }

    public void setDebug(boolean debug) {
        Log.i(TAG, "setDebug " + debug);
    }

    public void init(Context context, String appKey, SQResultListener listener) {
        this.appKey = appKey;
        Log.i(TAG, "init " + appKey);
        listener.onSuccess(new Bundle());
    }

    public void setSwitchAccountListener(SQResultListener listener) {
        switchAccountListener = listener;
    }

    public void setBackToGameLoginListener(SQResultListener listener) {
        backToGameLoginListener = listener;
    }

    public void login(Context context, SQResultListener listener) {
        Log.i(TAG, "login");
        signIn(listener);
    }

    public void changeAccount(Context context, SQResultListener listener) {
        Log.i(TAG, "changeAccount");
        signIn(listener);
    }

    /** The SDK menu's account switch. */
    public void switchAccount() {
        Log.i(TAG, "switchAccount");
        signIn(switchAccountListener);
    }

    /** The SDK menu's way back to the game's login. */
    public void backToLogin() {
        Log.i(TAG, "backToLogin");
        backToGameLoginListener.onSuccess(new Bundle());
    }

    private void signIn(SQResultListener listener) {
        String uid = System.getProperty("sqwan.uid", "");
        if (uid.isEmpty()) {
            listener.onFailture(-1, "login closed");
            return;
        }
        String token = UUID.randomUUID().toString();
        issued.put(token, uid);
        Bundle bundle = new Bundle();
        bundle.putString("gid", GID);
        bundle.putString("pid", PID);
        bundle.putString("token", token);
        listener.onSuccess(bundle);
    }

    public void creatRoleInfo(HashMap<String, String> infos) {
        Log.i(TAG, "creatRoleInfo " + new TreeMap<>(infos));
    }

    public void submitRoleInfo(HashMap<String, String> infos) {
        Log.i(TAG, "submitRoleInfo " + new TreeMap<>(infos));
    }

    public void upgradeRoleInfo(HashMap<String, String> infos) {
        Log.i(TAG, "upgradeRoleInfo " + new TreeMap<>(infos));
    }

    public void pay(Context context, String orderId, String productName, String unit, String serverId,
                    String serverName, String extra, String roleId, String roleName, int roleLevel,
                    float money, int ratio, SQResultListener listener) {
        Log.i(TAG, "pay " + orderId + " " + money + " role " + roleId + " level " + roleLevel);
        if (!pays) {
            listener.onFailture(-1, "unpaid");
            return;
        }
        StandInServer.paid(roleId);
        Bundle bundle = new Bundle();
        bundle.putString("orderId", orderId);
        listener.onSuccess(bundle);
    }

    public void showExitDailog(Context context, SQResultListener listener) {
        Log.i(TAG, "showExitDailog: confirmed");
        listener.onSuccess(new Bundle());
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }
}
