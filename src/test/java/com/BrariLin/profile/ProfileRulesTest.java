/*
 * Checks the server-side rules behind the profile, VIP and ad screens, partly through the UI and
 * partly by posting straight to the user endpoint. operate builds the same form body the app
 * sends, starting with user and command and followed by name/value pairs, and parses the JSON
 * reply. The tests cover length limits on name and signature, purchase-record paging and
 * owner-only order lookup, refusing to clear an empty record, and what an ad slot needs before it
 * is stored.
 */
package com.BrariLin.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Advertisement;
import com.BrariLin.home.BuyRecord;
import com.BrariLin.home.Signature;
import com.BrariLin.home.UserSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Store;

/** The rules the profile, VIP and ad jobs rest on: refused edits, paging, empty records, the ad slot. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    static JSONObject operate(String command, String... fields) throws Exception {
        HttpBody body = new HttpBody().add("user", My.user).add("command", command);
        // fields must come in name/value pairs; an odd count would index past the end of the
        // array.
        for (int i = 0; i < fields.length; i += 2) body.add(fields[i], fields[i + 1]);
        return new JSONObject(Module.http(My.url + "main/user/UserOperate.php", body.build()));
    }

    @Test
    public void tooLongNameAndSignatureAreRefused() throws Exception {
        Map<String, String> account = Profiles.login();
        Profiles.home();
        UserSet set = Profiles.open(UserSet.class, "head", account.get("head"), "name", account.get("user"), "gender", "0",
                "signature", "", "label", "", "ID", "0");
        set.nameSetStart(null);
        ((EditText) set.findViewById(R.id.nameSetEdit)).setText("一二三四五六七八九十一二三四五六七");
        set.nameSet(null);
        assertTrue(Profiles.toast("昵称不能超过16个字"));
        // The edit panel stays open after the refusal, so the user can shorten the name.
        assertEquals(View.VISIBLE, set.findViewById(R.id.nameSetSpace).getVisibility());

        Signature signature = Profiles.open(Signature.class, "signature", "");
        ((EditText) signature.findViewById(R.id.signatureEdit)).setText("签".repeat(41));
        signature.save(null);
        assertTrue(Profiles.toast("个性签名不能超过40个字"));
        // A fresh account's name equals its user field, so this shows the refused rename stored
        // nothing.
        assertEquals(account.get("user"), account.get("name"));
        assertEquals("", account.get("signature"));
    }

    @Test
    public void purchaseRecordPagesByIndexAndOrdersAreOwnersOnly() throws Exception {
        Profiles.login();
        for (int i = 0; i < 21; i++) operate("buy", "type", "alipay", "name", "season");
        // num is a page index of 20 records, not an offset: 21 purchases give 20 on page 0 and the
        // remaining 1 on page 1.
        assertEquals(20, operate("buy_record", "num", "0").getJSONArray("data").length());
        JSONArray last = operate("buy_record", "num", "1").getJSONArray("data");
        assertEquals(1, last.length());
        // The last record holds the season package's price, formatted with two decimals.
        assertEquals("13.00", last.getJSONObject(0).getString("money"));
        // week is not an accepted package name, so the purchase is refused with a message.
        assertEquals("请选择会员套餐", operate("buy", "type", "alipay", "name", "week").getString("msg"));
        String pid = last.getJSONObject(0).getString("pid");

        // Logging in again switches My.user to a different account, and that account's lookup of
        // the earlier account's order finds nothing.
        Profiles.login();
        assertEquals("订单不存在", operate("order_query", "order_id", pid).getString("msg"));
    }

    @Test
    public void clearingAnEmptyRecordIsRefused() throws Exception {
        Profiles.login();
        Profiles.home();
        BuyRecord record = Profiles.open(BuyRecord.class);
        assertTrue(TestServer.idle(() -> record.findViewById(R.id.emptySpace).getVisibility() == View.VISIBLE));
        record.deleteRecord(null);
        assertTrue(Profiles.toast("暂无可清除的记录"));
        // The server refuses the same clear request, so the rule holds even without the UI.
        assertEquals("暂无可清除的记录", operate("use_delete").getString("msg"));
    }

    @Test
    public void adSlotNeedsMarkLinkAndImage() throws Exception {
        Map<String, String> account = Profiles.login();
        Profiles.home();
        Profiles.open(Advertisement.class);
        // Without a mark, opening the ad screen is refused.
        assertTrue(Profiles.toast("您还没有广告位"));

        account.put("mark", "合作伙伴");
        Advertisement ad = Profiles.open(Advertisement.class);
        assertTrue(TestServer.idle(() -> ad.findViewById(R.id.loadSpace).getVisibility() == View.GONE));
        ((EditText) ad.findViewById(R.id.linkEdit)).setText("example.com");
        ad.set(null);
        assertTrue(Profiles.toast("请输入以http://或https://开头的链接"));
        ((EditText) ad.findViewById(R.id.linkEdit)).setText("http://example.com");
        ad.set(null);
        assertTrue(Profiles.toast("请选择广告图片"));
        // Neither refused attempt left an advertisement row for this account.
        assertTrue(Store.table("advertisement").stream().noneMatch(row -> row.get("user").equals(account.get("user"))));
    }
}
