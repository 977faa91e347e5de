/*
 * Drives the card-key admin screen (ApiKami) under Robolectric and checks both what it shows and
 * the rows it leaves in the account's "kami" table. Each test logs in a fresh account through
 * Owner, opens the screen and generates keys with the add helper. To mark keys as used or expired,
 * tests edit the table rows directly, then run printing, the usage record, clearing and the config
 * switch. Assertions index the table and the on-screen list by position, so they expect list row 0
 * to show the table's first key.
 */
package com.BrariLin.admin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.ApiKami;
import com.BrariLin.api.ApiKamiConfig;
import com.BrariLin.api.ApiKamiRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Card keys for the developer's own app: generate, list, copy, print, usage record, clear. */
@RunWith(RobolectricTestRunner.class)
public class KamiAdminTest {

    /**
     * Fills and submits the generation form: addKami is called before the three fields are set,
     * and add submits them. The values are passed as raw text, so an empty string leaves that
     * field blank, as the direct-key test does with use.
     */
    static void add(ApiKami screen, String count, String use, String time) {
        screen.addKami(null);
        ((EditText) screen.findViewById(R.id.addNumEdit)).setText(count);
        ((EditText) screen.findViewById(R.id.useNumEdit)).setText(use);
        ((EditText) screen.findViewById(R.id.timeNumEdit)).setText(time);
        // Click handlers here are called directly with a null View, as every test in this class
        // does.
        screen.add(null);
    }

    @Test
    public void generateCopyPrintRecordAndClearVipKeys() throws Exception {
        Owner.login();
        ApiKami screen = Owner.open(ApiKami.class);
        add(screen, "3", "30", "7");
        // The toast carries the generated count, so the number in the text must match the count
        // passed to add.
        assertTrue(Owner.toast("成功生成3张卡密"));
        View tab = screen.apiKamiFragment1.getView();
        // The kamiNum counter is refreshed after the request returns, so it is polled until it
        // reads 3 rather than read once.
        assertTrue(TestServer.idle(() -> Owner.text(screen.apiKamiFragment1.getView().findViewById(R.id.kamiNum)).equals("3")));
        List<Map<String, String>> keys = Owner.table("kami");
        Set<String> codes = new HashSet<>();
        for (Map<String, String> key : keys) {
            // Each code must be 16 characters drawn from capital letters and the digits 2 to 9;
            // the failure message is the offending code.
            assertTrue(key.get("code"), key.get("code").matches("[A-Z2-9]{16}"));
            // The use value 30 is stored in num with a day suffix.
            assertEquals("30天", key.get("num"));
            codes.add(key.get("code"));
        }
        // Putting the codes into a set proves that all three are distinct.
        assertEquals(3, codes.size());
        View row = Owner.row(tab, R.id.list, 0);
        assertEquals(keys.get(0).get("code"), Owner.text(row, R.id.code));
        row.findViewById(R.id.copy).performClick();
        // Copy puts the row's code into the first item of the primary clip.
        assertEquals(keys.get(0).get("code"), ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        // The table maps are the live back-end rows, so editing them changes what the next request
        // reads; state 1 with a user marks key 0 as used.
        keys.get(0).put("state", "1");   // an end user of the app used it
        keys.get(0).put("user", "30009");
        screen.print(null);
        // isEffective turns on the valid-only filter, so the printed codes skip used key 0 and
        // list keys 1 and 2, each followed by a newline.
        screen.isEffective(null);
        screen.printCode(null);
        assertTrue(Owner.shows(screen, R.id.codeText, keys.get(1).get("code") + "\n" + keys.get(2).get("code") + "\n"));

        screen.useRecord(null);
        // A started activity is not launched on its own under Robolectric, so the captured intent
        // is built into the record screen by hand.
        ApiKamiRecord record = Robolectric.buildActivity(ApiKamiRecord.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(keys.get(0).get("code"), Owner.text(Owner.row(record, R.id.list, 0), R.id.code));
        assertEquals(1, Owner.rows(record, R.id.list));

        // deleteUseKami removes used keys only: the count goes from 3 to 2 in both the table and
        // the list.
        screen.deleteUseKami(null);
        assertTrue(Owner.toast("已清空1张卡密"));
        assertEquals(2, Owner.table("kami").size());
        assertTrue(Owner.filled(tab.findViewById(R.id.list), 2));
        screen.deleteEvery(null);
        // deleteEvery asks first, and nothing is cleared until the dialog's positive button is
        // pressed.
        Owner.confirm();
        assertTrue(Owner.toast("已清空全部卡密"));
        assertTrue(Owner.table("kami").isEmpty());

        screen.kamiConfig(null);
        ApiKamiConfig config = Owner.open(ApiKamiConfig.class);
        assertTrue(Owner.checked(config.findViewById(R.id.open)));
        // The switch starts checked; one tap turns it off, and the stored open value becomes "0".
        config.open(null);
        assertTrue(Owner.unchecked(config.findViewById(R.id.open)));
        assertEquals("0", Owner.table("kami_config").get(0).get("open"));
    }

    @Test
    public void onlyValidStaysOnWhenTappedTwice() throws Exception {
        Owner.login();
        ApiKami screen = Owner.open(ApiKami.class);
        add(screen, "2", "30", "7");
        assertTrue(Owner.toast("成功生成2张卡密"));
        List<Map<String, String>> keys = Owner.table("kami");
        keys.get(0).put("state", "1");
        keys.get(0).put("user", "30009");
        screen.print(null);
        // Two taps on the view must still leave valid-only on, because the expected output has
        // only key 1 and omits used key 0.
        screen.findViewById(R.id.isEffective).performClick();
        screen.findViewById(R.id.isEffective).performClick();
        screen.printCode(null);
        assertTrue(Owner.shows(screen, R.id.codeText, keys.get(1).get("code") + "\n"));
    }

    @Test
    public void deleteAFoundKeyThatTheListHasNotLoaded() throws Exception {
        Owner.login();
        ApiKami screen = Owner.open(ApiKami.class);
        add(screen, "25", "30", "7");
        assertTrue(Owner.toast("成功生成25张卡密"));
        View tab = screen.apiKamiFragment1.getView();
        // The 25 keys load 20 rows at first, so key 24 is found through search rather than in the
        // list.
        assertTrue(Owner.filled(tab.findViewById(R.id.list), 20));
        ((EditText) tab.findViewById(R.id.searchEdit)).setText(Owner.table("kami").get(24).get("code"));
        screen.apiKamiFragment1.search(null);
        assertTrue(Owner.filled(tab.findViewById(R.id.searchList), 1));
        Owner.row(tab, R.id.searchList, 0).findViewById(R.id.delete).performClick();
        assertTrue(Owner.toast("删除成功"));
        assertTrue(TestServer.idle(() -> Owner.text(tab.findViewById(R.id.kamiNum)).equals("24")));
        // The loaded page keeps its 20 rows after the searched key is deleted, while the counter
        // and the table drop to 24.
        assertEquals(20, ((androidx.recyclerview.widget.RecyclerView) tab.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(24, Owner.table("kami").size());
    }

    @Test
    public void directKeysClearOnlyExpiredAndCountIsLimited() throws Exception {
        Owner.login();
        ApiKami screen = Owner.open(ApiKami.class);
        ((ViewPager2) screen.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        add(screen, "5000", "", "1");
        // 5000 is rejected, and no key is stored: the table holds exactly the 2 made next.
        assertTrue(Owner.toast("生成数量须在1到1000之间"));
        // Direct keys take only a day count, which the row shows as "1天".
        add(screen, "2", "", "1");
        assertTrue(Owner.toast("成功生成2张卡密"));
        List<Map<String, String>> keys = Owner.table("kami");
        assertEquals("api_kami_direct", keys.get(0).get("type"));
        assertEquals("1天", Owner.text(Owner.row(screen.apiKamiFragment3.getView(), R.id.list, 0), R.id.addTime));
        keys.get(1).put("expire", "0");   // its day has passed
        // Editing expire does not reload the list, which still shows both keys.
        assertTrue(Owner.filled(screen.apiKamiFragment3.getView().findViewById(R.id.list), 2));
        // On this tab, deleteUseKami clears the expired key only, going from 2 rows to 1.
        screen.deleteUseKami(null);
        assertTrue(Owner.toast("已清空1张卡密"));
        assertEquals(1, Owner.table("kami").size());
    }
}
