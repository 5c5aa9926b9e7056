package com.prilalix.a37_inapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sqwan.msdk.SQwanCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * The example: plays the Unity game's part. It starts the stand-in servers, starts MainActivity, makes
 * the calls in the system property "calls" (";" between calls, "," between a method and its arguments,
 * "null" for null; "switchAccount" and "backToLogin" for the SDK's menu) and prints, after each, the
 * log, each started intent and the record that the game's server holds when it changed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static final List<String> TAGS = Arrays.asList("Unity", "SQwanCore", "tracer");
    private int printed = 0;
    private MainActivity activity;
    private Map<String, String> shown;

    @Test
    public void run() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the exit dialog ends the process: what it did is printed on the way out
        Runtime.getRuntime().addShutdownHook(new Thread(this::print));
        print();
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isEmpty()) {
                continue;
            }
            System.out.println("> " + call);
            String[] parts = call.split(",");
            if (call.equals("switchAccount")) {
                SQwanCore.getInstance().switchAccount();
            } else if (call.equals("backToLogin")) {
                SQwanCore.getInstance().backToLogin();
            } else {
                invoke(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            }
            for (int i = 0; i < 5; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            }
            print();
        }
    }

    private void invoke(String name, String[] args) throws Exception {
        for (Method method : MainActivity.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    boolean number = method.getParameterTypes()[i] == int.class;
                    values[i] = args[i].equals("null") ? null : number ? Integer.valueOf(args[i]) : args[i];
                }
                Object result = method.invoke(activity, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("  = " + result);
                }
                return;
            }
        }
        throw new IllegalArgumentException("MainActivity has no " + name + " with " + args.length + " arguments");
    }

    private synchronized void print() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printed < logs.size(); printed++) {
            ShadowLog.LogItem item = logs.get(printed);
            if (TAGS.contains(item.tag)) {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  intent: " + intent.toUri(0) + (inner == null ? "" : " of " + inner.toUri(0)));
        }
        Map<String, String> record = StandInServer.record(MainActivity.getId());
        if (record != null && !record.equals(shown)) {
            System.out.println("  game server holds " + record);
            shown = record;
        }
    }
}
