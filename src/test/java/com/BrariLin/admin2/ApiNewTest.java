/*
 * Drives the app-update screen end to end in one test. It publishes version text, uploads a
 * 20000-byte file from external storage and checks the stored link. It then lists the uploaded
 * package and deletes it, checking both the screen and the server-side store after each step.
 */
package com.BrariLin.admin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.EditText;

import com.BrariLin.R;
import com.BrariLin.api.ApiNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import server.Store;

/** The app update of the developer's own app: version info, APK upload with progress, delete. */
@RunWith(RobolectricTestRunner.class)
public class ApiNewTest {

    @Test
    public void publishVersionUploadAndDeleteApk() throws Exception {
        String owner = Owner.login();
        ApiNew screen = Owner.open(ApiNew.class);
        assertTrue(Owner.gone(screen, R.id.loadSpace));

        ((EditText) screen.findViewById(R.id.verEdit)).setText("1.1");
        ((EditText) screen.findViewById(R.id.contentEdit)).setText("修复问题&优化");
        // The '&' in the content must come back intact in the stored row checked below.
        screen.issue(null);
        assertTrue(Owner.toast("发布成功"));
        Map<String, String> update = Owner.table("new").get(0);
        assertEquals("1.1", update.get("ver"));
        assertEquals("修复问题&优化", update.get("content"));

        File apk = new File(Environment.getExternalStorageDirectory(), "Demo.apk");
        Files.write(apk.toPath(), new byte[20000]);
        screen.upload(null);
        screen.file(null);
        // Item 0 of the file chooser dialog is picked; the link and stored file checked below
        // expect it to be Demo.apk.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(Owner.toast("上传成功"));
        String link = Owner.text(screen, R.id.linkEdit);
        assertTrue(link, link.endsWith("file/new/" + owner + "/Demo.apk"));
        assertNotEquals("0B", Owner.text(screen, R.id.progress));
        // The stored file keeps all 20000 bytes written above.
        assertEquals(20000, Store.files.get("file/new/" + owner + "/Demo.apk").length);
        assertTrue(Owner.shows(Owner.open(ApiNew.class), R.id.linkEdit, link));  // the uploaded link is the saved one

        // Querying after the upload lists Demo.apk and switches from the loading view to the data
        // view, whose link line ends in the stored path.
        screen.queryApk(null);
        assertTrue(Owner.shows(screen, R.id.apkName, "Demo.apk"));
        assertTrue(Owner.shown(screen, R.id.dataSpace));
        assertEquals("安装包链接：可用线路 + file/new/" + owner + "/Demo.apk", Owner.text(screen, R.id.apkLink));

        screen.delete(null);
        Owner.confirm();
        assertTrue(Owner.toast("删除成功"));
        assertTrue(Owner.shown(screen, R.id.emptySpace));
        // After deletion the store holds no entry under the same path.
        assertEquals(null, Store.files.get("file/new/" + owner + "/Demo.apk"));
    }
}
