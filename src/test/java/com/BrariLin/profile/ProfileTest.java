/*
 * Covers the "me" tab and the profile screens it leads to: the tab's name, user and ad entry, the
 * personal home page with the account's posts, and editing the name, gender, label and ID privacy.
 * It also covers changing the avatar, signature and background, and viewing and saving the avatar
 * full screen. Profiles.login gives a live account map, so tests change fields directly on it
 * before a screen loads and read them afterwards to see what the server stored. Edits are checked
 * both in that map and in the result intent each edit screen hands back to the screen that opened
 * it.
 */
package com.BrariLin.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Advertisement;
import com.BrariLin.home.Background;
import com.BrariLin.home.HeadSet;
import com.BrariLin.home.Home;
import com.BrariLin.home.MyHome;
import com.BrariLin.home.Signature;
import com.BrariLin.home.UserSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import server.Store;

/** The "me" tab, my home page, editing the profile and viewing/saving the avatar. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void meTabShowsProfileAndAdSlotEntry() throws Exception {
        Map<String, String> account = Profiles.login();
        account.put("name", "小明");
        account.put("mark", "合作伙伴");  // an ad slot, granted by the platform
        Home home = Profiles.home();

        // fragment4 is created asynchronously, so the wait checks for null before reading its name
        // field.
        assertTrue(TestServer.idle(() -> Home.fragment4 != null && "小明".equals(Home.fragment4.myName.getText().toString())));
        assertEquals(account.get("user"), Home.fragment4.myUser.getText().toString());
        View entry = home.findViewById(R.id.advertisementSpace);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        assertEquals(Advertisement.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myHomeShowsProfileAndMyPosts() throws Exception {
        Map<String, String> account = Profiles.login();
        account.put("label", "程序员");
        account.put("signature", "你好世界");
        // The post is made straight through the forum endpoint, so the home page has exactly one
        // post of this account to list.
        Module.http(My.url + "main/forum/Forum.php", new HttpBody().add("user", My.user).add("command", "forum_issue").add("content", "我的第一条动态").build());
        Profiles.home().myBack();
        MyHome home = Profiles.next(Home.instance, MyHome.class);

        assertTrue(TestServer.idle(() -> Profiles.rows(home, R.id.forumList) == 1 && account.get("user").equals(Profiles.text(home, R.id.name))));
        assertEquals("程序员", Profiles.text(home, R.id.label));
        assertEquals("你好世界", Profiles.text(home, R.id.signature));
        // With one post present, the empty-state view stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.emptySpace).getVisibility());
    }

    @Test
    public void editNameGenderLabelAndIdPrivacy() throws Exception {
        Map<String, String> account = Profiles.login();
        Profiles.home().myBack();
        MyHome home = Profiles.next(Home.instance, MyHome.class);
        assertTrue(TestServer.idle(() -> account.get("user").equals(Profiles.text(home, R.id.name))));
        home.edit(null);
        // peek leaves the intent queued, so Profiles.next can still consume it, and the same
        // intent is kept to deliver UserSet's result back to MyHome later.
        Intent edit = shadowOf(home).peekNextStartedActivity();
        UserSet set = Profiles.next(home, UserSet.class);

        set.nameSetStart(null);
        ((EditText) set.findViewById(R.id.nameSetEdit)).setText("小红");
        set.nameSet(null);
        assertTrue(TestServer.idle(() -> "小红".equals(Profiles.text(set, R.id.name))));
        set.nameSetStart(null);
        // Reopening the name panel prefills it with the saved name.
        assertEquals("小红", Profiles.text(set, R.id.nameSetEdit));
        set.nameSetEnd(null);
        set.genderGirl(null);
        assertTrue(TestServer.idle(() -> "女".equals(Profiles.text(set, R.id.gender))));
        set.labelSetStart(null);
        ((EditText) set.findViewById(R.id.labelSetEdit)).setText("设计师");
        set.labelSet(null);
        assertTrue(TestServer.idle(() -> "设计师".equals(Profiles.text(set, R.id.label))));
        // refuse sets the ID to hidden from everyone, which is stored as privacy "1".
        set.refuse(null);
        assertTrue(TestServer.idle(() -> "所有人不可见".equals(Profiles.text(set, R.id.ID))));

        assertEquals(Arrays.asList("小红", "1", "设计师", "1"),
                Arrays.asList(account.get("name"), account.get("gender"), account.get("label"), account.get("privacy")));
        Intent result = shadowOf(set).getResultIntent();
        assertEquals("小红", result.getStringExtra("name"));
        assertEquals(1, result.getIntExtra("gender", 0));
        assertEquals(1, result.getIntExtra("ID", 0));
        // Delivering the result with RESULT_OK is what updates MyHome's fields, including the
        // top-bar name.
        shadowOf(home).receiveResult(edit, Activity.RESULT_OK, result);
        assertEquals("小红", Profiles.text(home, R.id.name));
        assertEquals("小红", Profiles.text(home, R.id.nameTop));
        assertEquals("设计师", Profiles.text(home, R.id.label));
    }

    @Test
    public void changeAvatar() throws Exception {
        Map<String, String> account = Profiles.login();
        File picture = Profiles.pick("head.jpg");
        HeadSet set = Profiles.open(HeadSet.class, "head", account.get("head"));

        set.select(null);
        Profiles.choose();

        assertTrue(Profiles.toast("头像修改成功"));
        // The result carries the local path of the chosen file, while the account stores the
        // uploaded URL.
        assertEquals(picture.getPath(), shadowOf(set).getResultIntent().getStringExtra("head"));
        String path = account.get("head").substring(My.url.length());
        assertTrue(path.startsWith("file/head/"));
        // Comparing byte lengths checks that the whole picked file reached the store.
        assertEquals(picture.length(), Store.files.get(path).length);
    }

    @Test
    public void changeSignature() throws Exception {
        Map<String, String> account = Profiles.login();
        Signature signature = Profiles.open(Signature.class, "signature", "");

        ((EditText) signature.findViewById(R.id.signatureEdit)).setText("天天开心");
        signature.save(null);

        assertTrue(Profiles.toast("个性签名修改成功"));
        assertEquals("天天开心", account.get("signature"));
        assertEquals("天天开心", shadowOf(signature).getResultIntent().getStringExtra("signature"));
    }

    @Test
    public void changeBackground() throws Exception {
        Map<String, String> account = Profiles.login();
        File picture = Profiles.pick("back.jpg");
        Background background = Profiles.open(Background.class, "back", account.get("back"));

        background.select(null);
        Profiles.choose();

        assertTrue(Profiles.toast("背景修改成功"));
        assertEquals(picture.getPath(), shadowOf(background).getResultIntent().getStringExtra("back"));
        // Backgrounds are uploaded under file/back/, apart from avatars under file/head/.
        assertTrue(account.get("back").startsWith(My.url + "file/back/"));
    }

    @Test
    public void viewAvatarFullScreenAndSaveIt() throws Exception {
        Profiles.login();
        Profiles.home().myBack();
        MyHome home = Profiles.next(Home.instance, MyHome.class);
        assertTrue(TestServer.idle(() -> My.user.equals(Profiles.text(home, R.id.name))));

        home.myHead(null);
        ViewGroup content = home.findViewById(android.R.id.content);
        // myHead adds the full-screen viewer as the last child of the content view, with the image
        // as its first child.
        ImageView photo = (ImageView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        // tag_url is set only once the image has loaded, so this waits for the download.
        assertTrue(TestServer.idle(() -> photo.getTag(R.id.tag_url) != null));
        photo.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.saveHead).performClick();

        assertTrue(Profiles.toast("保存成功"));
        // Saving writes into a folder under My.path, which must now hold at least one file.
        assertTrue(new File(My.path, "趣畅云").list().length > 0);
    }

    @Test
    public void savingAnAvatarThatDidNotLoadDoesNothing() throws Exception {
        int port;
        // Binding port 0 gets a free port, which is closed again when the try block ends, so the
        // head URL points where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Map<String, String> account = Profiles.login();
        account.put("head", "http://127.0.0.1:" + port + "/file/head/gone.png");
        Profiles.home().myBack();
        MyHome home = Profiles.next(Home.instance, MyHome.class);
        assertTrue(TestServer.idle(() -> My.user.equals(Profiles.text(home, R.id.name))));

        home.myHead(null);
        ViewGroup content = home.findViewById(android.R.id.content);
        ImageView photo = (ImageView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        // The failed download is reported, and the viewer stays open without an image.
        assertTrue(Profiles.toast("加载失败"));
        photo.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.saveHead).performClick();

        // With the load failed, tag_url is still unset, and saving does nothing.
        assertEquals(null, photo.getTag(R.id.tag_url));
        // The save folder is never created, so a failed load leaves no trace on disk.
        assertEquals(false, new File(My.path, "趣畅云").exists());
    }
}
