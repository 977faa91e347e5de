/*
 * Tests the rankings screen, which has three ViewPager2 pages: a wallet board and an experience
 * board built from end-user fields, and custom boards stored in ranking_plate with entries in
 * ranking. The first test walks a custom board from creation through adding an entry, editing it,
 * renaming the board and deleting it, using Backend.back to return and check that parent lists
 * refresh. The second checks the rules for adding an entry.
 */
package com.BrariLin.admin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.ApiRanking;
import com.BrariLin.api.ApiRankingQuery;
import com.BrariLin.api.ApiRankingSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rankings: wallet and experience boards of the end users, custom boards and their entries. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    /**
     * Maps page 0 to fragment1, page 1 to fragment2 and any other number to fragment3. The ternary
     * is re-evaluated on each check because the field stays null until the pager creates that
     * page.
     */
    static View page(ApiRanking screen, int page) throws Exception {
        ((ViewPager2) screen.findViewById(R.id.viewPager)).setCurrentItem(page, false);
        TestServer.idle(() -> (page == 0 ? screen.fragment1 : page == 1 ? screen.fragment2 : screen.fragment3) != null
                && (page == 0 ? screen.fragment1 : page == 1 ? screen.fragment2 : screen.fragment3).getView() != null);
        return (page == 0 ? screen.fragment1 : page == 1 ? screen.fragment2 : screen.fragment3).getView();
    }

    @Test
    public void boardsAndCustomBoardEntries() throws Exception {
        Backend.login();
        // The wallet board lists the highest wallet first, so 30002 with 80 comes before 30001
        // with 50.
        Backend.endUser("30001", "小明", "wallet", "50", "experience", "10");
        Backend.endUser("30002", "小红", "wallet", "80", "experience", "120");
        Backend.seed("level", "id", "1", "level", "2", "experience", "100", "title", "高手");

        ApiRanking screen = Backend.reach(api -> api.apiRanking(null));
        View wallet = page(screen, 0);
        assertTrue(Backend.rows(wallet, R.id.list, 2));
        assertEquals("30002", Backend.text(Backend.row(wallet, R.id.list, 0), R.id.user));
        assertEquals("80", Backend.text(Backend.row(wallet, R.id.list, 0), R.id.wallet));
        View experience = page(screen, 1);
        assertTrue(Backend.rows(experience, R.id.list, 2));
        // Experience 120 reaches the seeded level of 100, giving LV.2(高手). Experience 10 reaches
        // no seeded level and shows LV.0 with no title.
        assertEquals("LV.2(高手)", Backend.text(Backend.row(experience, R.id.list, 0), R.id.level));
        assertEquals("LV.0", Backend.text(Backend.row(experience, R.id.list, 1), R.id.level));

        View custom = page(screen, 2);
        // A custom board is added through a dialog on page 2. Opening it shows its name in
        // plateName, read from the board's decor view.
        screen.dialogStart(null);
        Backend.type(screen, R.id.nameEdit, "周榜");
        screen.add(null);
        assertTrue(Backend.toast("添加成功"));
        assertTrue(Backend.rows(custom, R.id.list, 1));
        Backend.row(custom, R.id.list, 0).findViewById(R.id.space).performClick();
        ApiRankingQuery board = Backend.next(screen);
        assertEquals("周榜", Backend.text(board.getWindow().getDecorView(), R.id.plateName));

        // An entry for user 30001 with score 99 is listed under that user's name, 小明.
        board.addRanking(null);
        Backend.type(board, R.id.userEdit, "30001");
        Backend.type(board, R.id.numEdit, "99");
        board.add(null);
        assertTrue(Backend.toast("添加成功"));
        assertTrue(Backend.rows(board, R.id.list, 1));
        View row = Backend.row(board, R.id.list, 0);
        assertEquals("小明", Backend.text(row, R.id.name));
        assertEquals("99", Backend.text(row, R.id.num));

        // ApiRankingSet moves the entry to user 30002. The table changes at once, and the board
        // shows 小红 once Backend.back returns to it.
        row.findViewById(R.id.space).performClick();
        ApiRankingSet entry = Backend.next(board);
        Backend.type(entry, R.id.userEdit, "30002");
        entry.set(null);
        assertTrue(Backend.toast("修改成功"));
        assertEquals("30002", Backend.table("ranking").get(0).get("user"));
        Backend.back(board, entry);
        assertTrue(Backend.rowShows(board, R.id.list, 0, R.id.name, "小红"));

        // Renaming the board updates its own header and, after going back, the custom list on the
        // parent screen.
        board.setPlate(null);
        Backend.type(board, R.id.nameEdit, "月榜");
        board.set(null);
        assertTrue(Backend.shows(board, R.id.plateName, "月榜"));
        Backend.back(screen, board);
        assertTrue(Backend.rowShows(custom, R.id.list, 0, R.id.name, "月榜"));

        // board.delete is still called on the board screen after going back from it, and it
        // removes the board together with its entries.
        board.delete(null);
        Backend.confirm();
        assertTrue(Backend.toast("删除成功"));
        assertTrue(Backend.table("ranking_plate").isEmpty());
        assertTrue(Backend.table("ranking").isEmpty());
    }

    /**
     * Entries are checked in this order: an unknown user 39999, then a non-integer score 5.5, then
     * a valid add, then the same user again with a different score, which is refused. The table
     * keeps one entry.
     */
    @Test
    public void entriesNeedAnEndUserAWholeScoreAndNoTwin() throws Exception {
        Backend.login();
        Backend.endUser("30001", "小明");
        Backend.seed("ranking_plate", "id", "7", "name", "总榜");
        ApiRankingQuery board = Backend.open(ApiRankingQuery.class, "id", "7", "name", "总榜");
        board.addRanking(null);
        Backend.type(board, R.id.userEdit, "39999");
        Backend.type(board, R.id.numEdit, "5");
        board.add(null);
        assertTrue(Backend.toast("用户不存在"));
        Backend.type(board, R.id.userEdit, "30001");
        Backend.type(board, R.id.numEdit, "5.5");
        board.add(null);
        assertTrue(Backend.toast("分数须为整数"));
        Backend.type(board, R.id.numEdit, "5");
        board.add(null);
        assertTrue(Backend.toast("添加成功"));
        assertTrue(Backend.rows(board, R.id.list, 1));
        Backend.type(board, R.id.userEdit, "30001");
        Backend.type(board, R.id.numEdit, "6");
        board.add(null);
        assertTrue(Backend.toast("该用户已在排行榜中"));
        assertEquals(1, Backend.table("ranking").size());
    }
}
