/*
 * Hosts the Unity game and connects it to the SQwan SDK for login, role reports, payment and exit.
 * onCreate stores a preferences handle and editor in static fields, sets up the server helpers and
 * the SDK, registers account listeners, and starts a thread that refreshes the static clock wtime
 * from an HTTP Date header. Each successful login, account switch or account change hashes gid,
 * the current wtime and the app key into a sign, and passes it to ServerConnect37.init for token
 * checking. Payment, resume and verification start a Handler task that polls
 * ServerConnectResult.commit every two seconds, up to 30 times, until purchased is true. The
 * static methods depend on onCreate having run first.
 */
package com.prilalix.a37_inapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.sqwan.msdk.SQwanCore;
import com.sqwan.msdk.api.SQResultListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class MainActivity extends UnityPlayerActivity {
    /**
     * pref and editor are static so the static role and parameter methods can use them. They are
     * null until onCreate assigns them, so calling those methods earlier throws
     * NullPointerException.
     */
    private static SharedPreferences pref;
    private static SharedPreferences.Editor editor;
    /**
     * Caches that getId and getUid overwrite on every call; nothing reads them directly.
     */
    private static String id;
    private static int uid;
    private static MainActivity activity = null;
    private static final String TAG = "ManiActivity";
    private static boolean flag = false;
    /**
     * Number of polls sent in the current round. onPay, startHandler and onResume reset it to 0
     * before they post task.
     */
    private static int count = 0;
    private static String webUrl = "http://www.baidu.com";//百度地址
    /**
     * Server time in whole seconds, or 0 until the first fetch succeeds. It is volatile because
     * TimeThread writes it and the UI and SDK callbacks read it.
     */
    static volatile int wtime = 0;//当前时间
    /**
     * Lets the first onResume after launch only count itself, so polling starts only on later
     * resumes.
     */
    static int oncall = 0;
    /**
     * Once this is true, task stops rescheduling and instead reports the unlock to Unity.
     */
    public static boolean purchased = false;
    private String appkey="YOUR_APP_KEY";
    private TimeThread timeThread;
    /**
     * Built on the thread that creates the activity, so handleMessage runs on that thread's
     * looper. Message 1 triggers one ServerConnectResult.commit call.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Slog.v("tracer", "轮询");
                    ServerConnectResult.commit();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Each run while count is below 30 and purchased is false sends one poll and reposts itself
     * 2000 ms later. Polls therefore go out at 0, 2, …, 58 s, and the 31st run at about 60 s finds
     * count 30 and stops. If purchased turns true, the next run sends the unlock message and does
     * not repost.
     */
    private Runnable task = new Runnable() {

        @Override
        public void run() {
            if (count < 30) {
                if (!purchased) {
                    mHandler.sendEmptyMessage(1);
                    mHandler.postDelayed(this, 2000);
                    count++;
                } else {
                    UnityPlayer.UnitySendMessage("GameLogic", "CheckPurchaseCallBack", "解锁关卡");

                }
            } else {
                mHandler.removeCallbacks(task);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // isPlay is reset to false on every create, before any payment can set it.
        pref = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = pref.edit();
        editor.putBoolean("isPlay",false);
        editor.commit();
        // Both helpers receive the activity before any login or commit path calls them.
        ServerConnectLemonjam.config(activity);
        ServerConnectResult.config(activity);
        SQwanCore.getInstance().setDebug(false);
        try {
            // Reports the installed versionName through the SDK log. A missing package only prints
            // the stack trace.
            SQwanCore.sendLog(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SQwanCore.getInstance().init(this, appkey, new SQResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
            }

            @Override
            public void onFailture(int i, String s) {
            }
        });
        // The success path matches login(): it snapshots wtime, builds the sign and starts token
        // verification.
        SQwanCore.getInstance().setSwitchAccountListener(new SQResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                Slog.v("setSwitchAccountListener成功");

                UnityPlayer.UnitySendMessage("GameLogic", "Sign", "success");
                // Integer.parseInt throws NumberFormatException if the bundle has no gid or pid,
                // or holds a non-numeric one.
                final int gid = Integer.parseInt(bundle.getString("gid"));
                final int pid = Integer.parseInt(bundle.getString("pid"));
                // wtime is copied once so the time inside the sign and the time sent to the server
                // are the same value, even if TimeThread updates wtime meanwhile.
                final int itime = wtime;
                String token = bundle.getString("token");
                Md5Utils.MD5Encode(bundle.getString("gid") + itime + appkey, "GBK", false);
                MakeMD5.getMD5(bundle.getString("gid") + itime + appkey);
                // The sign input is gid, itime and appkey joined with no separators. For example,
                // gid "1001" and itime 1234 give "10011234" followed by the app key.
                String sign = MakeMD5.MD5(bundle.getString("gid") + itime + appkey);
                ServerConnect37.config(activity);
                ServerConnect37.init(pid, gid, itime, sign, token);
            }

            @Override
            public void onFailture(int i, String s) {
                UnityPlayer.UnitySendMessage("GameLogic", "Sign", "failed");
            }
        });
        // On success, GameLogic receives SignOut and changeAccount reopens the SDK's account flow.
        SQwanCore.getInstance().setBackToGameLoginListener(new SQResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                UnityPlayer.UnitySendMessage("GameLogic", "SignOut", "success");
                changeAccount();
            }

            @Override
            public void onFailture(int i, String s) {
                UnityPlayer.UnitySendMessage("GameLogic", "Sign", "failed");
            }
        });
        // The thread is interrupted in onDestroy, which ends its loop.
        timeThread = new TimeThread();//开启线程
        timeThread.start();//启动线程
    }

    /**
     * Reports a new role at level 1 with creation time wtime. The same time is stored as
     * createTime so later reports can compute elapsed time from it.
     */
    public static void createRole() {
        HashMap<String, String> infos = new HashMap<String, String>();
        infos.put("serverId", "PrilaLix_Blocks");
        infos.put("serverName", "谜方");
        // roleId and roleName both come from the stored lName, which stays empty until
        // ServerConnect37 stores a verified name.
        infos.put("roleId", getId());
        infos.put("roleName", getId());
        infos.put("roleLevel", "1");
        infos.put("balance", "0");
        infos.put("partyName", "");
        infos.put("vipLevel", "0");
        infos.put("roleCTime", "" + wtime);
        infos.put("roleLevelMTime", "-1");
        infos.put("roleCTime", "" + wtime);
        infos.put("roleLevelMTime", "-1");
        // If wtime is still 0, createTime is stored as 0.
        editor.putInt("createTime", wtime);
        editor.commit();
        SQwanCore.getInstance().creatRoleInfo(infos);
    }

    /**
     * Reports the stored level (default 1) and an elapsed time of wtime minus createTime. For
     * example, createTime 1000 and wtime 1600 give "600". With no stored createTime the default is
     * 0, so the elapsed value equals wtime.
     */
    public static void submitData() {
        HashMap<String, String> infos = new HashMap<String, String>();
        infos.put("serverId", "PrilaLix_Blocks");
        infos.put("serverName", "谜方");
        infos.put("roleId", getId());
        infos.put("roleName", getId());
        infos.put("roleLevel", Integer.toString(pref.getInt("lLevel", 1)));
        infos.put("balance", "0");
        infos.put("partyName", "");
        infos.put("vipLevel", "0");
        infos.put("roleCTime", "" + pref.getInt("createTime", 0));
        infos.put("roleLevelMTime", "" + (wtime - pref.getInt("createTime", 0)));
        SQwanCore.getInstance().submitRoleInfo(infos);
    }

    /**
     * Builds the same map as submitData but sends it as an upgrade. Commit calls it after storing
     * the new level.
     */
    public static void upgradeData() {
        HashMap<String, String> infos = new HashMap<String, String>();
        infos.put("serverId", "PrilaLix_Blocks");
        infos.put("serverName", "谜方");
        infos.put("roleId", getId());
        infos.put("roleName", getId());
        infos.put("roleLevel", Integer.toString(pref.getInt("lLevel", 1)));
        infos.put("balance", "0");
        infos.put("partyName", "");
        infos.put("vipLevel", "0");
        infos.put("roleCTime", "" + pref.getInt("createTime", 0));
        infos.put("roleLevelMTime", "" + (wtime - pref.getInt("createTime", 0)));
        infos.put("roleCTime", "" + pref.getInt("createTime", 0));
        infos.put("roleLevelMTime", "" + (wtime - pref.getInt("createTime", 0)));
        SQwanCore.getInstance().upgradeRoleInfo(infos);
    }

    /**
     * All seven keys are written in one synchronous commit.
     */
    public static void setPramas(String lName, int level, int purchaseCount, int purchaseSum, int startPurachase, int finishPurachase, int failedPurachase) {//初始化用户信息
        editor.putString("lName", lName);
        editor.putInt("lLevel", level);
        editor.putInt("purchaseCount", purchaseCount);
        editor.putInt("purchaseSum", purchaseSum);
        editor.putInt("startPurachase", startPurachase);
        editor.putInt("finishPurachase", finishPurachase);
        editor.putInt("failedPurachase", failedPurachase);
        editor.commit();

    }

    /**
     * Keeps the stored name and level and overwrites only the counters. If lLevel is absent, this
     * writes 0, and later reads return that 0 instead of their default of 1.
     */
    public static void setPramas(int purchaseCount, int purchaseSum, int startPurachase, int finishPurachase, int failedPurachase) {//初始化用户信息

        String lName = pref.getString("lName", "");
        int level = pref.getInt("lLevel", 0);
        setPramas(lName, level, purchaseCount, purchaseSum, startPurachase, finishPurachase, failedPurachase);
    }

    /**
     * Reads lName from preferences on every call, so it reflects the latest verified account.
     */
    public static String getId() {
        id = pref.getString("lName", "");
        return id;
    }

    public static int getUid() {
        uid = pref.getInt("uid", 1234567890);
        return uid;
    }

    /**
     * Counters are reset before the SDK login. The SDK call is posted with runOnUiThread, so this
     * method can be called from any thread.
     */
    public void login() {
        setPramas(0, 0, 0, 0, 0);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SQwanCore.getInstance().login(MainActivity.this, new SQResultListener() {
                    @Override
                    public void onSuccess(Bundle msg) {
                        UnityPlayer.UnitySendMessage("GameLogic", "Sign", "success");
                        final int gid = Integer.parseInt(msg.getString("gid"));
                        final int pid = Integer.parseInt(msg.getString("pid"));
                        final int itime = wtime;
                        String token = msg.getString("token");
                        Md5Utils.MD5Encode(msg.getString("gid") + itime + appkey, "GBK", false);
                        MakeMD5.getMD5(msg.getString("gid") + itime + appkey);
                        String sign = MakeMD5.MD5(msg.getString("gid") + itime + appkey);
                        ServerConnect37.config(activity);
                        ServerConnect37.init(pid, gid, itime, sign, token);
                    }

                    @Override
                    public void onFailture(int i, String s) {
                        Slog.v("tracer", "登录失败");
                        UnityPlayer.UnitySendMessage("GameLogic", "Sign", "failed");
                        Slog.v("tracer", "登录失败");
                    }
                });
            }
        });
    }

    /**
     * Same flow as login(), but uses the SDK's changeAccount call and does not reset the counters.
     */
    public void changeAccount() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SQwanCore.getInstance().changeAccount(MainActivity.this, new SQResultListener() {
                    @Override
                    public void onSuccess(Bundle msg) {
                        UnityPlayer.UnitySendMessage("GameLogic", "Sign", "success");
                        final int gid = Integer.parseInt(msg.getString("gid"));
                        final int pid = Integer.parseInt(msg.getString("pid"));
                        final int itime = wtime;
                        String token = msg.getString("token");
                        Md5Utils.MD5Encode(msg.getString("gid") + itime + appkey, "GBK", false);
                        MakeMD5.getMD5(msg.getString("gid") + itime + appkey);
                        String sign = MakeMD5.MD5(msg.getString("gid") + itime + appkey);
                        ServerConnect37.config(activity);
                        ServerConnect37.init(pid, gid, itime, sign, token);
                    }

                    @Override
                    public void onFailture(int i, String s) {
                        UnityPlayer.UnitySendMessage("GameLogic", "Sign", "failed");
                    }
                });
            }
        });
    }

    /**
     * A fresh polling round is started before the payment opens, so the result is picked up by
     * polling rather than by the pay callback. isPlay is true only when str is null. str also
     * decides which Unity object receives the failure message.
     */
    public void onPay(final String str) {
        count = 0;
        mHandler.removeCallbacks(task);
        mHandler.postDelayed(task, 0);
        if (str != null) {
            editor.putBoolean("isPlay",false);
        } else {
            editor.putBoolean("isPlay",true);
        }
        editor.commit();
        // The order id gets the current milliseconds appended, so each call produces a different
        // id.
        SQwanCore.getInstance().pay(this, "LemonjamBlocks" + System.currentTimeMillis(),
                "解锁所有关卡", "关卡", "S001", "谜方", "谜方支付", getId(), "Lemonjam", pref.getInt("lLevel", 1), 3.0F, 10, new SQResultListener() {
                    @Override
                    public void onSuccess(Bundle payResult) {
                    }

                    @Override
                    public void onFailture(int errorCode, String errorMsg) {
                        if (str != null) {
                            UnityPlayer.UnitySendMessage("lvs", "PurchaseFailCallBack", "");
                        } else {
                            UnityPlayer.UnitySendMessage("GameLogic", "PurchaseFailCallBack", "");
                        }
                    }
                });
    }


    /**
     * Stops the polling round by removing any pending run of task.
     */
    public void cancel() {
        mHandler.removeCallbacks(task);
    }

    /**
     * ServerConnect37 calls this after a successful verification. If purchased is already true, it
     * reports the unlock at once instead of polling.
     */
    public void startHandler() {
        if (!purchased) {
            count = 0;
            mHandler.removeCallbacks(task);
            mHandler.postDelayed(task, 0);
        } else {
            UnityPlayer.UnitySendMessage("GameLogic", "CheckPurchaseCallBack", "解锁关卡");
        }
    }

    public void showExit() {
        // On confirm, QuitGame is called and then System.exit(0) ends the process.
        SQwanCore.getInstance().showExitDailog(this, new SQResultListener() {
            @Override
            public void onSuccess(Bundle msg) {
                QuitGame();
                System.exit(0);
            }

            @Override
            public void onFailture(int i, String s) {
            }
        });
    }
    //上传关卡获取结果
    public void Commit(int level){
        // The level must be stored before setPramas, because setPramas reads lLevel back and
        // writes it again.
        editor.putInt("lLevel",level);
        editor.commit();
        setPramas(0, 0, 0, 0, 0);
        ServerConnectLemonjam.commit();
        // upgradeData is posted to the UI thread after ServerConnectLemonjam.commit has been
        // called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                upgradeData();

            }
        });

    }
    public void ShareApp(String msg,String title,String imgPath) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        File f = new File(imgPath);
        sharingIntent.setType("text/plain");
        if(f != null && f.exists() && f.isFile()){
            sharingIntent.setType("image/jpg");
            Uri u = Uri.fromFile(f);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, u);
        }
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Game");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(sharingIntent, title));
    }

    public void RateApp(String bundleName) {
        // Uses the market: scheme. startActivity throws ActivityNotFoundException if no installed
        // app handles it.
        Uri uri = Uri.parse("market://details?id=" + bundleName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void QuitGame() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On confirm, it sends the user to the home screen, then kills its own process and
                // exits.
                SQwanCore.getInstance().showExitDailog(MainActivity.this, new SQResultListener() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(i);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }

                    @Override
                    public void onFailture(int i, String s) {

                    }
                });
            }
        });
    }

    public void shareWithText(String shareText) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        //设置分享列表的标题，并且每次都显示分享列表
        startActivity(Intent.createChooser(shareIntent, "\u9352\u55d5\u97e9\u9352\ufffd"));
    }

    /**
     * This and each of the lifecycle overrides below call super first, then forward the same event
     * to the SDK.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SQwanCore.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SQwanCore.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SQwanCore.getInstance().onResume();
        Slog.v("tracer", "onResume");
        // The first resume after launch only increments oncall. Later resumes, such as a return
        // from the payment screen, restart polling after 1 s, or report the unlock if purchased is
        // true.
        if (oncall > 0) {
            Slog.v("tracer", "onResume:" + oncall);
            if (!purchased) {
                count = 0;
                mHandler.removeCallbacks(task);
                mHandler.postDelayed(task, 1000);
            } else {
                UnityPlayer.UnitySendMessage("GameLogic", "CheckPurchaseCallBack", "解锁关卡");
            }
        } else {
            oncall++;
            Slog.v("tracer", "onResume:" + oncall);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        SQwanCore.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SQwanCore.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SQwanCore.getInstance().onDestroy();
        // The interrupt makes sleep throw InterruptedException, which ends the loop. If the
        // interrupt arrives during a fetch, the flag stays set and the next sleep throws at once.
        timeThread.interrupt();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SQwanCore.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SQwanCore.getInstance().onNewIntent(intent);
    }

    /**
     * Runs a blocking network request on the calling thread; in the shown code only TimeThread
     * calls it. The Date header in milliseconds is cut to its first 10 digits, so a 13-digit value
     * becomes ld / 1000 in seconds. With no Date header (0) or an exception, wtime keeps its
     * previous value and that value is returned.
     */
    public static int getSystemTime() {
        try {
            URL url = new URL(System.getProperty("time.url", webUrl));
            URLConnection uc = url.openConnection();
            uc.connect();
            long ld = uc.getDate();
            if (ld > 0) {
                String formatTime = Long.toString(ld).substring(0, 10);
                wtime = Integer.parseInt(formatTime);
            }
            // Closes the response stream after the header has been read.
            uc.getInputStream().close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return wtime;
    }

    /**
     * Each pass sleeps 1000 ms and then fetches the time, so an update takes one second plus the
     * request time.
     */
    class TimeThread extends Thread {
        @Override
        public void run() {
            boolean post = true;
            while (post) {
                try {
                    Thread.sleep(1000);
                    wtime = getSystemTime();//每秒钟修改一次时间
                } catch (InterruptedException e) {
                    post = false;
                }
            }
        }
    }
}
