/*
 * Covers the vote and notification screens of the developer's back-end. Votes live in the vote
 * table with their options in vote_select. Each test adds, edits and deletes through the list
 * screen, a query screen and, for votes, a settings screen, and uses Backend.back to check that
 * parent lists pick up the changes. Notifications are checked against the back-end's own table and
 * against the platform's Store.
 */
package com.BrariLin.admin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Switch;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.ApiNotification;
import com.BrariLin.api.ApiNotificationAdd;
import com.BrariLin.api.ApiNotificationQuery;
import com.BrariLin.api.ApiVote;
import com.BrariLin.api.ApiVoteQuery;
import com.BrariLin.api.ApiVoteSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Store;

/** Votes and their options, remote notifications of the developer's app. */
@RunWith(RobolectricTestRunner.class)
public class VoteNotificationTest {

    @Test
    public void votesOptionsResetStateAndDelete() throws Exception {
        Backend.login();
        ApiVote votes = Backend.reach(api -> api.apiVote(null));
        // A new vote is listed as 进行中 until it is closed on the settings screen.
        votes.addVote(null);
        Backend.type(votes, R.id.nameEdit, "最喜欢的功能");
        votes.add(null);
        assertTrue(Backend.toast("添加成功"));
        assertTrue(Backend.rows(votes, R.id.list, 1));
        View row = Backend.row(votes, R.id.list, 0);
        assertEquals("进行中", Backend.text(row, R.id.state));
        row.findViewById(R.id.space).performClick();
        ApiVoteQuery vote = Backend.next(votes);

        // Two options are added one after the other, and the list grows to 1 and then 2 rows.
        for (String name : new String[]{"聊天", "论坛"}) {
            vote.addSelect(null);
            Backend.type(vote, R.id.nameEdit, name);
            vote.add(null);
            assertTrue(Backend.rows(vote, R.id.list, name.equals("聊天") ? 1 : 2));
        }
        // The first option's count is set straight in the stored map, so reset has a non-zero
        // value to clear.
        Backend.table("vote_select").get(0).put("num", "12");  // votes cast by the app's end users
        // Selecting row 1 makes setSelect rename that option to 社区 and makes deleteSelect remove
        // it. Reset then brings the remaining option's count from 12 to 0.
        Backend.row(vote, R.id.list, 1).findViewById(R.id.space).performClick();
        vote.setSelect(null);
        Backend.type(vote, R.id.name1Edit, "社区");
        vote.set(null);
        assertTrue(Backend.rowShows(vote, R.id.list, 1, R.id.name, "社区"));
        vote.deleteSelect(null);
        assertTrue(Backend.rows(vote, R.id.list, 1));
        vote.reset(null);
        Backend.confirm();
        assertTrue(Backend.toast("重置成功"));
        assertEquals("0", Backend.table("vote_select").get(0).get("num"));

        vote.setVote(null);
        ApiVoteSet set = Backend.next(vote);
        Backend.type(set, R.id.nameEdit, "功能投票");
        set.saveName(null);
        assertTrue(Backend.toast("修改成功"));
        // Toggling open stores 0 and unchecks the switch. After going back twice, the vote list
        // shows 已结束 and the new name.
        set.open(null);
        assertTrue(TestServer.idle(() -> "0".equals(Backend.table("vote").get(0).get("open"))));
        assertTrue(TestServer.idle(() -> !((Switch) set.findViewById(R.id.open)).isChecked()));
        Backend.back(vote, set);
        Backend.back(votes, vote);
        assertTrue(Backend.rowShows(votes, R.id.list, 0, R.id.state, "已结束"));
        assertTrue(Backend.rowShows(votes, R.id.list, 0, R.id.name, "功能投票"));

        // deleteVote removes the vote together with all its options.
        vote.deleteVote(null);
        Backend.confirm();
        assertTrue(Backend.toast("删除成功"));
        assertTrue(Backend.table("vote").isEmpty());
        assertTrue(Backend.table("vote_select").isEmpty());
    }

    @Test
    public void notificationsAddSearchEditDelete() throws Exception {
        Backend.login();
        ApiNotification screen = Backend.reach(api -> api.apiNotification(null));
        screen.addNotification(null);
        ApiNotificationAdd add = Backend.next(screen);
        Backend.type(add, R.id.titleEdit, "停服维护");
        Backend.type(add, R.id.contentEdit, "今晚十点维护");
        add.add(null);
        assertTrue(Backend.toast("发布成功"));
        Backend.back(screen, add);
        assertTrue(Backend.rows(screen, R.id.list, 1));
        Map<String, String> stored = Backend.table("notification").get(0);
        // The row's time is the time stored on the notification row.
        assertEquals(stored.get("time"), Backend.text(Backend.row(screen, R.id.list, 0), R.id.time));
        // The back-end's notifications go to its own app, not to this platform's notification list.
        synchronized (Store.class) {
            assertTrue(Store.table("notification").stream().noneMatch(n -> "停服维护".equals(n.get("title"))));
        }

        Backend.row(screen, R.id.list, 0).findViewById(R.id.space).performClick();
        ApiNotificationQuery query = Backend.next(screen);
        // saveTitle and saveContent store separately. The new content shows up in the result
        // intent and in the same stored map, and both appear in the list after going back.
        Backend.type(query, R.id.titleEdit, "临时维护");
        query.saveTitle(null);
        assertTrue(Backend.toast("修改成功"));
        Backend.type(query, R.id.contentEdit, "明晚十点维护");
        query.saveContent(null);
        assertTrue(TestServer.idle(() -> "明晚十点维护".equals(shadowOf(query).getResultIntent().getStringExtra("content"))));
        assertEquals("明晚十点维护", stored.get("content"));
        Backend.back(screen, query);
        assertTrue(Backend.rowShows(screen, R.id.list, 0, R.id.title, "临时维护"));
        assertTrue(Backend.rowShows(screen, R.id.list, 0, R.id.content, "明晚十点维护"));

        // After the confirm, delete empties the notification table.
        query.delete(null);
        Backend.confirm();
        assertTrue(Backend.toast("删除成功"));
        assertTrue(Backend.table("notification").isEmpty());
    }
}
