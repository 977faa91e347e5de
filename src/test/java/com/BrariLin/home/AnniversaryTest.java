/*
 * Drives Home's anniversary tab against the in-process test server and checks both the screen and
 * the per-account row the server keeps in its anniversary table. setUp turns the server's event
 * flag on and logs in a fresh account before each test. tearDown turns it off again and clears
 * My.isYear, because both are statics that would otherwise leak into later tests. Each test opens
 * Home through tab(), clicks views by id, waits with TestServer.idle until a reply has reached the
 * UI, and compares the screen with state().
 */
package com.BrariLin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import server.Server;
import server.Store;

/** The anniversary tab: year report, sign-in, lucky draw, exchange, invite code. */
@RunWith(RobolectricTestRunner.class)
public class AnniversaryTest {
    /**
     * Set by setUp. inviteCodeGivesTheFriendADraw replaces it with a second login, after which
     * state() reads the newer account's row.
     */
    Map<String, String> account;
    /**
     * Assigned by tab(). The year-report test reads its files directory.
     */
    Home home;

    @Before
    public void setUp() throws Exception {
        // Static on the test server, so it stays on across tests unless tearDown resets it.
        Server.anniversary = true;
        account = Homes.login();
    }

    @After
    public void tearDown() {
        Server.anniversary = false;
        My.isYear = false;
    }

    /** Home opened on the anniversary tab. */
    View tab() throws Exception {
        // viewButton5 with a null view switches Home to its fifth tab. The tests then look up
        // their ids in that fragment's view.
        home = Homes.home();
        home.viewButton5(null);
        return home.fragment5.getView();
    }

    static String text(View view, int id) {
        // String.valueOf turns null text into the string "null" instead of throwing, so idle
        // predicates keep polling rather than failing.
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /** The event state the server keeps for the account. */
    Map<String, String> state() {
        // The returned map is the server's row, so a map captured earlier can still show changes
        // made to it later.
        return Store.row(Store.table("anniversary"), "user", account.get("user"), "no state");
    }

    @Test
    public void yearReportThenWelfarePanel() throws Exception {
        // Must be set before tab() builds Home, so the tab opens on the year report instead of the
        // welfare panel.
        My.isYear = true;
        View tab = tab();

        // Expected registration day. The account's time is epoch milliseconds formatted in the
        // default zone; for example, 0 formats as 1970-01-01 under UTC.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(account.get("time"))));
        assertTrue(TestServer.idle(() -> day.equals(text(tab, R.id.registerTime))));
        // The account was registered during this test, so its day count is 0.
        assertEquals("0", text(tab, R.id.dayNum));
        assertTrue(TestServer.idle(() -> tab.findViewById(R.id.t1).getVisibility() == View.VISIBLE));
        tab.findViewById(R.id.front1).performClick();
        // The next report page shows the server's total number of accounts, so its text must equal
        // the store's account count.
        assertTrue(TestServer.idle(() -> text(tab, R.id.registerNum).equals(String.valueOf(Store.accounts.size()))));

        tab.findViewById(R.id.front3).performClick();
        // The welfare panel shows the invite code the server assigned, the first welfare item as
        // claimable and the second as not yet open.
        assertTrue(TestServer.idle(() -> text(tab, R.id.code).equals(state().get("invite_code"))));
        assertEquals("领取", text(tab, R.id.welfare1Text));
        assertEquals("未开启", text(tab, R.id.welfare2Text));
        // Reaching the panel writes anniversary.txt in the background. idle waits for the file
        // before its content is read.
        assertTrue(TestServer.idle(() -> new File(home.getFilesDir(), "anniversary.txt").exists()));
        assertEquals("2", new String(Files.readAllBytes(new File(home.getFilesDir(), "anniversary.txt").toPath())));
    }

    @Test
    public void signInDrawAndExchange() throws Exception {
        View tab = tab();
        // Waits until the load reply has filled both the draw count and the invite code, so the
        // clicks below act on loaded data.
        assertTrue(TestServer.idle(() -> "0".equals(text(tab, R.id.num)) && !text(tab, R.id.code).isEmpty()));
        tab.findViewById(R.id.welfareImage).performClick();
        // With zero draws, the refusal toast appears without any server round trip, so it is read
        // without idle.
        assertEquals("暂无抽奖次数", TestServer.toast());

        // Signing in on the first day grants one draw: the count goes from 0 to 1 and the server's
        // sig_day becomes 1. A second sign-in the same day is refused.
        tab.findViewById(R.id.sig1).performClick();
        assertTrue(TestServer.idle(() -> "已领取".equals(text(tab, R.id.welfare1Text))));
        assertEquals("1", text(tab, R.id.num));
        assertEquals("1", state().get("sig_day"));
        tab.findViewById(R.id.sig2).performClick();
        assertTrue(TestServer.idle(() -> "今天已经签到过了，明天再来吧".equals(TestServer.toast())));

        tab.findViewById(R.id.welfareImage).performClick();
        // Drawing spends the only draw, so num is 0 on screen and on the server. The points shown
        // must match the server's money.
        assertTrue(TestServer.idle(() -> text(tab, R.id.prize).startsWith("恭喜获得")));
        String money = state().get("money");
        assertEquals(money, text(tab, R.id.money));
        assertEquals("0", text(tab, R.id.num));
        assertEquals("0", state().get("num"));

        tab.findViewById(R.id.prize1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestServer.idle(() -> "兑换成功，奖品将在活动结束后发放".equals(TestServer.toast())));
        assertEquals(String.valueOf(Integer.parseInt(money) - 1), text(tab, R.id.money));
        assertEquals(String.valueOf(Integer.parseInt(money) - 1), state().get("money"));
        tab.findViewById(R.id.prize15).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestServer.idle(() -> "积分不足".equals(TestServer.toast())));
    }

    @Test
    public void inviteCodeGivesTheFriendADraw() throws Exception {
        // While My.user is still the first account, its data is loaded straight from Load.php to
        // get its invite code. The reply's data field is itself a JSON string, hence the double
        // parse.
        JSONObject friend = new JSONObject(new JSONObject(Module.http(My.url + "main/anniversary/Load.php",
                new HttpBody().add("user", My.user).add("command", "load_data").build())).getString("data"));
        // Captured before the second login. It is read after the help succeeds, so the num check
        // passes only if the server changes this same row.
        Map<String, String> friendState = state();
        // A second, fresh account becomes current, and the tab now shows its own code.
        account = Homes.login();
        View tab = tab();
        assertTrue(TestServer.idle(() -> !text(tab, R.id.code).isEmpty()));
        tab.findViewById(R.id.help).performClick();
        EditText code = tab.findViewById(R.id.codeEdit);

        // Order of checks: the user's own code is refused, an unknown code is refused, and the
        // friend's code is accepted. Success clears the edit box and gives the friend one draw.
        // Using the friend's code again is refused.
        code.setText(text(tab, R.id.code));
        tab.findViewById(R.id.helpUse).performClick();
        assertTrue(TestServer.idle(() -> "不能为自己助力".equals(TestServer.toast())));
        code.setText("000000");
        tab.findViewById(R.id.helpUse).performClick();
        assertTrue(TestServer.idle(() -> "邀请码不存在".equals(TestServer.toast())));

        code.setText(friend.getString("invite_code"));
        tab.findViewById(R.id.helpUse).performClick();
        assertTrue(TestServer.idle(() -> "助力成功".equals(TestServer.toast())));
        assertEquals("", code.getText().toString());
        assertEquals("1", friendState.get("num"));
        code.setText(friend.getString("invite_code"));
        tab.findViewById(R.id.helpUse).performClick();
        assertTrue(TestServer.idle(() -> "您已经助力过了".equals(TestServer.toast())));
    }
}
