package com.prilalix.a37_inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sqwan.msdk.SQwanCore;

import org.junit.Test;

public class SignInTest extends ActivityTest {

    @Test
    public void loginStoresThePlayerAndStartsPolling() throws Exception {
        System.setProperty("sqwan.uid", "42");
        activity.login();
        waitFor(() -> polls() > 0);
        assertTrue(logs("Unity").contains("GameLogic.Sign: success"));
        // The stored name is "Blocks" followed by the uid.
        assertEquals("Blocks42", pref.getString("lName", ""));
        assertEquals(42, pref.getInt("uid", 0));
        assertTrue(logs("SQwanCore").stream().anyMatch(m -> m.matches("submitRoleInfo .*roleId=Blocks42,.*")));
    }

    @Test
    public void closedLoginStoresNothing() {
        activity.login();
        assertTrue(logs("Unity").contains("GameLogic.Sign: failed"));
        assertEquals("", pref.getString("lName", ""));
        assertFalse(pref.contains("uid"));
    }

    @Test
    public void refusedTokenStoresNothing() throws Exception {
        // ServerConnect37 is configured with the activity before init.
        ServerConnect37.config(activity);
        ServerConnect37.init(1, 1001, 0, MakeMD5.MD5("10010YOUR_APP_KEY"), "not-issued");
        waitFor(() -> logs("tracer").contains("认证失败"));
        assertFalse(pref.contains("uid"));
        // With no player stored, polling must not start.
        assertEquals(0, polls());
    }

    @Test
    public void accountChangesSignTheOtherAccountIn() throws Exception {
        System.setProperty("sqwan.uid", "7");
        activity.changeAccount();
        waitFor(() -> pref.getInt("uid", 0) == 7);
        System.setProperty("sqwan.uid", "8");
        // The menu switch goes through the listener that the activity registered with the SDK, not
        // through changeAccount.
        SQwanCore.getInstance().switchAccount();
        waitFor(() -> pref.getInt("uid", 0) == 8);
        System.setProperty("sqwan.uid", "9");
        // backToLogin first reports a sign-out and then must lead to a new login as uid 9.
        SQwanCore.getInstance().backToLogin();
        assertTrue(logs("Unity").contains("GameLogic.SignOut: success"));
        waitFor(() -> "Blocks9".equals(pref.getString("lName", "")));
    }
}
