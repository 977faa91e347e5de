/*
 * Drives the VIP screen against TestServer, one fresh account per test. Each test logs in through
 * Profiles, opens Home, taps its VIP entry and builds Vip from the intent Home started. Screens
 * are driven by taps or by calling their click handlers with a null view. TestServer.idle waits
 * for toasts, texts or list rows. Server state sits in Store tables and in the account map from
 * login, which tests both seed and check. The push test starts MyService, so it must destroy the
 * service and clear its static start flag in a finally block.
 */
package com.BrariLin.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.assist.MyService;
import com.BrariLin.home.BuyRecord;
import com.BrariLin.home.CodeUse;
import com.BrariLin.home.Home;
import com.BrariLin.home.Vip;
import com.BrariLin.home.VipBuy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Store;
import server.main.user.UserOperate;

/** VIP status, card keys, buying a plan, the purchase record and the web store. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {

    /** The Vip screen as the "me" tab opens it. */
    static Vip vip() throws Exception {
        // Home is built and its me tab loaded before the click, so vipSpace exists and the next
        // started intent comes from that tap.
        Profiles.home();
        Home.instance.findViewById(R.id.vipSpace).performClick();
        // next throws an AssertionError if the last started intent is not for Vip; otherwise it
        // builds Vip from that intent, so any extras carry over.
        Vip vip = Profiles.next(Home.instance, Vip.class);
        // Its status has loaded and closed the loading dialog, as before a user taps on.
        assertTrue(TestServer.idle(() -> Module.dialog == null));
        return vip;
    }

    /** Picks a plan, opens the pay sheet and pays by wxpay or alipay: the order's QR code panel. */
    static String order(Vip vip, int plan, boolean ali) throws Exception {
        vip.findViewById(plan).performClick();
        // The plan is clicked first so the pay sheet opens for that plan; handlers get null
        // because the test calls them directly instead of through a view.
        vip.vipBuy(null);
        if (ali) vip.aliPay(null);
        else vip.wxPay(null);
        // Waiting for the prefix, not just any text, means the order request has come back; the
        // prefix 订单号: is four characters, so substring(4) leaves the bare id, e.g. 订单号:A1 gives
        // A1.
        assertTrue(TestServer.idle(() -> Profiles.text(vip, R.id.pid).startsWith("订单号:")));
        return Profiles.text(vip, R.id.pid).substring(4);
    }

    @Test
    public void vipAndSvipStatus() throws Exception {
        Map<String, String> account = Profiles.login();
        account.put("vip", "1");  // made VIP by test code only
        // An end date three days ahead in milliseconds (86400000 ms per day, so now plus
        // 259200000), written before vip() so the status request finds it.
        account.put("vip_end", String.valueOf(System.currentTimeMillis() + 86400000L * 3));
        Vip vip = vip();

        // Only vip was set, so the plain VIP line gains an expiry date while the advanced line
        // stays at not opened.
        assertTrue(TestServer.idle(() -> Profiles.text(vip, R.id.state).endsWith("到期")));
        assertEquals("进阶会员：未开通", Profiles.text(vip, R.id.sVipState));
    }

    @Test
    public void cardKeyIsAlwaysRefused() throws Exception {
        Map<String, String> account = Profiles.login();
        Vip vip = vip();

        // kamiUseStart opens the card key panel; the code is then typed and submitted with
        // useCode.
        vip.kamiUseStart(null);
        ((EditText) vip.findViewById(R.id.codeText)).setText("ABCD-EFGH-1234");
        vip.useCode(null);

        assertTrue(Profiles.toast("卡密不存在或已被使用"));
        // A refused key leaves the panel open and changes neither the status line nor the
        // account's vip field.
        assertEquals(View.VISIBLE, vip.findViewById(R.id.kamiSpace).getVisibility());
        assertEquals("会员：未开通", Profiles.text(vip, R.id.state));
        assertEquals("0", account.get("vip"));
    }

    /** Taps the button with this word inside the given part of the screen. */
    private static void tap(View space, String word) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the word, ignoring case; get(0)
        // takes the first in tree order and throws if nothing matched, failing the test.
        space.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void cardKeyDialogOpensWebStore() throws Exception {
        Profiles.login();
        Vip vip = vip();

        tap(vip.getWindow().getDecorView(), "使用卡密");
        // Searching only inside kamiSpace restricts the match to the panel's own buy button.
        tap(vip.findViewById(R.id.kamiSpace), "购买卡密");
        VipBuy store = Profiles.next(vip, VipBuy.class);

        // shadowOf reports the last URL given to the WebView, so this checks the store page the
        // screen loaded on creation.
        assertEquals("https://store.example/links/vip", shadowOf((WebView) store.findViewById(R.id.web)).getLastLoadedUrl());
        tap(store.getWindow().getDecorView(), "返回");
        assertTrue(store.isFinishing());
    }

    @Test
    public void cardKeyRecordAndClearing() throws Exception {
        Map<String, String> account = Profiles.login();
        // Earlier redemptions (use_code refuses every key, so test code stands in for them).
        for (String type : new String[]{"moon", "s_year"}) {
            // Rows go in before vip() opens, so the record screen's first load sees both; moon is
            // added first, s_year second.
            Store.table("code_use").add(Store.map("user", account.get("user"), "code", "KEY-" + type, "type", type, "time", Store.now()));
        }
        Vip vip = vip();
        vip.codeUseRecord(null);
        CodeUse record = Profiles.next(vip, CodeUse.class);

        // rows gives -1 until an adapter exists, so waiting for exactly 2 covers both the load and
        // the count.
        assertTrue(TestServer.idle(() -> Profiles.rows(record, R.id.list) == 2));
        // The s_year row, added second, appears as row 0, so the list shows the later entry first.
        assertEquals("进阶年卡", Profiles.cell(record, R.id.list, 0, R.id.type));
        assertEquals("KEY-moon", Profiles.cell(record, R.id.list, 1, R.id.code));
        // deleteStart opens the confirmation and deleteRecord carries it out; both calls are
        // needed before the toast.
        record.deleteStart(null);
        record.deleteRecord(null);
        assertTrue(Profiles.toast("记录已清除"));
        assertEquals(View.VISIBLE, record.findViewById(R.id.emptySpace).getVisibility());
        // Clearing must remove this user's rows from code_use itself, not only empty the list on
        // screen.
        assertTrue(Store.table("code_use").stream().noneMatch(row -> row.get("user").equals(account.get("user"))));
    }

    @Test
    public void buyPlanStaysUnpaidUntilPaidThenPushRefreshes() throws Exception {
        Map<String, String> account = Profiles.login();
        Vip vip = vip();

        String pid = order(vip, R.id.moon, false);
        assertEquals("微信扫码支付", Profiles.text(vip, R.id.payType));
        // The moon plan is priced 5.00, shown with two decimals.
        assertEquals("5.00", Profiles.text(vip, R.id.money));
        // No payment has been made yet, so polling gives the unpaid toast and the order row keeps
        // state 0.
        vip.payState(null);
        assertTrue(Profiles.toast("订单未支付"));
        assertEquals("0", Store.row(Store.table("orders"), "pid", pid, "").get("state"));

        // create then startCommand runs the service as a start would; it connects to MyService.ip
        // and port, which Profiles.home set from News.php.
        ServiceController<MyService> tcp = Robolectric.buildService(MyService.class).create().startCommand(0, 0);
        try {
            // The push can only arrive over an open connection, so payment is marked only after
            // this wait.
            assertTrue(TestServer.idle(() -> My.isTcpConnected));
            UserOperate.paid(pid);  // the payment platform's notice: test code only
            // No payState call comes before this check, so the status change has to come from the
            // push.
            assertTrue(TestServer.idle(() -> Profiles.text(vip, R.id.state).endsWith("到期")));
            assertEquals(View.GONE, vip.findViewById(R.id.payLayout).getVisibility());
            assertEquals("1", account.get("vip"));
            vip.payState(null);
            assertTrue(Profiles.toast("支付成功"));
        } finally {
            tcp.destroy();
            // isStart is static, so it is cleared here to keep it from carrying over to a later
            // test that starts the service.
            MyService.isStart = false;
        }
    }

    @Test
    public void purchaseRecordAndClearing() throws Exception {
        Map<String, String> account = Profiles.login();
        Vip vip = vip();
        String pid = order(vip, R.id.sYear, true);
        assertEquals("支付宝扫码支付", Profiles.text(vip, R.id.payType));
        vip.buyRecord(null);
        BuyRecord record = Profiles.next(vip, BuyRecord.class);

        assertTrue(TestServer.idle(() -> Profiles.rows(record, R.id.list) == 1));
        assertEquals("进阶会员年卡", Profiles.cell(record, R.id.list, 0, R.id.name));
        // The year plan is priced 80.00, against 5.00 for moon.
        assertEquals("80.00", Profiles.cell(record, R.id.list, 0, R.id.money));
        assertEquals("支付宝", Profiles.cell(record, R.id.list, 0, R.id.type));
        // No payment notice was sent, so the order is still listed as unpaid.
        assertEquals("未支付", Profiles.cell(record, R.id.list, 0, R.id.state));
        assertEquals(pid, Profiles.cell(record, R.id.list, 0, R.id.pid));
        record.deleteStart(null);
        record.deleteRecord(null);
        assertTrue(Profiles.toast("记录已清除"));
        assertEquals(View.VISIBLE, record.findViewById(R.id.emptySpace).getVisibility());
        List<Map<String, String>> orders = Store.table("orders");
        // Clearing removes the user's rows from the orders table, not just the rows on screen.
        assertTrue(orders.stream().noneMatch(row -> row.get("user").equals(account.get("user"))));
    }
}
