/*
 * Walks the developer document screens: a category list, a document list, the new detail view and
 * its hand-off to the old view. Each click starts the next activity, which the test rebuilds from
 * the intent Robolectric recorded so its extras carry over. It also covers the messages for a
 * missing document or a module without examples, and the buttons that copy example projects into
 * the Lua and iApp project folders. Later screens that need file paths call Homes.show first.
 */
package com.BrariLin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Developer API documents, new and old views, importing example projects. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    static String text(android.app.Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /** Clicks the row of the list whose R.id.name shows this text. */
    static void click(android.app.Activity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(String.valueOf(((TextView) row.findViewById(R.id.name)).getText()))) {
                row.findViewById(R.id.space).performClick();
                return;
            }
        }
        // No visible row has that name. The name becomes the failure message.
        throw new AssertionError(name);
    }

    @Test
    public void newAndOldViewsOfADocument() throws Exception {
        Homes.login();
        Document document = Homes.open(Document.class);
        click(document, "用户系统");
        // Building from the recorded intent carries its extras into the next screen, as starting
        // it for real would.
        DocumentType type = Robolectric.buildActivity(DocumentType.class, shadowOf(document).getNextStartedActivity()).setup().get();
        click(type, "用户注册");
        DocumentQueryNew docNew = Robolectric.buildActivity(DocumentQueryNew.class, shadowOf(type).getNextStartedActivity()).setup().get();

        // The label shows the path behind a literal "URL + " prefix, not the full server address.
        assertEquals("URL + main/backend/user/Register.php", text(docNew, R.id.url));
        // The remark comes from the server reply, so it is waited for, while the url label is
        // checked at once.
        assertTrue(TestServer.idle(() -> text(docNew, R.id.ps).equals("注册前请先发送邮箱验证码\n验证码5分钟内有效")));
        // The register document lists three body parameters and one header.
        assertEquals(3, ((RecyclerView) docNew.findViewById(R.id.bodyList)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) docNew.findViewById(R.id.headList)).getAdapter().getItemCount());
        assertTrue(text(docNew, R.id.returnData).startsWith("(JSON){"));
        assertEquals(My.url + "file/example/lua/user.alp", text(docNew, R.id.luaLink));

        // handoff with a null view starts the old-style DocumentQuery for the same document.
        docNew.handoff(null);
        DocumentQuery docOld = Robolectric.buildActivity(DocumentQuery.class, shadowOf(docNew).getNextStartedActivity()).setup().get();
        assertTrue(TestServer.idle(() -> text(docOld, R.id.content).startsWith("用户注册\n请求参数")));
        assertTrue(TestServer.idle(() -> text(docOld, R.id.iappLink).equals(My.url + "file/example/iapp/user.iApp")));
    }

    @Test
    public void missingDocumentAndExamplesAreTold() throws Exception {
        Homes.login();
        // The extras name a file the server does not have. The not-found text sits somewhere
        // inside contentSpace, so Homes.shows searches the whole view tree.
        DocumentQueryNew docNew = Homes.open(DocumentQueryNew.class, "name", "帖子列表", "type", "forum", "file", "ForumList", "url", "");
        assertTrue(TestServer.idle(() -> Homes.shows(docNew.findViewById(R.id.contentSpace), "文档不存在")));

        Homes.open(DocumentQuery.class, "name", "帖子列表", "type", "forum", "file", "forum_list", "url", "");
        // The old view reports a missing example through a toast rather than inside the page.
        assertTrue(TestServer.idle(() -> "该模块暂无示例".equals(TestServer.toast())));
    }

    @Test
    public void importExampleProjects() throws Exception {
        Homes.login();
        // Sets My.LuaPath and My.iAppPath, which the import buttons write into.
        Homes.show();
        DocumentQueryNew doc = Homes.open(DocumentQueryNew.class, "name", "用户注册", "type", "user", "file", "Register", "url", "");
        assertTrue(TestServer.idle(() -> !text(doc, R.id.luaLink).isEmpty()));

        // The first import creates user/main.lua under LuaPath. The second finds it and is
        // refused.
        doc.importLua(null);
        assertTrue(TestServer.idle(() -> "导入成功".equals(TestServer.toast())));
        assertTrue(new File(My.LuaPath + "user/main.lua").isFile());
        doc.importLua(null);
        assertTrue(TestServer.idle(() -> "文件已存在".equals(TestServer.toast())));

        // The iApp import saves user.iApp into My.path and offers a chooser that wraps a VIEW
        // intent with the application/iApp type.
        doc.importIapp(null);
        Intent chooser = Homes.next(doc);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent iapp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, iapp.getAction());
        assertEquals("application/iApp", iapp.getType());
        assertTrue(new File(My.path + "/user.iApp").isFile());

        All all = Homes.open(All.class);
        all.importCode(null);
        Intent allChooser = Homes.next(all);
        assertEquals(Intent.ACTION_CHOOSER, allChooser.getAction());
        assertEquals("application/iApp", ((Intent) allChooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // mkdirs returning true proves the project folder was absent before. Creating it makes the
        // next import on All report that the file exists.
        assertTrue(new File(My.iAppPath + "com.example.AllFunctions").mkdirs());
        all.importCode(null);
        assertTrue(TestServer.idle(() -> "文件已存在".equals(TestServer.toast())));
    }
}
