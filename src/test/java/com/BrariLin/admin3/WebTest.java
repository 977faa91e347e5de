/*
 * Drives the admin web-template flow against the test backend. It logs in, opens the first
 * template, and checks that the public page link appears in the URL field and in the WebView. It
 * then fills the editor with text and two images and saves, then checks the stored "web" row and
 * the server's template_page reply. Each screen is obtained with Backend.next from the screen
 * before it, so the steps must run in this order.
 */
package com.BrariLin.admin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.BrariLin.R;
import com.BrariLin.api.ApiWeb;
import com.BrariLin.api.ApiWebM1;
import com.BrariLin.api.ApiWebQuery;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Server;

/** Web templates: the list, the template's public page, its editor and the uploads. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    @Test
    public void templatePageEditorAndUploads() throws Exception {
        String user = Backend.login();
        ApiWeb web = Backend.reach(api -> api.apiWeb(null));
        // The template list is expected to reach 5 rows before row 0's space view is clicked.
        assertTrue(Backend.rows(web, R.id.list, 5));
        Backend.row(web, R.id.list, 0).findViewById(R.id.space).performClick();
        ApiWebQuery query = Backend.next(web);
        // The link is built from My.useUrl and the logged-in account, so the same string must show
        // in the URL field and be the WebView's last loaded URL.
        String link = My.useUrl + "main/backend/web/m1.html?u=" + user;
        assertEquals(link, Backend.text(query.getWindow().getDecorView(), R.id.url));
        assertEquals(link, shadowOf((WebView) query.findViewById(R.id.web)).getLastLoadedUrl());
        // Fetching the link over HTTP checks that the served page includes page.js, the script
        // that reads the template_page reply checked below.
        assertTrue(Module.http(link).contains("page.js"));

        query.edit(null);
        ApiWebM1 editor = Backend.next(query);
        assertTrue(Backend.loaded(editor));
        Backend.type(editor, R.id.titleEdit, "水仙笔记");
        Backend.type(editor, R.id.nameEdit, "笔记");
        Backend.type(editor, R.id.linkEdit, "http://example.com/a.apk");
        Backend.type(editor, R.id.content1Edit, "记录&分享");
        // Backend.pick names the file before each select call, and Backend.choose completes the
        // picker, so pick must come first for each image.
        Backend.pick("icon.png");
        editor.selectIcon(null);
        Backend.choose();
        Backend.pick("second.png");
        editor.selectImage2(null);
        Backend.choose();
        editor.save(null);
        assertTrue(Backend.toast("保存成功"));
        Map<String, String> page = Backend.table("web").get(0);
        assertEquals("水仙笔记", page.get("title"));
        assertEquals("记录&分享", page.get("content_1"));
        // The saved page is the first row of the web table and gets id 1.
        assertEquals("1", page.get("id"));
        // The icon was picked, so its stored value is more than the bare server URL.
        assertNotEquals(Server.url, page.get("icon"));
        // image_1 was never picked, so it stays as just Server.url, while image_2 is stored under
        // file/api/web/.
        assertEquals(Server.url, page.get("image_1"));
        assertTrue(page.get("image_2").startsWith(Server.url + "file/api/web/"));

        // What the public page (page.js) reads, and the editor when opened again.
        JSONObject shown = new JSONObject(Module.http(Server.url + "main/backend/web/Admin.php?command=template_page&u=" + user));
        assertEquals("水仙笔记", shown.getJSONObject("data").getString("title"));
        // Account "1" is not the logged-in user and has no template, so the reply carries the
        // not-found message.
        assertEquals("页面不存在", new JSONObject(Module.http(Server.url + "main/backend/web/Admin.php?command=template_page&u=1")).getString("msg"));
        // Opening the editor with id 1 reloads the saved row, so the link field shows the APK link
        // typed above.
        ApiWebM1 again = Backend.open(ApiWebM1.class, "id", "1");
        assertTrue(Backend.shows(again, R.id.linkEdit, "http://example.com/a.apk"));
    }
}
