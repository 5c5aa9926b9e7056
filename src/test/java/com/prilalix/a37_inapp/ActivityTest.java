package com.prilalix.a37_inapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sqwan.msdk.SQwanCore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.StandInServer;

/** Starts the stand-in servers and MainActivity as the game starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SharedPreferences pref;

    @Before
    public void startActivity() throws Exception {
        // Must come before the activity is built, because start sets the verify.url, time.url and
        // server.url properties that the app's requests read; after the first call it returns at
        // once.
        StandInServer.start();
        System.clearProperty("sqwan.uid");
        SQwanCore.payForTest(false);
        MainActivity.purchased = false;
        MainActivity.oncall = 0;
        // setup() takes the activity through create, start and resume, so the SDK's lifecycle logs
        // already exist when the test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pref = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Counts the "tracer" lines that equal "轮询" exactly, which these tests treat as one poll each.
     */
    static long polls() {
        return logs("tracer").stream().filter("轮询"::equals).count();
    }

    /**
     * Moves the looper's fake clock forward and runs the delayed messages that fall due, without
     * any real waiting.
     */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets background requests finish and the main looper run (its clock moving on) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds. Each round sleeps 20 ms of real time so background HTTP threads can
        // progress, then runs 100 ms of looper time: about 5 s of real time and 25 s of looper
        // time at most.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(condition.getAsBoolean());
    }
}
