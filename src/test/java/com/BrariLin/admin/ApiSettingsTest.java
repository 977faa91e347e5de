/*
 * Robolectric tests of the admin API screens, all run after Console.login. Each test changes
 * something through a screen, then checks the server's settings map for the matching key; the
 * waits re-read that same map, so it follows what the server stores. Most tests then reopen the
 * screen to check that it loads the saved state. Console provides opening, typing, confirming,
 * toasts, started intents and raw posts, and TestServer.idle polls until a condition holds. The
 * last test posts invalid values straight to the backend and checks the refusals.
 */
package com.BrariLin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.ApiBulletin;
import com.BrariLin.api.ApiConfig;
import com.BrariLin.api.ApiEncrypt;
import com.BrariLin.api.ApiEncryptDownload;
import com.BrariLin.api.ApiEncryptLegacy;
import com.BrariLin.api.ApiEncryptTeach;
import com.BrariLin.api.ApiMail;
import com.BrariLin.api.ApiMailSet;
import com.BrariLin.api.Line;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Server;

/** API settings, encryption settings, mail, the three lines, bulletin. */
@RunWith(RobolectricTestRunner.class)
public class ApiSettingsTest {

    /**
     * Switch states are applied when a reply arrives, so this polls until the button shows as
     * checked.
     */
    static boolean checked(View view) throws InterruptedException {
        return TestServer.idle(() -> ((CompoundButton) view).isChecked());
    }

    @Test
    public void apiSwitchesKeyAndMaintenanceText() throws Exception {
        Console.login();
        ApiConfig screen = Console.open(ApiConfig.class);
        Map<String, String> config = Console.settings("api");
        assertTrue(Console.shows(screen, R.id.key, config.get("key")));
        // The maintenance section stays hidden until the API is switched open.
        assertEquals(View.GONE, screen.findViewById(R.id.maintainSpace).getVisibility());

        screen.findViewById(R.id.open).performClick();
        // Each switch is saved as soon as it is clicked, with no save button, and is stored as
        // "1".
        assertTrue(TestServer.idle(() -> config.get("open").equals("1")));
        assertTrue(Console.shown(screen, R.id.maintainSpace));
        screen.findViewById(R.id.openKey).performClick();
        screen.findViewById(R.id.openToken).performClick();
        assertTrue(TestServer.idle(() -> config.get("key_state").equals("1") && config.get("token_state").equals("1")));

        // The text contains an ampersand, which must come back unchanged in maintain_content and
        // in the reopened screen.
        Console.type(screen, R.id.contentEdit, "升级中 & 稍后再试");
        screen.saveContent(null);
        assertTrue(Console.toast("保存成功"));
        assertEquals("升级中 & 稍后再试", config.get("maintain_content"));

        String old = config.get("key");
        // A reset waits for confirmation; the new key must differ from the old one and appear in
        // the key view.
        screen.reset(null);
        Console.confirm();
        assertTrue(TestServer.idle(() -> !config.get("key").equals(old) && Console.text(screen.findViewById(android.R.id.content), R.id.key).equals(config.get("key"))));

        screen.apiEncrypt(null);
        assertEquals(ApiEncrypt.class.getName(), Console.next(screen).getComponent().getClassName());

        // The reopened screen must load the saved token switch and maintenance text.
        ApiConfig again = Console.open(ApiConfig.class);
        assertTrue(checked(again.findViewById(R.id.openToken)));
        assertTrue(Console.shows(again, R.id.contentEdit, "升级中 & 稍后再试"));
    }

    @Test
    public void encryptionSettingsNewAndLegacy() throws Exception {
        Console.login();
        ApiEncrypt screen = Console.open(ApiEncrypt.class);
        assertTrue(Console.shows(screen, R.id.privateKey, "未设置私钥"));
        // The switches are found by tags equal to their settings keys, such as open and
        // kami_use_return.
        View open = screen.findViewById(R.id.switchSpace).findViewWithTag("open");
        open.performClick();
        // Turning encryption on reveals the rest of its settings.
        assertTrue(Console.shown(screen, R.id.totalSpace));
        screen.findViewById(R.id.switchSpace).findViewWithTag("kami_use_return").performClick();
        Map<String, String> encrypt = Console.settings("encrypt");
        assertTrue(TestServer.idle(() -> encrypt.get("kami_use_return").equals("1")));
        assertEquals("1", encrypt.get("open"));
        // Before a reset the private key view shows the placeholder text; after confirmation the
        // stored key is non-empty and shown.
        screen.reset(null);
        Console.confirm();
        assertTrue(TestServer.idle(() -> !encrypt.get("private_key").isEmpty()));
        assertTrue(Console.shows(screen, R.id.privateKey, encrypt.get("private_key")));

        screen.iApp(null);
        Intent teach = Console.next(screen);
        // The teach screen gets its page number as the key extra (3 here), and its web view loads
        // the teach page with the user, the token and an id.
        assertEquals(3, teach.getIntExtra("key", 0));
        ApiEncryptTeach page = Console.open(ApiEncryptTeach.class, teach);
        assertEquals(Server.url + "main/web/teach.html?user=" + My.user + "&token=" + My.token + "&id=26",
                shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl());

        // handoff opens the legacy settings and closes the current screen.
        screen.handoff(null);
        assertEquals(ApiEncryptLegacy.class.getName(), Console.next(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // The legacy view posts plain form fields to main/api/api.php; nothing is stored there yet.
        ApiEncryptLegacy legacy = Console.open(ApiEncryptLegacy.class);
        // The legacy screen is usable only after its loading view is hidden.
        assertTrue(TestServer.idle(() -> legacy.findViewById(R.id.loadSpace).getVisibility() != View.VISIBLE));
        assertTrue(Console.table("encrypt_legacy").isEmpty());
        assertEquals(View.GONE, legacy.findViewById(R.id.space).getVisibility());
        legacy.findViewById(R.id.open).performClick();
        // The first open click creates the legacy settings row on the server and reveals the
        // settings space.
        assertTrue(TestServer.idle(() -> !Console.table("encrypt_legacy").isEmpty()));
        assertTrue(Console.shown(legacy, R.id.space));
        legacy.findViewById(R.id.vipReturn).performClick();
        legacy.reset(null);
        Console.confirm();
        Map<String, String> old = Console.settings("encrypt_legacy");
        // The VIP return switch and the reset key are both stored, and the reopened screen shows
        // both.
        assertTrue(TestServer.idle(() -> !old.get("secret_key").isEmpty() && old.get("return_vip").equals("1")));
        assertTrue(Console.shows(legacy, R.id.secretKey, old.get("secret_key")));

        ApiEncryptLegacy again = Console.open(ApiEncryptLegacy.class);
        assertTrue(checked(again.findViewById(R.id.vipReturn)));
        assertTrue(Console.shows(again, R.id.secretKey, old.get("secret_key")));
        // The legacy screen's teach link uses page 2, and the download screen shows the jar link
        // on the test server.
        again.apiEncryptTeach2(null);
        assertEquals(2, Console.next(again).getIntExtra("key", 0));
        again.apiEncryptDownload(null);
        ApiEncryptDownload download = Console.open(ApiEncryptDownload.class, Console.next(again));
        assertTrue(Console.shows(download, R.id.jarLink, Server.url + "file/example/code/narcissus-encrypt.jar"));
    }

    @Test
    public void mailServerAndTemplate() throws Exception {
        Console.login();
        ApiMail screen = Console.open(ApiMail.class);
        Map<String, String> mail = Console.settings("mail");
        // A default provider option is already checked before anything is saved.
        assertTrue(TestServer.idle(() -> ((CompoundButton) screen.findViewById(R.id.mailQQ)).isChecked()));
        screen.mailSet(null);
        // Saving with empty fields is refused with a toast and stores nothing.
        assertTrue(Console.toast("请填写完整"));

        Console.type(screen, R.id.name, "我的应用");
        Console.type(screen, R.id.user, "10001@163.com");
        Console.type(screen, R.id.code, "authcode");
        // Picking a provider stores its SMTP host as mail_type alongside the user.
        screen.findViewById(R.id.mail163).performClick();
        screen.mailSet(null);
        assertTrue(Console.toast("保存成功"));
        assertEquals("10001@163.com", mail.get("mail_user"));
        assertEquals("smtp.163.com", mail.get("mail_type"));
        // The custom mail switch saves immediately as mail_smtp.
        screen.findViewById(R.id.customMail).performClick();
        assertTrue(TestServer.idle(() -> mail.get("mail_smtp").equals("1")));

        screen.mailStyle(null);
        ApiMailSet style = Console.open(ApiMailSet.class, Console.next(screen));
        // The first template is in use at the start; picking the third stores mail_style "2" and
        // returns 2 as the mailStyle result.
        assertTrue(Console.shows(style, R.id.text1, "使用中"));
        style.template3(null);
        assertTrue(Console.shows(style, R.id.text3, "使用中"));
        assertEquals("2", mail.get("mail_style"));
        style.template3(null);  // the one in use: nothing is sent, no loading dialog stays up
        assertNull(Module.dialog);
        assertEquals(2, Console.result(style).getIntExtra("mailStyle", 0));

        ApiMail again = Console.open(ApiMail.class);
        assertTrue(Console.shows(again, R.id.name, "我的应用"));
        assertTrue(checked(again.findViewById(R.id.customMail)));
    }

    @Test
    public void checkTheThreeLines() throws Exception {
        Console.login();
        // The static line list and address lookup URL are kept here and restored in finally, since
        // other tests use them.
        String[] lines = My.domainList;
        String ip = My.ipUrl;
        try {
            // The address lookup is pointed at the test server so it answers locally.
            My.ipUrl = Server.url + "ipapi/Json.php?lang=zh-CN";
            Line screen = Console.open(Line.class);  // the three lines as the tests set them
            for (int state : new int[]{R.id.state1, R.id.state2, R.id.state3}) {
                // Each line's state text ends in "ms" once its timing request has returned.
                assertTrue(TestServer.idle(() -> Console.text(screen.findViewById(android.R.id.content), state).endsWith("ms")));
            }
            assertTrue(Console.shows(screen, R.id.address, "本地网络"));
            // The third line uses port 1 on loopback, so its request fails and its state shows the
            // failure text.
            My.domainList = new String[]{Server.url, Server.url, "http://127.0.0.1:1/"};
            Line dead = Console.open(Line.class);
            assertTrue(Console.shows(dead, R.id.line3, "http://127.0.0.1:1/"));
            assertTrue(Console.shows(dead, R.id.state3, "请求失败"));
        } finally {
            My.domainList = lines;
            My.ipUrl = ip;
        }
    }

    @Test
    public void bulletin() throws Exception {
        Console.login();
        ApiBulletin screen = Console.open(ApiBulletin.class);
        // Editing starts only after the current bulletin has loaded and the loading view is
        // hidden.
        assertTrue(TestServer.idle(() -> screen.findViewById(R.id.loadSpace).getVisibility() != View.VISIBLE));
        Console.type(screen, R.id.edit, "今晚八点维护 & 升级");
        screen.issue(null);
        assertTrue(Console.toast("发布成功"));
        // The published text, ampersand included, is stored as the bulletin content and shown
        // again when the screen is reopened.
        assertEquals("今晚八点维护 & 升级", Console.settings("bulletin").get("content"));
        ApiBulletin again = Console.open(ApiBulletin.class);
        assertTrue(Console.shows(again, R.id.edit, "今晚八点维护 & 升级"));
    }

    @Test
    public void refusedSettings() throws Exception {
        Console.login();
        // The backend refuses an unknown API key with a parameter error, a template id of 3 as
        // missing, and 2 as a value for the encrypt open switch.
        assertEquals("参数错误", Console.post("main/backend/Api.php", "command", "api_set", "key", "other", "value", "1").get("msg"));
        assertEquals("模板不存在", Console.post("main/backend/Api.php", "command", "style_set", "id", "3").get("msg"));
        assertNotEquals("1", Console.post("main/backend/Api.php", "command", "encrypt_set", "key", "open", "value", "2").get("code"));
    }
}
