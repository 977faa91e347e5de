/*
 * Tests three admin screens reached from the user screen: reports, account-deletion requests and
 * user levels. Each test seeds back-end rows with Console, then calls an ApiUser handler and opens
 * the screen from the intent it starts. Clicking a row reaches the detail screen, where the test
 * acts and checks the toast, the shown text and the rows. The row maps that seed returned are read
 * again after actions to see what the back end stored.
 */
package com.BrariLin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.ApiReport;
import com.BrariLin.api.ApiReportQuery;
import com.BrariLin.api.ApiUser;
import com.BrariLin.api.ApiUserLevel;
import com.BrariLin.api.ApiUserLogout;
import com.BrariLin.api.ApiUserLogoutQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Reports, account-deletion requests, user levels. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Test
    public void reviewAnswerBanAndDeleteReport() throws Exception {
        // The default login is a VIP account with the console already activated, so the entry gate
        // does not stop any screen.
        Console.login();
        Console.endUser("30001", "举报人");
        Map<String, String> reported = Console.endUser("30002", "刷屏的人");
        // State "0" and an empty result form a report that has not been handled yet. The detail
        // screen shows it as not accepted, and after handling the test expects state "1" and the
        // typed result.
        Map<String, String> report = Console.seed("report", "id", "5", "user", "30001", "to_user", "30002",
                "content", "一直刷屏", "time", "2024-05-01 10:00:00", "state", "0", "result", "");
        ApiUser users = Console.open(ApiUser.class);
        users.apiReport(null);
        Intent next = Console.next(users);
        assertEquals(ApiReport.class.getName(), next.getComponent().getClassName());

        ApiReport list = Console.open(ApiReport.class, next);
        assertTrue(Console.rows(list, R.id.list, 1));
        View row = Console.row(list, R.id.list, 0);
        assertEquals("刷屏的人", Console.text(row, R.id.toName));
        assertEquals("一直刷屏", Console.text(row, R.id.content));
        // The row's space view is the click target, and the intent it starts carries the report id
        // "5" as an extra.
        row.findViewById(R.id.space).performClick();
        Intent query = Console.next(list);
        assertEquals("5", query.getStringExtra("id"));

        ApiReportQuery screen = Console.open(ApiReportQuery.class, query);
        assertTrue(Console.shows(screen, R.id.state, "未受理"));
        assertTrue(Console.shows(screen, R.id.name, "举报人"));
        Console.type(screen, R.id.result, "已警告");
        screen.reportOperate(null);
        assertTrue(Console.toast("受理成功"));
        assertTrue(Console.shows(screen, R.id.state, "已受理"));
        assertEquals("1", report.get("state"));
        assertEquals("已警告", report.get("result"));

        screen.operateStart(null);
        Console.type(screen, R.id.banDay, "7");
        Console.type(screen, R.id.banContent, "刷屏");
        screen.ban(null);
        assertTrue(Console.toast("封禁成功"));
        assertEquals("刷屏", reported.get("ban_content"));
        // A seven-day ban must put ban_end, a millisecond timestamp, more than six days (6 ×
        // 86400000 ms) ahead of now.
        assertTrue(Long.parseLong(reported.get("ban_end")) > System.currentTimeMillis() + 6 * 86400000L);
        // The ban also sets the screen's result, which carries the reported user's id, 30002.
        assertEquals("30002", Console.result(screen).getStringExtra("user"));

        // Delete asks for confirmation first. Only after the positive button does the screen
        // finish and the report table become empty.
        screen.delete(null);
        Console.confirm();
        assertTrue(Console.toast("删除成功"));
        assertTrue(screen.isFinishing());
        assertTrue(Console.table("report").isEmpty());
    }

    @Test
    public void approveAndDeleteDeletionRequests() throws Exception {
        Console.login();
        Console.endUser("40001", "要注销的人");
        Console.endUser("40002", "改主意的人");
        // Request 1 is 7200000 ms (two hours) old and request 2 is current. The list puts request
        // 1 at position 1, and its time reads as two hours ago.
        Console.seed("logout", "id", "1", "user", "40001", "content", "不想用了",
                "time", String.valueOf(System.currentTimeMillis() - 7200000L));
        Console.seed("logout", "id", "2", "user", "40002", "content", "误操作",
                "time", String.valueOf(System.currentTimeMillis()));
        ApiUser users = Console.open(ApiUser.class);
        users.logout(null);
        ApiUserLogout list = Console.open(ApiUserLogout.class, Console.next(users));
        assertTrue(Console.rows(list, R.id.list, 2));
        View row = Console.row(list, R.id.list, 1);
        assertEquals("要注销的人", Console.text(row, R.id.name));
        assertEquals("2小时前", Console.text(row, R.id.time));
        row.findViewById(R.id.space).performClick();
        Intent query = Console.next(list);
        assertEquals("1", query.getStringExtra("id"));

        ApiUserLogoutQuery screen = Console.open(ApiUserLogoutQuery.class, query);
        assertTrue(Console.shows(screen, R.id.content, "不想用了"));
        // Passing a request removes the requesting user's row, so only 40002 is left in the user
        // table.
        screen.pass(null);
        Console.confirm();
        assertTrue(Console.toast("已通过，该用户已注销"));
        assertTrue(screen.isFinishing());
        assertEquals(1, Console.table("user").size());
        assertEquals("40002", Console.table("user").get(0).get("user"));

        // Opens request 2 directly from id and user extras without going through the list.
        // Deleting only the request must keep the user row.
        ApiUserLogoutQuery other = Console.open(ApiUserLogoutQuery.class, "id", "2", "user", "40002");
        other.delete(null);
        Console.confirm();
        assertTrue(Console.toast("已删除该申请"));
        assertTrue(Console.table("logout").isEmpty());
        assertEquals(1, Console.table("user").size());
    }

    @Test
    public void userLevels() throws Exception {
        Console.login();
        ApiUser users = Console.open(ApiUser.class);
        users.levelConfig(null);
        ApiUserLevel screen = Console.open(ApiUserLevel.class, Console.next(users));
        assertTrue(Console.shown(screen, R.id.emptySpace));
        // Levels are added as level 2, then level 1. Row 0 is expected to hold the level-1 title
        // before sort and the level-2 title after it.
        String[][] levels = {{"2", "500", "高手"}, {"1", "100", "新手"}};
        for (int i = 0; i < levels.length; i++) {
            screen.addLevel(null);
            Console.type(screen, R.id.levelEdit, levels[i][0]);
            Console.type(screen, R.id.experienceEdit, levels[i][1]);
            Console.type(screen, R.id.titleEdit, levels[i][2]);
            screen.add(null);
            assertTrue(Console.toast("添加成功"));
            assertTrue(Console.rows(screen, R.id.list, i + 1));
            // Clearing toasts means the next pass's wait must see its own add toast rather than
            // the one left from this pass.
            org.robolectric.shadows.ShadowToast.reset();
        }
        // The row may not be laid out yet, so rowOf is polled inside idle until the title matches.
        assertTrue(TestServer.idle(() -> "新手".equals(Console.text(rowOf(screen, 0), R.id.title))));
        screen.sort(null);
        assertTrue(TestServer.idle(() -> "高手".equals(Console.text(rowOf(screen, 0), R.id.title))));

        Console.row(screen, R.id.list, 0).findViewById(R.id.set).performClick();
        Console.type(screen, R.id.setTitleEdit, "大师");
        screen.set(null);
        assertTrue(Console.toast("修改成功"));
        // After the edit on list row 0, the first row of the level table holds the new title.
        assertEquals("大师", Console.table("level").get(0).get("title"));
        assertTrue(TestServer.idle(() -> "大师".equals(Console.text(rowOf(screen, 0), R.id.title))));

        // Deleting list row 1 after confirming leaves one level both in the table and in the list.
        Console.row(screen, R.id.list, 1).findViewById(R.id.delete).performClick();
        Console.confirm();
        assertTrue(Console.toast("删除成功"));
        assertEquals(1, Console.table("level").size());
        assertTrue(Console.rows(screen, R.id.list, 1));

        // Adding level 2 again, even with new experience, is refused as an existing level.
        screen.addLevel(null);
        Console.type(screen, R.id.levelEdit, "2");
        Console.type(screen, R.id.experienceEdit, "900");
        screen.add(null);
        assertTrue(Console.toast("该等级已存在"));
    }

    /**
     * Returns the row view at a position, or the list itself while that position has no view
     * holder, so callers polling it never get null.
     */
    static View rowOf(ApiUserLevel screen, int position) {
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.list);
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? screen.findViewById(R.id.list) : holder.itemView;
    }
}
