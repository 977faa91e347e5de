/*
 * Checks the console's entry gate under Robolectric. Each test logs in a fresh account through
 * Console with chosen vip and api flags, then either opens a screen or posts to the back end
 * directly. It then checks the dialog or toast that appears and the account's stored api flag in
 * Store.
 */
package com.BrariLin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.BrariLin.api.Api;
import com.BrariLin.api.ApiBulletin;
import com.BrariLin.api.ApiConfig;
import com.BrariLin.api.ApiMail;
import com.BrariLin.api.ApiUser;
import com.BrariLin.api.Line;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Store;

/**
 * The console's entry behind the home card (HomeTest has the statement agreed once): the VIP
 * gate and the activation through the app's own flow.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleEntryTest {

    @Test
    public void newAccountIsNotVipAndLeaves() throws Exception {
        // The account is neither VIP nor activated, so the entry dialog is the refusal. Its
        // positive button must close the screen and leave api at "0".
        String user = Console.login(false, false);
        Api api = Console.open(Api.class);
        assertTrue(Console.dialog("您未开通会员，无法使用后台"));
        Console.confirm();
        assertTrue(api.isFinishing());
        assertEquals("0", Store.account(user).get("api"));
    }

    @Test
    public void vipActivatesTheConsoleAndReachesItsScreens() throws Exception {
        // VIP but not activated: opening a sub-screen directly gets the not-activated toast, and
        // activation goes through the Api screen's dialog.
        String user = Console.login(true, false);
        Console.open(ApiBulletin.class);
        assertTrue(Console.toast("您的后台api未激活"));

        Api api = Console.open(Api.class);
        assertTrue(Console.dialog("您的后台api未激活，是否激活？"));
        Console.confirm();
        assertTrue(Console.toast("激活成功"));
        assertEquals("1", Store.account(user).get("api"));
        assertTrue(!api.isFinishing());

        // Handlers are called with a null view. Console.next waits for the started intent and
        // takes it off the queue, so each assertion sees only the screen the line before it
        // started.
        api.operateStart(null);
        api.apiConfig(null);
        assertEquals(ApiConfig.class.getName(), Console.next(api).getComponent().getClassName());
        api.apiMail(null);
        assertEquals(ApiMail.class.getName(), Console.next(api).getComponent().getClassName());
        api.line(null);
        assertEquals(Line.class.getName(), Console.next(api).getComponent().getClassName());
        api.apiUser(null);
        assertEquals(ApiUser.class.getName(), Console.next(api).getComponent().getClassName());
        api.apiBulletin(null);
        assertEquals(ApiBulletin.class.getName(), Console.next(api).getComponent().getClassName());
    }

    @Test
    public void refusedNotVipAccountCannotActivate() throws Exception {
        // Posting the command directly tests the back end's own check. Code "2" is the refusal.
        String user = Console.login(false, false);
        java.util.Map<String, String> answer = Console.post("main/backend/Api.php", "command", "api_activate");
        assertEquals("2", answer.get("code"));
        assertEquals("0", Store.account(user).get("api"));
    }
}
