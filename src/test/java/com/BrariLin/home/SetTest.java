/*
 * Covers the settings screen: the three on/off switches and the flag files they write, the two
 * project-path fields with their empty-value refusal, and the about page with its links, update
 * check and two-step back. Each test logs in through Homes and opens Set from Home. file reads the
 * raw text that a switch or path save wrote into the app's files directory, so the assertions
 * check what is persisted, not only what is on screen. tearDown puts the fake server's version and
 * content back, because checkUpdate in the about test changes them.
 */
package com.BrariLin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.Config;
import com.BrariLin.assist.My;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import server.Server;

/** Settings: sound, vibration and late-night toggles, project paths, about page. */
@RunWith(RobolectricTestRunner.class)
public class SetTest {

    @After
    public void tearDown() {
        // Server.ver and Server.content are static, so without this reset later tests would still
        // see a pending update.
        Server.ver = Config.ver;
        Server.content = "";
    }

    static String file(Set set, String name) throws Exception {
        // Reads the whole file as text. A switch that has never been written would make this throw
        // instead of returning a default.
        return new String(Files.readAllBytes(new File(set.getFilesDir(), name).toPath()));
    }

    @Test
    public void togglesAreSavedAndReadBack() throws Exception {
        Homes.login();
        Homes.show();
        Set set = Homes.open(Set.class);
        Switch music = set.findViewById(R.id.music), remind = set.findViewById(R.id.remind);
        // Music starts switched on for a fresh login.
        assertTrue(music.isChecked());

        music.performClick();
        set.findViewById(R.id.shake).performClick();
        remind.performClick();
        assertFalse(music.isChecked());
        // Turning a switch off writes "0" to its own file, and all three switches use the same
        // encoding.
        assertEquals("0", file(set, "music.txt"));
        assertEquals("0", file(set, "shake.txt"));
        assertEquals("0", file(set, "remind.txt"));
        Homes.show();
        // Showing Home again reloads the three static My flags from the files just written, so all
        // three come back false.
        assertFalse(My.isMusic || My.isShake || My.isRemind);
        assertFalse(((Switch) Homes.open(Set.class).findViewById(R.id.remind)).isChecked());
    }

    @Test
    public void projectPathsSavedOrRefusedWhenEmpty() throws Exception {
        Homes.login();
        Homes.show();
        Set set = Homes.open(Set.class);
        EditText iapp = set.findViewById(R.id.iapp), lua = set.findViewById(R.id.lua);
        // The iApp field is prefilled from the current My.iAppPath.
        assertEquals(My.iAppPath, iapp.getText().toString());

        iapp.setText(My.path + "/iApp/ProjectApp/");
        set.saveIApp(null);
        assertEquals("保存成功", TestServer.toast());
        assertEquals(My.path + "/iApp/ProjectApp/", My.iAppPath);
        // A save updates both the static path and file.txt, so the path survives a restart.
        assertEquals(My.iAppPath, file(set, "file.txt"));
        lua.setText("");
        set.saveLua(null);
        assertEquals("不能为空", TestServer.toast());
        // The refused empty save leaves My.LuaPath at its default under My.path.
        assertEquals(My.path + "/AndLua/project/", My.LuaPath);
    }

    @Test
    public void aboutPageUpdateAndLinks() throws Exception {
        Homes.login();
        Set set = Homes.open(Set.class);
        set.about(null);
        About about = Robolectric.buildActivity(About.class, shadowOf(set).getNextStartedActivity()).setup().get();
        // The label is "V " followed by the app's Config.ver.
        assertEquals("V " + Config.ver, String.valueOf(((TextView) about.findViewById(R.id.appVer)).getText()));

        about.web(null);
        assertEquals("https://app-site.example/", shadowOf(about).getNextStartedActivity().getDataString());
        about.verLog(null);
        assertEquals(VerLog.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // Setting a server version different from Config.ver makes checkUpdate report an update,
        // and the server's content text is what newContent shows.
        Server.ver = "9.9";
        Server.content = "新版本";
        about.checkUpdate(null);
        assertTrue(TestServer.idle(() -> "新版本".equals(String.valueOf(((TextView) about.findViewById(R.id.newContent)).getText()))));
        about.onBackPressed();
        // While the update content is showing, the first back press only dismisses it. The second
        // press finishes the activity.
        assertFalse(about.isFinishing());
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }
}
