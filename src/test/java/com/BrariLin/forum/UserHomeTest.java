/*
 * Tests another account's page, UserHome. The open helper builds the page for a user and waits
 * until the name has replaced the layout placeholder and the post list has an adapter. Profile
 * fields and the ban, privacy and svip flags are written straight into Store before the page
 * loads. The tests cover opening the page from a post, reporting the user, and the badges shown
 * for each flag.
 */
package com.BrariLin.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.home.ForumQuery;
import com.BrariLin.home.Report;
import com.BrariLin.home.UserHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Store;

/** Another user's page and posts, reporting him; the ban, privacy and VIP badges. */
@RunWith(RobolectricTestRunner.class)
public class UserHomeTest {

    /**
     * The text of a TextView in the activity, by view id.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The page of a user, as an avatar tap on a post opens it. */
    static UserHome open(String user) throws Exception {
        // Loads the start-up Home first so the app is in its logged-in state.
        Forums.home();
        UserHome home = Robolectric.buildActivity(UserHome.class, new Intent().putExtra("user", user)).setup().get();
        // "name" is the layout's placeholder text, so an empty or placeholder name means the
        // profile hasn't loaded.
        assertTrue(TestServer.idle(() -> !text(home, R.id.name).isEmpty() && !text(home, R.id.name).equals("name")
                && ((RecyclerView) home.findViewById(R.id.forumList)).getAdapter() != null));
        return home;
    }

    @Test
    public void userPageShowsProfileAndPosts() throws Exception {
        String other = Forums.account();
        Store.account(other).put("signature", "签名一句");
        String id = Forums.post(other, "他的帖子");
        Forums.login();
        ForumQuery query = ForumQueryTest.open(id);
        // Tapping the author's head on a post starts UserHome for that author.
        query.userHome(query.findViewById(R.id.head));
        Intent started = shadowOf(query).getNextStartedActivity();
        assertEquals(other, started.getStringExtra("user"));

        UserHome home = open(other);
        assertEquals(Store.account(other).get("name"), text(home, R.id.name));
        assertEquals(other, text(home, R.id.user));
        assertEquals("签名一句", text(home, R.id.signature));
        RecyclerView list = home.findViewById(R.id.forumList);
        assertTrue(TestServer.idle(() -> list.findViewHolderForAdapterPosition(0) != null));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("他的帖子", ((TextView) row.findViewById(R.id.content)).getText().toString());
        row.findViewById(R.id.space).performClick();
        // A post row on the user page opens that post, started for a result.
        assertEquals(id, shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("id"));
    }

    @Test
    public void reportAUser() throws Exception {
        String other = Forums.account();
        String me = Forums.login();
        UserHome home = open(other);
        // operateStart opens the menu, and report then starts the Report screen.
        home.operateStart(null);
        home.report(null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Report.class.getName(), started.getComponent().getClassName());

        Report report = Robolectric.buildActivity(Report.class, started).setup().get();
        // With empty content the report is not sent and no toast appears.
        report.report(null);
        assertEquals(null, TestServer.toast());
        ((TextView) report.findViewById(R.id.contentEdit)).setText("发布广告");
        report.report(null);
        // A sent report finishes the screen and shows a success toast; the newest report row holds
        // reporter, target and text.
        assertTrue(TestServer.idle(report::isFinishing));
        assertEquals("举报成功，我们会尽快处理", TestServer.toast());
        Map<String, String> row = Forums.newest("report");
        assertEquals(me, row.get("user"));
        assertEquals(other, row.get("to_user"));
        assertEquals("发布广告", row.get("content"));
    }

    @Test
    public void bannedHiddenAndVipUsers() throws Exception {
        String banned = Forums.account(), hidden = Forums.account(), svip = Forums.account();
        // The flags are stored as "1" strings, matching the other stored fields.
        Store.account(banned).put("ban", "1");
        Store.account(hidden).put("privacy", "1");
        Store.account(svip).put("svip", "1");
        String id = Forums.post(svip, "进阶会员的帖子");
        Forums.login();

        UserHome home = open(banned);
        // A banned user's name is replaced by a fixed label, and the ban mark is shown.
        assertEquals("违规用户", text(home, R.id.name));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ban).getVisibility());
        assertEquals("该用户已隐藏ID", text(open(hidden), R.id.user));
        UserHome vip = open(svip);
        assertEquals("进阶会员", text(vip, R.id.vipText));
        assertEquals(View.VISIBLE, vip.findViewById(R.id.vipSpace).getVisibility());

        ForumQuery query = ForumQueryTest.open(id);
        // The svip author's post shows the vip badge, while the mark view stays hidden.
        assertEquals(View.VISIBLE, query.findViewById(R.id.vip).getVisibility());
        assertEquals(View.GONE, query.findViewById(R.id.mark).getVisibility());
    }
}
