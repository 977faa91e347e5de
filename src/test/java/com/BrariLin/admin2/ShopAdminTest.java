/*
 * Covers goods administration on ApiShop: adding through the ApiShopAdd form or the quick sheet,
 * editing price and stock in ApiShopQuery, purchase records and deletion. Child screens are built
 * from the intent the parent started, and their result is handed back through receiveResult so the
 * parent list reloads. Checks read the live "shop" and "shop_record" rows, which reflect each edit
 * as soon as the request completes.
 */
package com.BrariLin.admin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.ApiShop;
import com.BrariLin.api.ApiShopAdd;
import com.BrariLin.api.ApiShopQuery;
import com.BrariLin.api.ApiShopRecord;
import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Server;
import server.Store;

/** Goods of the developer's own app and their purchase records. */
@RunWith(RobolectricTestRunner.class)
public class ShopAdminTest {

    /**
     * Sets the text of a field, which must be an EditText on that screen.
     */
    static void set(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void addEditRecordsAndDeleteGoods() throws Exception {
        Owner.login();
        ApiShop shop = Owner.open(ApiShop.class);
        // With no goods, the empty placeholder is visible.
        assertTrue(Owner.shown(shop, R.id.emptySpace));
        shop.addGoods(null);
        Intent addIntent = shadowOf(shop).getNextStartedActivity();
        ApiShopAdd add = Robolectric.buildActivity(ApiShopAdd.class, addIntent).setup().get();
        set(add, R.id.nameEdit, "月卡");
        set(add, R.id.contentEdit, "三十天会员");
        set(add, R.id.moneyEdit, "30");
        set(add, R.id.discountEdit, "25");
        set(add, R.id.goodsNumEdit, "100");
        ((Spinner) add.findViewById(R.id.spinner)).setSelection(1);   // 会员
        // The spinner's selection listener runs from the main looper, so idling it applies what
        // the selection changes on the form before numEdit is filled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        set(add, R.id.numEdit, "30");
        add.add(null);
        assertTrue(Owner.toast("添加成功"));
        Map<String, String> goods = Owner.table("shop").get(0);
        // Picking item 1 with num 30 stores type vip, unit day and num "30".
        assertEquals("vip", goods.get("type"));
        assertEquals("day", goods.get("unit"));
        assertEquals("30", goods.get("num"));
        // Without handing the add result back, the list would not show the new goods.
        shadowOf(shop).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        View row = Owner.row(shop, R.id.list, 0);
        assertEquals("月卡", Owner.text(row, R.id.name));

        row.findViewById(R.id.space).performClick();
        Intent queryIntent = shadowOf(shop).getNextStartedActivity();
        ApiShopQuery query = Robolectric.buildActivity(ApiShopQuery.class, queryIntent).setup().get();
        assertTrue(Owner.shows(query, R.id.moneyEdit, "30"));
        set(query, R.id.moneyEdit, "三十");
        query.saveMoney(null);
        // A non-numeric price is rejected with a toast, and money keeps its value until 28 is
        // saved.
        assertTrue(Owner.toast("价格必须为整数"));
        set(query, R.id.moneyEdit, "28");
        query.saveMoney(null);
        assertTrue(Owner.toast("修改成功"));
        // goods is the live row, so it shows the new price without reading the table again.
        assertEquals("28", goods.get("money"));
        set(query, R.id.goodsNumEdit, "");  // an empty stock is unlimited
        query.saveGoodsNum(null);
        // An empty stock is stored as -1; the value is polled and the toast is read right after.
        assertTrue(TestServer.idle(() -> "-1".equals(goods.get("goods_num"))));
        assertEquals("修改成功", TestServer.toast());

        // The purchase row points at the goods through goods_id, which is how the record screen
        // finds it.
        Owner.seed("shop_record", "goods_id", goods.get("id"), "user", "30011", "name", "小白",
                "head", Server.url + "file/api/head/user.png", "time", "2024-05-01 10:00:00");
        query.buyRecord(null);
        ApiShopRecord record = Robolectric.buildActivity(ApiShopRecord.class, shadowOf(query).getNextStartedActivity()).setup().get();
        assertEquals("小白", Owner.text(Owner.row(record, R.id.list, 0), R.id.name));
        record.delete(null);
        Owner.confirm();
        assertTrue(Owner.toast("已清空购买记录"));
        // Clearing the records needs the dialog to be confirmed and empties shop_record.
        assertTrue(Owner.table("shop_record").isEmpty());

        query.delete(null);
        Owner.confirm();
        assertTrue(Owner.toast("删除成功"));
        // The query screen's result after deletion makes the shop list drop to no rows.
        shadowOf(shop).receiveResult(queryIntent, Activity.RESULT_OK, shadowOf(query).getResultIntent());
        assertEquals(0, Owner.rows(shop, R.id.list));
        assertTrue(Owner.table("shop").isEmpty());
    }

    @Test
    public void deleteSearchedGoodsNotYetPaged() throws Exception {
        Owner.login();
        // Seeds 21 goods, i from 0 to 20, all with the same fields, except that row 0 has a name
        // the others lack, so search finds only it.
        for (int i = 0; i <= 20; i++) {
            Owner.seed("shop", "id", Store.nextId(My.user + "/shop"), "name", i == 0 ? "旧卡" : "月卡" + i, "content", "会员", "money", "30",
                    "discount", "25", "type", "vip", "num", "30", "unit", "day", "end_time", "0", "end_unit", "day", "goods_num", "-1",
                    "text", "", "title", "", "class", "");
        }
        ApiShop shop = Owner.open(ApiShop.class);
        // The list loads 20 of the 21 rows at first.
        assertTrue(Owner.filled(shop.findViewById(R.id.list), 20));
        set(shop, R.id.searchEdit, "旧卡");
        shop.search(null);
        assertTrue(Owner.filled(shop.findViewById(R.id.searchList), 1));
        Owner.row(shop, R.id.searchList, 0).findViewById(R.id.space).performClick();
        Intent queryIntent = shadowOf(shop).getNextStartedActivity();
        ApiShopQuery query = Robolectric.buildActivity(ApiShopQuery.class, queryIntent).setup().get();
        query.delete(null);
        Owner.confirm();
        assertTrue(Owner.toast("删除成功"));
        shadowOf(shop).receiveResult(queryIntent, Activity.RESULT_OK, shadowOf(query).getResultIntent());
        assertEquals(0, Owner.rows(shop, R.id.searchList));
        // The list stays at 20 rows after the deletion, so the removed goods was not among the
        // loaded ones, while the table drops to 20.
        assertEquals(20, Owner.rows(shop, R.id.list));
        assertEquals(20, Owner.table("shop").size());
    }

    @Test
    public void quickAddFromShopSheetAddsPlainGoods() throws Exception {
        Owner.login();
        ApiShop shop = Owner.open(ApiShop.class);
        // addDocument opens the quick sheet on the shop screen itself, which is why its fields are
        // found on shop.
        shop.addDocument(null);
        set(shop, R.id.nameEdit, "签名");
        set(shop, R.id.contentEdit, "免费");
        shop.add(null);
        assertTrue(Owner.toast("添加成功"));
        assertEquals("签名", Owner.text(Owner.row(shop, R.id.list, 0), R.id.name));
        Map<String, String> goods = Owner.table("shop").get(0);
        // Quick-added goods store money "0" and an empty type.
        assertEquals("0", goods.get("money"));
        assertEquals("", goods.get("type"));
    }
}
