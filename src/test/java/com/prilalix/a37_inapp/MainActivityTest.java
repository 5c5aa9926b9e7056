package com.prilalix.a37_inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class MainActivityTest extends ActivityTest {

    @Test
    public void startInitsTheSdkWithTheAppKeyAndStoresIsPlay() {
        assertTrue(logs("SQwanCore").contains("init YOUR_APP_KEY"));
        assertTrue(logs("SQwanCore").contains("sendLog 1.0"));
        assertTrue(logs("SQwanCore").containsAll(Arrays.asList("onStart", "onResume")));
        assertTrue(pref.contains("isPlay"));
        // The default of true makes the assertion show that false was actually stored.
        assertFalse(pref.getBoolean("isPlay", true));
    }

    @Test
    public void roleDataGoesToTheSdk() {
        // Level 4 here, yet the creatRoleInfo call is expected to report level 1 while submit and
        // upgrade report 4.
        MainActivity.setPramas("Blocks7", 4, 0, 0, 0, 0, 0);
        MainActivity.createRole();
        // Read after createRole, because that call is what must store the time that later appears
        // as roleCTime.
        int createTime = pref.getInt("createTime", -1);
        MainActivity.submitData();
        MainActivity.upgradeData();
        String[][] calls = {{"creatRoleInfo", "1"}, {"submitRoleInfo", "4"}, {"upgradeRoleInfo", "4"}};
        for (String[] call : calls) {
            String role = call[0] + " .*roleCTime=" + createTime + ", .*roleId=Blocks7, roleLevel=" + call[1] + ",.*";
            assertTrue(logs("SQwanCore").stream().anyMatch(m -> m.matches(role)));
        }
    }

    @Test
    public void playerDataKeepsNameAndLevel() {
        // No login happened (sqwan.uid is cleared), yet getUid must return this value.
        assertEquals(1234567890, MainActivity.getUid());
        MainActivity.setPramas("Blocks9", 6, 1, 2, 3, 4, 5);
        // The five-int overload rewrites all five counters (failedPurachase goes from the earlier
        // call's value to 0), while the name and level from the seven-argument call stay.
        MainActivity.setPramas(0, 3, 0, 0, 0);
        assertEquals("Blocks9", MainActivity.getId());
        assertEquals(6, pref.getInt("lLevel", 0));
        assertEquals(3, pref.getInt("purchaseSum", 0));
        // The -1 default proves the 0 was written, not missing.
        assertEquals(0, pref.getInt("failedPurachase", -1));
    }

    @Test
    public void serverTimeIsThePageDate() throws Exception {
        // Zeroed so that the wait can only end once the background time read writes a new value.
        MainActivity.wtime = 0;
        waitFor(() -> MainActivity.wtime != 0);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - MainActivity.wtime) < 5);
    }

    @Test
    public void pageWithoutDateKeepsTheLastTime() throws Exception {
        String timeUrl = System.getProperty("time.url");
        // A local file URI has no Date header, which gives getSystemTime a page without a date.
        System.setProperty("time.url", File.createTempFile("page", ".html").toURI().toString());
        try {
            // A non-zero earlier time that must survive the dateless read.
            MainActivity.wtime = 7;
            assertNotEquals(0, MainActivity.getSystemTime());
        } finally {
            System.setProperty("time.url", timeUrl);
        }
    }

    @Test
    public void shareAndRateStartTheirIntents() throws Exception {
        File image = File.createTempFile("shot", ".jpg");
        activity.ShareApp("msg", "title", image.getPath());
        // The started intent is a chooser; the share itself travels inside it as EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", share.getType());
        assertEquals(Uri.fromFile(image), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("msg", share.getStringExtra(Intent.EXTRA_TEXT));

        // A path with no file behind it must fall back to a plain-text share with no stream.
        activity.ShareApp("msg", "title", image.getPath() + ".missing");
        share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.shareWithText("hello");
        share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.RateApp("com.prilalix.blocks");
        Intent rate = next();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.prilalix.blocks", rate.getDataString());
    }

    /**
     * Pops started intents in order, so each call above must be followed by exactly one next().
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
