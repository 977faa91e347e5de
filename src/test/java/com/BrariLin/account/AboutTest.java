/*
 * Runs About and VerLog against the local server, whose reply is driven by Server.ver, content and
 * downloadLink and by the "ver_log" table in the store. The tests check that a manual update check
 * shows a newer version and that its download button starts DownloadService with the link. They
 * also check that the current version gets a toast, and that the version log lists rows newest
 * first and opens a row's page.
 */
package com.BrariLin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.Config;
import com.BrariLin.assist.DownloadService;
import com.BrariLin.assist.My;
import com.BrariLin.home.About;
import com.BrariLin.home.NotificationQuery;
import com.BrariLin.home.VerLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import server.Server;
import server.Store;

/** About: check for updates by hand, the version log. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * My.newsJsonData is cleared so each test starts as if no update had been offered at launch.
     */
    @Before
    public void setUp() {
        TestServer.start();
        ShadowToast.reset();
        My.newsJsonData = null;  // no update was offered at launch
    }

    /**
     * Resets the server to the app's own version with empty content and link, so a later test sees
     * the app as current.
     */
    @After
    public void tearDown() {
        Server.ver = Config.ver;
        Server.content = "";
        Server.downloadLink = "";
    }

    @Test
    public void checkForUpdatesShowsTheNewVersionAndDownloadsIt() throws Exception {
        // A version string other than Config.ver, with release notes and an APK link on the local
        // server, is offered as the new version.
        Server.ver = "2.6";
        Server.content = "新增了版本日志";
        Server.downloadLink = Server.url + "file/update/app.apk";
        About about = Robolectric.buildActivity(About.class).setup().get();

        about.checkUpdate(null);

        TextView ver = about.findViewById(R.id.ver);
        assertTrue(TestServer.idle(() -> ver.getText().toString().equals("2.6")));
        assertEquals("新增了版本日志", ((TextView) about.findViewById(R.id.newContent)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.newSpace).getVisibility());
        about.findViewById(R.id.download).performClick();
        // The download button starts DownloadService rather than an activity, so the next started
        // service is inspected.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(Server.url + "file/update/app.apk", download.getStringExtra("url"));
    }

    @Test
    public void checkForUpdatesWhenCurrent() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        about.checkUpdate(null);
        assertTrue(TestServer.idle(() -> "已经是最新版本".equals(TestServer.toast())));
    }

    /**
     * Adds one "ver_log" row whose link is derived from the version: "2.5" gives Server.url +
     * "file/ver/2.5.html". LinkedHashMap keeps the columns in insertion order.
     */
    private static void version(String ver, String isPatch, String content, String time) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("ver", ver);
        row.put("is_patch", isPatch);
        row.put("content", content);
        row.put("link", Server.url + "file/ver/" + ver + ".html");
        row.put("time", time);
        Store.table("ver_log").add(row);
    }

    @Test
    public void versionLogListsTheVersionsNewestFirst() throws Exception {
        // Clearing the table leaves exactly these two rows. They are added oldest first, so the
        // newest-first order on screen comes from the screen, not from insertion.
        Store.table("ver_log").clear();
        version("2.4", "0", "第一个版本", "2024-01-02 10:00:00");
        version("2.5", "1", "修复登录问题", "2024-03-04 10:00:00");
        About about = Robolectric.buildActivity(About.class).setup().get();
        about.verLog(null);
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(VerLog.class.getName(), intent.getComponent().getClassName());

        VerLog log = Robolectric.buildActivity(VerLog.class, intent).setup().get();
        RecyclerView list = log.findViewById(R.id.list);
        assertTrue(TestServer.idle(() -> list.getAdapter() != null && list.getChildCount() == 2));
        View first = list.getChildAt(0);
        // The row with is_patch "1" gets the patch label after its version. The row with "0" gets
        // the update label, as checked two lines down.
        assertEquals("2.5版本补丁内容", ((TextView) first.findViewById(R.id.ver)).getText().toString());
        assertEquals("修复登录问题", ((TextView) first.findViewById(R.id.content)).getText().toString());
        assertEquals("2024-03-04 10:00:00", ((TextView) first.findViewById(R.id.time)).getText().toString());
        assertEquals("2.4版本更新内容", ((TextView) list.getChildAt(1).findViewById(R.id.ver)).getText().toString());
        assertEquals(View.VISIBLE, log.findViewById(R.id.bottomSpace).getVisibility());

        // Tapping a row opens NotificationQuery with that row's link as "url".
        first.findViewById(R.id.space).performClick();
        Intent page = shadowOf(log).getNextStartedActivity();
        assertEquals(NotificationQuery.class.getName(), page.getComponent().getClassName());
        assertEquals(Server.url + "file/ver/2.5.html", page.getStringExtra("url"));
    }
}
