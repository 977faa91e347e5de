/*
 * Tests the console's ad screens and its SDK and lesson screens, reaching each one from the
 * console hub (Api) through the Backend helpers. The ad test adds an ad with a picked image, then
 * searches, edits name, web-view flag and image, and deletes it; another checks that an ad without
 * a link is refused. The SDK test checks the jar path shown, the lesson urls opened in Web and the
 * document page layout. Ad data is checked in the live "ads" table.
 */
package com.BrariLin.admin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.Api;
import com.BrariLin.api.ApiAds;
import com.BrariLin.api.ApiAdsAdd;
import com.BrariLin.api.ApiAdsQuery;
import com.BrariLin.api.Sdk;
import com.BrariLin.api.SdkDocument;
import com.BrariLin.api.SdkDocumentQuery;
import com.BrariLin.assist.My;
import com.BrariLin.home.Web;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Server;

/** Ads of the developer's app, SDK download, documents and lessons, the console's lesson. */
@RunWith(RobolectricTestRunner.class)
public class AdsSdkTest {

    /** The Web screen the activity opened, with its url. */
    static String web(Activity from) throws Exception {
        // Waits for a started screen, requires it to be Web with the "black" extra set, and
        // returns the url it was given.
        TestServer.idle(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Web.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("black", false));
        return intent.getStringExtra("url");
    }

    @Test
    public void adsAddWithImageSearchEditAndDelete() throws Exception {
        // Backend.login also grants storage permission, which the image picker needs.
        Backend.login();
        ApiAds ads = Backend.reach(api -> api.ads(null));
        ads.addAds(null);
        ApiAdsAdd add = Backend.next(ads);
        Backend.type(add, R.id.nameEdit, "新品上市");
        // The link keeps its query string, & included, in the stored row.
        Backend.type(add, R.id.linkEdit, "http://example.com/?a=1&b=2");
        // isWebView stores "1" for the new ad; the same call on the query screen turns it back to
        // "0".
        add.isWebView(null);
        // pick writes the file with a modification time in the future, so it is the newest item
        // and choose's click on item 0 selects it.
        Backend.pick("ad.png");
        add.selectImage(null);
        Backend.choose();
        add.add(null);
        assertTrue(Backend.toast("添加成功"));
        Map<String, String> ad = Backend.table("ads").get(0);
        assertEquals("http://example.com/?a=1&b=2", ad.get("link"));
        assertEquals("1", ad.get("is_web_view"));
        // The uploaded image is stored under the server's ads file path.
        assertTrue(ad.get("image").startsWith(Server.url + "file/api/ads/"));
        // Hands the add screen's result back so the list shows the new ad.
        Backend.back(ads, add);
        assertTrue(Backend.rows(ads, R.id.list, 1));

        Backend.type(ads, R.id.searchEdit, "没有");
        ads.search(null);
        // A term no ad contains leaves the search list empty, and "上市" then finds the one ad.
        assertTrue(Backend.rows(ads, R.id.searchList, 0));
        Backend.type(ads, R.id.searchEdit, "上市");
        ads.search(null);
        assertTrue(Backend.rows(ads, R.id.searchList, 1));

        Backend.row(ads, R.id.searchList, 0).findViewById(R.id.space).performClick();
        ApiAdsQuery query = Backend.next(ads);
        Backend.type(query, R.id.nameEdit, "限时特惠");
        query.saveName(null);
        assertTrue(Backend.toast("修改成功"));
        query.isWebView(null);
        assertTrue(TestServer.idle(() -> "0".equals(ad.get("is_web_view"))));
        String image = ad.get("image");
        Backend.pick("ad2.png");
        query.selectImage(null);
        Backend.choose();
        // The image is polled until it differs from the earlier url.
        assertTrue(TestServer.idle(() -> !image.equals(ad.get("image"))));
        Backend.back(ads, query);
        // After the result is handed back, the search list row shows the new name.
        assertTrue(Backend.rowShows(ads, R.id.searchList, 0, R.id.name, "限时特惠"));

        // The query screen is still used after its result went back, so deletion runs there.
        query.delete(null);
        Backend.confirm();
        assertTrue(Backend.toast("删除成功"));
        assertTrue(Backend.table("ads").isEmpty());
    }

    @Test
    public void adsNeedANameAndALink() throws Exception {
        Backend.login();
        // Opened directly with a name but no link, add is refused and nothing is stored.
        ApiAdsAdd add = Backend.open(ApiAdsAdd.class);
        Backend.type(add, R.id.nameEdit, "无链接");
        add.add(null);
        assertTrue(Backend.toast("请输入完整"));
        assertTrue(Backend.table("ads").isEmpty());
    }

    @Test
    public void sdkDownloadDocumentsLessonsAndTheConsoleLesson() throws Exception {
        Backend.login();
        Sdk sdk = Backend.reach(api -> api.sdk(null));
        sdk.download(null);
        // The jar path shown is built from My.url.
        assertEquals(My.url + "file/example/code/Narcissus.jar", Backend.text(sdk.getWindow().getDecorView(), R.id.jar));
        sdk.endDownload(null);
        sdk.teach(null);
        sdk.iApp(null);
        // Each lesson opens Web with its page under the server's main/web path.
        assertEquals(Server.url + "main/web/sdk_iapp.html", web(sdk));
        sdk.lua(null);
        assertEquals(Server.url + "main/web/sdk_lua.html", web(sdk));

        sdk.sdkDocument(null);
        SdkDocument document = Backend.next(sdk);
        document.show(null);
        SdkDocumentQuery page = Backend.next(document);
        // The document page gets the sdk_show layout through the "layout" extra and fills its
        // content view.
        assertEquals(R.layout.sdk_show, page.getIntent().getIntExtra("layout", 0));
        assertNotEquals(0, ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildCount());

        // A fresh hub's teach opens the console's own lesson page.
        Api api = Robolectric.buildActivity(Api.class).setup().get();
        api.teach(null);
        assertEquals(Server.url + "main/web/use_teach.html", web(api));
    }
}
