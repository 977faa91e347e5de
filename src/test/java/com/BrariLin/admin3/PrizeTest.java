/*
 * Exercises the lottery screen, whose ViewPager2 has three pages (points, VIP, custom pool) backed
 * by the prize table, and the custom pool items held in prize_data. The page helper switches page
 * and waits for that page's fragment view. The add helper fills the shared add dialog, whose prize
 * goes to the page currently shown, so page must be called before add. Chance is entered as a
 * percentage and stored in hundredths; the tests check that conversion, truncation and the 0 to
 * 100 range.
 */
package com.BrariLin.admin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.ApiPrize;
import com.BrariLin.api.ApiPrizeCustomize;
import com.BrariLin.api.ApiPrizeCustomizeQuery;
import com.BrariLin.api.ApiPrizeMoneyQuery;
import com.BrariLin.api.ApiPrizeVipQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.function.Supplier;

/** Lotteries of the developer's app: points, VIP and custom prize pools with their items. */
@RunWith(RobolectricTestRunner.class)
public class PrizeTest {

    /**
     * Switches without smooth scrolling, then waits until the supplied fragment exists and has a
     * view. A supplier is passed instead of a fragment because the field can still be null until
     * the pager creates that page.
     */
    static View page(ApiPrize screen, int page, Supplier<Fragment> fragment) throws Exception {
        ((ViewPager2) screen.findViewById(R.id.viewPager)).setCurrentItem(page, false);
        TestServer.idle(() -> fragment.get() != null && fragment.get().getView() != null);
        return fragment.get().getView();
    }

    /**
     * Opens the dialog with addPrize, types name, money, min, max and chance, then submits with
     * add.
     */
    static void add(ApiPrize screen, String name, String money, String min, String max, String chance) {
        screen.addPrize(null);
        Backend.type(screen, R.id.nameEdit, name);
        Backend.type(screen, R.id.moneyEdit, money);
        Backend.type(screen, R.id.minEdit, min);
        Backend.type(screen, R.id.maxEdit, max);
        Backend.type(screen, R.id.chanceEdit, chance);
        screen.add(null);
    }

    @Test
    public void moneyAndVipPrizes() throws Exception {
        Backend.login();
        ApiPrize screen = Backend.reach(api -> api.apiPrize(null));
        View money = page(screen, 0, () -> screen.fragment1);
        // A chance of 12.5 is stored as 1250, that is percent times 100, and the query screen
        // shows it back as 12.5.
        add(screen, "积分大奖", "10", "1", "100", "12.5");
        assertTrue(Backend.rows(money, R.id.list, 1));
        assertEquals("1250", Backend.table("prize").get(0).get("chance"));
        Backend.row(money, R.id.list, 0).findViewById(R.id.space).performClick();
        ApiPrizeMoneyQuery query = Backend.next(screen);
        assertTrue(Backend.shows(query, R.id.chanceEdit, "12.5"));
        Backend.type(query, R.id.maxEdit, "50");
        query.saveMax(null);
        assertTrue(Backend.toast("修改成功"));
        assertEquals("50", Backend.table("prize").get(0).get("max"));

        // Spinner position 1 stores the unit hour, and a prize added on page 1 is stored with type
        // api_prize_vip.
        View vip = page(screen, 1, () -> screen.fragment2);
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);  // 时
        add(screen, "会员大奖", "20", "1", "24", "5");
        assertTrue(Backend.rows(vip, R.id.list, 1));
        Map<String, String> stored = Backend.table("prize").get(0);
        assertEquals("api_prize_vip", stored.get("type"));
        assertEquals("hour", stored.get("unit"));
        Backend.row(vip, R.id.list, 0).findViewById(R.id.space).performClick();
        ApiPrizeVipQuery vipQuery = Backend.next(screen);
        // The VIP query screen restores spinner position 1 from the stored unit.
        assertTrue(TestServer.idle(() -> ((Spinner) vipQuery.findViewById(R.id.spinner)).getSelectedItemPosition() == 1));
        vipQuery.delete(null);
        Backend.confirm();
        assertTrue(Backend.toast("删除成功"));
        assertEquals(1, Backend.table("prize").size());

        page(screen, 0, () -> screen.fragment1);
        // A chance of 150 is outside 0 to 100, so it is refused with a toast and the table keeps
        // its one row.
        add(screen, "积分小奖", "10", "1", "5", "150");
        assertTrue(Backend.toast("概率须为0到100之间的数"));
        assertEquals(1, Backend.table("prize").size());
    }

    /**
     * 12.345 times 100 is 1234.5, and 1234 is stored, so the extra digit is cut off rather than
     * rounded (rounding would give 1235).
     */
    @Test
    public void chanceIsCutToTwoDecimals() throws Exception {
        Backend.login();
        ApiPrize screen = Backend.reach(api -> api.apiPrize(null));
        View money = page(screen, 0, () -> screen.fragment1);
        add(screen, "积分大奖", "10", "1", "100", "12.345");
        assertTrue(Backend.rows(money, R.id.list, 1));
        assertEquals("1234", Backend.table("prize").get(0).get("chance"));
    }

    /**
     * A VIP chance of 0.05 is shown back as 0.05. Editing it to the whole number 3 then stores
     * 300.
     */
    @Test
    public void vipChanceOfTwoDecimalsTakesAWholeNumber() throws Exception {
        Backend.login();
        ApiPrize screen = Backend.reach(api -> api.apiPrize(null));
        View vip = page(screen, 1, () -> screen.fragment2);
        add(screen, "会员小奖", "20", "1", "24", "0.05");
        assertTrue(Backend.rows(vip, R.id.list, 1));
        Backend.row(vip, R.id.list, 0).findViewById(R.id.space).performClick();
        ApiPrizeVipQuery query = Backend.next(screen);
        assertTrue(Backend.shows(query, R.id.chanceEdit, "0.05"));
        Backend.type(query, R.id.chanceEdit, "3");
        query.saveChance(null);
        assertTrue(Backend.toast("修改成功"));
        assertEquals("300", Backend.table("prize").get(0).get("chance"));
    }

    /**
     * A custom pool is added with only a name and money. Its items are then added inside the pool
     * screen.
     */
    @Test
    public void customPoolItemsKeepTheirTitles() throws Exception {
        Backend.login();
        ApiPrize screen = Backend.reach(api -> api.apiPrize(null));
        View custom = page(screen, 2, () -> screen.fragment3);
        screen.addPrize(null);
        Backend.type(screen, R.id.nameEdit, "宝箱");
        Backend.type(screen, R.id.moneyEdit, "5");
        screen.add(null);
        assertTrue(Backend.rows(custom, R.id.list, 1));
        Backend.row(custom, R.id.list, 0).findViewById(R.id.space).performClick();
        ApiPrizeCustomize pool = Backend.next(screen);

        pool.addPrize(null);
        ((Spinner) pool.findViewById(R.id.spinner1)).setSelection(2);  // 称号
        // Spinner1 position 2 is the 称号 type. Flushing the main looper lets the selection be
        // handled before the title field is filled in.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Backend.type(pool, R.id.nameEdit, "称号奖");
        Backend.type(pool, R.id.chanceEdit, "30");
        Backend.type(pool, R.id.titleEdit, "勇士");
        pool.add(null);
        assertTrue(Backend.rows(pool, R.id.list, 1));
        View row = Backend.row(pool, R.id.list, 0);
        assertEquals("称号", Backend.text(row, R.id.type));
        // The num column shows the title followed by one space, and the item is stored with type
        // title.
        assertEquals("勇士 ", Backend.text(row, R.id.num));
        assertEquals("title", Backend.table("prize_data").get(0).get("type"));

        // A title such as "天" comes back as it was typed.
        row.findViewById(R.id.space).performClick();
        ApiPrizeCustomizeQuery item = Backend.next(pool);
        Backend.type(item, R.id.titleEdit, "天");
        item.saveNum(null);
        assertTrue(Backend.toast("修改成功"));
        assertEquals("天", Backend.table("prize_data").get(0).get("title"));
        Backend.back(pool, item);
        assertTrue(Backend.rowShows(pool, R.id.list, 0, R.id.num, "天 "));

        // Deleting the pool after the confirm removes both the pool row and its items.
        pool.delete(null);
        Backend.confirm();
        assertTrue(Backend.toast("删除成功"));
        assertTrue(Backend.table("prize").isEmpty());
        assertTrue(Backend.table("prize_data").isEmpty());
    }
}
