/*
 * Checks the purchase paths: the record upload after Commit, the failure callbacks for an unpaid
 * pay, and the unlock after a paid pay. It also checks the polling that startHandler runs on the
 * main looper, using the fake clock to count polls. Payments are unpaid unless a test calls
 * SQwanCore.payForTest(true).
 */
package com.prilalix.a37_inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sqwan.msdk.SQwanCore;

import org.junit.Test;

import java.util.Map;

import standin.StandInServer;

public class PurchaseTest extends ActivityTest {
    private static final String UNLOCK = "GameLogic.CheckPurchaseCallBack: 解锁关卡";

    @Test
    public void commitUploadsTheLevel() throws Exception {
        MainActivity.setPramas("Blocks5", 1, 2, 0, 0, 0, 0);
        activity.Commit(3);
        waitFor(() -> StandInServer.record("Blocks5") != null);
        Map<String, String> record = StandInServer.record("Blocks5");
        // The level stored by setPramas was 1; Commit(3) must send 3.
        assertEquals("3", record.get("lLevel"));
        assertEquals("0", record.get("purchaseCount"));
        assertTrue(logs("SQwanCore").stream().anyMatch(m -> m.matches("upgradeRoleInfo .*roleLevel=3,.*")));
    }

    @Test
    public void unpaidPayTellsTheCaller() {
        MainActivity.setPramas("Blocks6", 5, 0, 0, 0, 0, 0);
        activity.onPay("lvs");
        assertTrue(logs("Unity").contains("lvs.PurchaseFailCallBack: "));
        assertFalse(pref.getBoolean("isPlay", true));
        // The order id is "LemonjamBlocks" followed by digits, the amount is 3.0 and the role is
        // the one from setPramas.
        assertTrue(logs("SQwanCore").stream().anyMatch(m -> m.matches("pay LemonjamBlocks\\d+ 3.0 role Blocks6 level 5")));
        // A null caller sends the failure to GameLogic instead, and afterwards isPlay reads true.
        activity.onPay(null);
        assertTrue(logs("Unity").contains("GameLogic.PurchaseFailCallBack: "));
        assertTrue(pref.getBoolean("isPlay", false));
    }

    @Test
    public void paidPurchaseUnlocksTheLevels() throws Exception {
        MainActivity.setPramas("Blocks11", 1, 0, 0, 0, 0, 0);
        SQwanCore.payForTest(true);
        activity.onPay(null);
        waitFor(() -> logs("Unity").contains(UNLOCK));
        assertTrue(MainActivity.purchased);
        assertFalse(logs("Unity").contains("GameLogic.PurchaseFailCallBack: "));
    }

    @Test
    public void unpaidPollingStopsAfterThirtyAsks() {
        MainActivity.setPramas("Blocks12", 1, 0, 0, 0, 0, 0);
        activity.startHandler();
        // 90 s of looper time; exactly 30 polls means polling has stopped by then.
        idleFor(90);
        assertEquals(30, polls());
        assertFalse(logs("Unity").contains(UNLOCK));
    }

    @Test
    public void pollingStopsOnCancelAndRestartsOnResume() {
        activity.startHandler();
        idleFor(1);
        activity.cancel();
        idleFor(10);
        // Counts are cumulative for the test: 1 poll before cancel and none during the next 10 s.
        assertEquals(1, polls());
        controller.pause().resume();
        idleFor(1);
        // pause then resume must start polling again, giving one more poll within 1 s.
        assertEquals(2, polls());
    }

    @Test
    public void startHandlerAnswersAtOnceWhenPurchased() {
        MainActivity.purchased = true;
        activity.startHandler();
        // No idling happens before the check, so the unlock must be sent during startHandler
        // itself.
        assertTrue(logs("Unity").contains(UNLOCK));
    }
}
