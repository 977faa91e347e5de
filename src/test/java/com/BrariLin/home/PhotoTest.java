/*
 * Tests the image host opened from the home tab. First come its gates: without VIP a message
 * finishes the screen, and with VIP an activation dialog appears. Then come folders, uploads,
 * renaming, link locking, search and the settings screen. open() sets VIP on the live account map
 * and confirms activation, and upload() feeds a five-byte file in through the album dialog.
 * Assertions compare the list rows with the server's backend rows and stored files, and probe
 * public links with plain HTTP requests to see whether access is open.
 */
package com.BrariLin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.Photo;
import com.BrariLin.api.PhotoConfig;
import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import server.Store;

/** Image hosting behind its VIP and activation gates, and its settings. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /**
     * The androidx AlertDialog most recently shown. Photo's gate and activation prompts are of
     * this type.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Photo opened from the home tab by a VIP account (set by the test), activated through its dialog. */
    static Photo open(Map<String, String> account) throws Exception {
        // The account map is the server's row, so setting vip here takes effect for the next
        // request.
        account.put("vip", "1");
        Photo photo = Homes.open(Photo.class);
        assertTrue(TestServer.idle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestServer.idle(() -> "图床激活成功".equals(TestServer.toast())));
        // A newly activated host has no files, so the root list shows its empty view.
        assertTrue(TestServer.idle(() -> photo.fragment1.emptySpace.getVisibility() == View.VISIBLE));
        return photo;
    }

    static String message() {
        // Reads the dialog's message through the framework message id, which AlertDialog uses for
        // its text.
        return String.valueOf(((TextView) dialog().findViewById(android.R.id.message)).getText());
    }

    static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are searched. The space child is returned because it takes clicks
            // and long clicks, and null means not shown yet.
            if (name.equals(String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText()))) return list.getChildAt(i).findViewById(R.id.space);
        }
        return null;
    }

    /** Uploads a picture through the album into the folder shown. */
    static void upload(Photo photo, String name) throws Exception {
        // Five bytes, so one upload makes the total size read 5B.
        Files.write(new File(My.path, name).toPath(), new byte[]{1, 2, 3, 4, 5});
        photo.upload(null);
        // The picker is a framework AlertDialog, not androidx. Its first item is clicked to take
        // the album path.
        android.app.AlertDialog album = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(album).clickOnItem(0);
        assertTrue(TestServer.idle(() -> "上传成功".equals(TestServer.toast())));
    }

    /** The HTTP status that opening a public link gets. */
    static int status(String link) throws Exception {
        // Opens a plain connection to the link, outside the app's own client, and returns only the
        // status code.
        return ((HttpURLConnection) new URL(link).openConnection()).getResponseCode();
    }

    @Test
    public void gatesAskForVipThenActivation() throws Exception {
        Map<String, String> account = Homes.login();
        Photo photo = Homes.open(Photo.class);
        assertTrue(TestServer.idle(() -> ShadowDialog.getLatestDialog() != null));
        // Without VIP the first dialog refuses, and its positive button finishes Photo.
        assertEquals("您暂未开通会员，无法使用图床功能", message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestServer.idle(photo::isFinishing));

        account.put("vip", "1");
        Photo again = Homes.open(Photo.class);
        assertTrue(TestServer.idle(() -> ShadowDialog.getLatestDialog() != null && dialog().isShowing()));
        // With VIP but no activation, the prompt asks to activate. Declining finishes Photo and
        // leaves the photo flag unset.
        assertEquals("您暂未激活图床功能，是否进行激活？", message());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(TestServer.idle(again::isFinishing));
        assertFalse("1".equals(account.get("photo")));
    }

    @Test
    public void foldersUploadAndDelete() throws Exception {
        Map<String, String> account = Homes.login();
        Homes.show();
        Photo photo = open(account);
        RecyclerView root = photo.fragment1.list;

        // addDir opens the name field and add sends it, creating a folder row in the root list.
        photo.addDir(null);
        ((EditText) photo.findViewById(R.id.nameEdit)).setText("相册");
        photo.add(null);
        assertTrue(TestServer.idle(() -> row(root, "相册") != null));
        upload(photo, "cover.png");
        assertTrue(TestServer.idle(() -> row(root, "cover.png") != null));
        // Totals count only the root's one upload so far: one file of 5 bytes.
        assertEquals("1", String.valueOf(((TextView) photo.findViewById(R.id.totalNum)).getText()));
        assertEquals("5B", String.valueOf(((TextView) photo.findViewById(R.id.totalSize)).getText()));

        row(root, "相册").performClick();
        // Inside a folder, the second list starts with a ... row leading back up.
        assertTrue(TestServer.idle(() -> row(photo.fragment2.list, "...") != null));
        upload(photo, "inside.png");
        assertTrue(TestServer.idle(() -> row(photo.fragment2.list, "inside.png") != null));
        // The backend list is live, so its size after deleting shows what the server kept.
        List<Map<String, String>> rows = Store.backend(account.get("user"), "photo");
        Map<String, String> inside = Store.row(rows, "file_name", "inside.png", "none");
        assertEquals("相册", inside.get("dir"));
        assertTrue(Store.files.containsKey(inside.get("file_path")));

        // Back returns to the root list. A long click selects the folder, and deleteDir removes it
        // with its file, so only cover.png stays and inside.png's stored bytes are gone.
        photo.onBackPressed();
        row(root, "相册").performLongClick();
        photo.deleteDir(null);
        assertTrue(TestServer.idle(() -> "删除成功".equals(TestServer.toast())));
        assertEquals(1, rows.size());
        assertEquals("cover.png", rows.get(0).get("file_name"));
        assertFalse(Store.files.containsKey(inside.get("file_path")));
    }

    @Test
    public void renameLockSearchAndCopyLink() throws Exception {
        Map<String, String> account = Homes.login();
        Homes.show();
        Photo photo = open(account);
        RecyclerView root = photo.fragment1.list;
        upload(photo, "a.png");
        assertTrue(TestServer.idle(() -> row(root, "a.png") != null));
        Map<String, String> file = Store.backend(account.get("user"), "photo").get(0);

        row(root, "a.png").performLongClick();
        photo.queryFile(null);
        assertEquals("可访问", String.valueOf(((TextView) photo.findViewById(R.id.fileQuery)).getText()));
        photo.copyLink(null);
        ClipboardManager clipboard = (ClipboardManager) photo.getSystemService(Context.CLIPBOARD_SERVICE);
        // The public link is useUrl, then a?, then the file's query_key. The same text goes to the
        // clipboard, and the link answers 200 while access is open.
        assertEquals(My.useUrl + "a?" + file.get("query_key"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", TestServer.toast());
        assertEquals(200, status(My.useUrl + "a?" + file.get("query_key")));

        // Locking sets query_open to 0 on the server row, after which the same link answers 404.
        photo.setNoQuery(null);
        assertTrue(TestServer.idle(() -> "修改成功".equals(TestServer.toast())));
        assertEquals("0", file.get("query_open"));
        assertEquals(404, status(My.useUrl + "a?" + file.get("query_key")));
        // Renaming changes both the shown row and the server's file_name. Search then finds the
        // file by its new name.
        photo.resetFileName(null);
        ((EditText) photo.findViewById(R.id.fileNameEdit)).setText("封面.png");
        photo.setName(null);
        assertTrue(TestServer.idle(() -> row(root, "封面.png") != null));
        assertEquals("封面.png", file.get("file_name"));

        ((EditText) photo.fragment1.view.findViewById(R.id.searchEdit)).setText("封面");
        photo.fragment1.search(null);
        assertTrue(TestServer.idle(() -> row(photo.fragment1.view.findViewById(R.id.searchList), "封面.png") != null));
    }

    @Test
    public void deleteSearchHitBeyondLoadedPage() throws Exception {
        Map<String, String> account = Homes.login();
        Homes.show();
        Photo photo = open(account);
        RecyclerView root = photo.fragment1.list;
        upload(photo, "old.png");
        // Twenty more uploads after old.png. The test treats old.png as lying past the first
        // loaded page of the root list, which still shows 20 rows.
        for (int i = 1; i <= 20; i++) upload(photo, "new" + i + ".png");
        assertTrue(TestServer.idle(() -> row(root, "new20.png") != null));

        ((EditText) photo.fragment1.view.findViewById(R.id.searchEdit)).setText("old");
        photo.fragment1.search(null);
        RecyclerView found = photo.fragment1.view.findViewById(R.id.searchList);
        assertTrue(TestServer.idle(() -> row(found, "old.png") != null));
        row(found, "old.png").performLongClick();
        // Deleting a search hit takes it out of the search list and the server. The root list
        // still holds the 20 remaining files.
        photo.deleteDir(null);
        assertTrue(TestServer.idle(() -> "删除成功".equals(TestServer.toast())));
        assertEquals(0, found.getAdapter().getItemCount());
        assertEquals(20, Store.backend(account.get("user"), "photo").size());
        assertEquals(20, root.getAdapter().getItemCount());
    }

    @Test
    public void settingsSwitches() throws Exception {
        Map<String, String> account = Homes.login();
        Homes.show();
        Photo photo = open(account);
        upload(photo, "a.png");
        // Checked before the settings change so that the later 404 comes only from turning access
        // off.
        String link = My.useUrl + "a?" + Store.backend(account.get("user"), "photo").get(0).get("query_key");
        assertEquals(200, status(link));
        photo.photoConfig(null);
        PhotoConfig config = Robolectric.buildActivity(PhotoConfig.class, shadowOf(photo).getNextStartedActivity()).setup().get();
        Switch query = config.findViewById(R.id.queryOpen);
        assertTrue(TestServer.idle(query::isChecked));

        // Turning the switch off saves query_open 0 in the account's photo_config settings, which
        // also closes existing links. The delete switch stays on.
        config.queryOpen(null);
        assertTrue(TestServer.idle(() -> !query.isChecked()));
        assertEquals("0", Store.settings(account.get("user"), "photo_config").get("query_open"));
        assertEquals(404, status(link));
        assertTrue(((Switch) config.findViewById(R.id.deleteOpen)).isChecked());
    }
}
