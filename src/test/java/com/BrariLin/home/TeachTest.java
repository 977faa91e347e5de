/*
 * Exercises the read-only content screens reached from Home: the teaching lists, a lesson page,
 * notifications and the help centre. lesson and each notification insert rows straight into the
 * static store tables, so Home's badge checks and the list screens see them on their next server
 * call. list and rowText read rows from the RecyclerView that each list screen fills after its
 * asynchronous load, which is why the tests wait on TestServer.idle before reading rows. Screens
 * are chained by taking the next started intent from the previous activity and building it with
 * Robolectric.
 */
package com.BrariLin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Store;

/** Teaching lists, a lesson page, notifications, the help centre. */
@RunWith(RobolectricTestRunner.class)
public class TeachTest {

    /**
     * Teach and Notification both expose their rows under R.id.list, so one helper serves both.
     */
    static RecyclerView list(android.app.Activity screen) {
        return screen.findViewById(R.id.list);
    }

    /**
     * Reads a laid-out child view, so it only works for rows that are currently attached to the
     * RecyclerView.
     */
    static String rowText(RecyclerView list, int row, int id) {
        return String.valueOf(((TextView) list.getChildAt(row).findViewById(id)).getText());
    }

    /** The platform adds a lesson (newest last). */
    static Map<String, String> lesson(String type, String name, String vip) {
        // Each call takes a new id from the teach counter and stamps the current time. That newer
        // time is what makes Home treat the lesson as new and show the badge.
        Map<String, String> row = Store.map("id", Store.nextId("teach"), "type", type, "image", My.url + "file/public/project.png",
                "name", name, "content", name + "的简介", "watch", "7", "vip", vip, "time", String.valueOf(System.currentTimeMillis()));
        Store.table("teach").add(row);
        return row;
    }

    @Test
    public void newLessonBadgeListAndLessonPage() throws Exception {
        Homes.login();
        Map<String, String> lesson = lesson("project", "实战课程", "1");
        Home home = Homes.home();
        View badge = Home.fragment1.getView().findViewById(R.id.view_1_teachProjectNew);
        assertTrue(TestServer.idle(() -> badge.getVisibility() == View.VISIBLE));
        Home.fragment1.getView().findViewById(R.id.teachProject).performClick();
        // Opening the category clears its new-lesson badge at once, before the list screen loads.
        assertEquals(View.GONE, badge.getVisibility());
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("project", intent.getStringExtra("type"));

        Teach teach = Robolectric.buildActivity(Teach.class, intent).setup().get();
        assertEquals("项目实战", String.valueOf(((TextView) teach.findViewById(R.id.title)).getText()));
        assertTrue(TestServer.idle(() -> list(teach).getChildCount() > 0));
        assertEquals("实战课程", rowText(list(teach), 0, R.id.name));
        // vip "1" is shown with the member tag.
        assertEquals("会员", rowText(list(teach), 0, R.id.type));

        list(teach).getChildAt(0).findViewById(R.id.sapce).performClick();
        Intent open = shadowOf(teach).getNextStartedActivity();
        TeachQuery query = Robolectric.buildActivity(TeachQuery.class, open).setup().get();
        // The stored watch count is 7 and the lesson page shows 8, so opening the lesson counts
        // one more view.
        assertEquals("8", String.valueOf(((TextView) query.findViewById(R.id.watch)).getText()));
        assertEquals("实战课程的简介", String.valueOf(((TextView) query.findViewById(R.id.content)).getText()));
        String url = shadowOf((WebView) query.findViewById(R.id.web)).getLastLoadedUrl();
        // Only the prefix is checked, so anything the page appends after the id is allowed.
        assertTrue(url, url.startsWith(My.url + "main/web/teach.html?user=" + My.user + "&token=" + My.token + "&id=" + lesson.get("id")));
    }

    @Test
    public void listPagesByTenAndTagsFreeLessons() throws Exception {
        Homes.login();
        // Eleven lessons are one more than a page holds, so a second page exists.
        for (int i = 1; i <= 11; i++) lesson("lua", "Lua第" + i + "课", "0");
        Teach teach = Homes.open(Teach.class, "title", "Lua教学", "type", "lua");
        // The first load fills exactly ten rows. The adapter is checked for null because it is set
        // only after the first response.
        assertTrue(TestServer.idle(() -> list(teach).getAdapter() != null && list(teach).getAdapter().getItemCount() == 10));
        assertEquals("免费", rowText(list(teach), 0, R.id.type));
        // The newest lesson comes first even though it was added to the table last.
        assertEquals("Lua第11课", rowText(list(teach), 0, R.id.name));

        NestedScrollView scroll = teach.findViewById(R.id.ggg);
        // Scrolling to content height minus viewport height reaches the exact bottom, which
        // triggers the next page. For example, 2000 px of content in a 1200 px viewport scrolls to
        // y = 800.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        assertTrue(TestServer.idle(() -> list(teach).getAdapter().getItemCount() > 10));
        // After the eleventh lesson loads, bottomSpace is shown at the list's end.
        assertEquals(View.VISIBLE, teach.findViewById(R.id.bottomSpace).getVisibility());
    }

    @Test
    public void notificationsListAndOpen() throws Exception {
        Homes.login();
        // The image is the bare base URL, and for that value the row hides its image view.
        Map<String, String> notice = Store.map("id", Store.nextId("notification"), "image", My.url, "title", "服务器升级通知",
                "content", "今晚升级", "url", My.url + "main/web/notification.html", "time", String.valueOf(System.currentTimeMillis()));
        Store.table("notification").add(notice);
        Home home = Homes.home();
        View badge = Home.fragment1.getView().findViewById(R.id.view_1_messNew);
        assertTrue(TestServer.idle(() -> badge.getVisibility() == View.VISIBLE));
        Home.fragment1.getView().findViewById(R.id.notification).performClick();
        Notification screen = Robolectric.buildActivity(Notification.class, shadowOf(home).getNextStartedActivity()).setup().get();

        assertTrue(TestServer.idle(() -> list(screen).getChildCount() > 0));
        assertEquals("服务器升级通知", rowText(list(screen), 0, R.id.title));
        assertEquals(View.GONE, list(screen).getChildAt(0).findViewById(R.id.image).getVisibility());
        list(screen).getChildAt(0).findViewById(R.id.space).performClick();
        NotificationQuery query = Robolectric.buildActivity(NotificationQuery.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // The notification page loads the notification's own URL with its id appended as a query
        // parameter.
        assertEquals(notice.get("url") + "?id=" + notice.get("id"), shadowOf((WebView) query.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void helpCentrePages() throws Exception {
        Homes.login();
        Home home = Homes.home();
        // The help entry sits on the fourth tab, not the first.
        Home.fragment4.getView().findViewById(R.id.help).performClick();
        Question question = Robolectric.buildActivity(Question.class, shadowOf(home).getNextStartedActivity()).setup().get();

        question.useTeach(null);
        Intent web = Homes.next(question);
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        // Usage help goes through the generic Web screen, with the URL and a dark-theme flag
        // passed as extras.
        assertEquals(My.url + "main/web/use_teach.html", web.getStringExtra("url"));
        assertTrue(web.getBooleanExtra("black", false));

        question.loginVerification(null);
        // Login help opens QuestionQuery instead, which loads its page into its own WebView.
        QuestionQuery page = Robolectric.buildActivity(QuestionQuery.class, shadowOf(question).getNextStartedActivity()).setup().get();
        assertEquals(My.url + "main/web/question_login.html", shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
