/*
 * Tests the console's user-management screens. These are the user list with search and add, the
 * per-user edit screen with its follow, fan, transfer, head and title sub-screens, the user-system
 * settings, and deleting every user. Each test logs in a VIP account with the console active and
 * seeds rows with Console. It then drives a screen by calling its handlers with a null view and
 * typing into fields. It checks toasts, shown text, the screen's result intent and the rows, and
 * re-reads seeded row maps after actions to see stored changes. picture and pickFirst prepare and
 * pick an image for the two screens that set one.
 */
package com.BrariLin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.ApiHeadSet;
import com.BrariLin.api.ApiUser;
import com.BrariLin.api.ApiUserConfig;
import com.BrariLin.api.ApiUserDelete;
import com.BrariLin.api.ApiUserFans;
import com.BrariLin.api.ApiUserFollow;
import com.BrariLin.api.ApiUserQuery;
import com.BrariLin.api.ApiUserTitle;
import com.BrariLin.api.ApiUserTransfer;
import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import server.Mail;
import server.Server;
import server.Store;

/** Users list/search/add, edit a user and its sub-screens, user-system config, delete all users. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * Copies a placeholder image to head.png in external storage and grants both storage
     * permissions. This gives the image-picking flow a file to read and the permission to read it.
     */
    static void picture() throws Exception {
        Files.copy(Paths.get("stubs/server/files/placeholder.png"), new File(Environment.getExternalStorageDirectory(), "head.png").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Clicks the first item of the latest dialog as an android.app.AlertDialog, whereas
     * Console.confirm casts to the androidx AlertDialog.
     */
    static void pickFirst() {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    @Test
    public void listSearchAndAddUsers() throws Exception {
        Console.login();
        ApiUser screen = Console.open(ApiUser.class);
        // A fresh account has no users, so the empty-list view is shown.
        assertTrue(Console.shown(screen, R.id.emptySpace));

        screen.dialogStart(null);
        Console.type(screen, R.id.userEdit, "20001");
        Console.type(screen, R.id.passwordEdit, "123456");
        Console.type(screen, R.id.nameEdit, "小红");
        screen.addUser(null);
        assertTrue(Console.toast("添加成功"));
        assertTrue(Console.rows(screen, R.id.list, 1));
        assertEquals("小红", Console.text(Console.row(screen, R.id.list, 0), R.id.name));
        assertTrue(Console.shows(screen, R.id.userNum, "1"));
        // The added user's row stores the password exactly as typed.
        assertEquals("123456", Console.table("user").get(0).get("password"));

        // Fifteen seeded users plus the added one make sixteen. The reopened list holds fifteen
        // rows while the count reads 16.
        for (int i = 0; i < 15; i++) Console.endUser("2100" + i, "用户" + i);
        ApiUser again = Console.open(ApiUser.class);
        assertTrue(Console.rows(again, R.id.list, 15));
        assertTrue(Console.shows(again, R.id.userNum, "16"));
        // Search fills the separate searchList, and its row starts ApiUserQuery with the user id
        // as the "user" extra.
        Console.type(again, R.id.searchEdit, "小红");
        again.search(null);
        assertTrue(Console.rows(again, R.id.searchList, 1));
        Console.row(again, R.id.searchList, 0).findViewById(R.id.space).performClick();
        Intent query = Console.next(again);
        assertEquals(ApiUserQuery.class.getName(), query.getComponent().getClassName());
        assertEquals("20001", query.getStringExtra("user"));

        // Adding an existing user id is refused even though the password and name differ.
        again.dialogStart(null);
        Console.type(again, R.id.userEdit, "20001");
        Console.type(again, R.id.passwordEdit, "654321");
        Console.type(again, R.id.nameEdit, "重复");
        again.addUser(null);
        assertTrue(Console.toast("该用户已存在"));
        // The second page (offset 15) holds the 16th user.
        assertEquals(1, new org.json.JSONArray(Console.post("main/backend/user/AdminUser.php", "command", "user_list", "num", "15").get("data")).length());
    }

    @Test
    public void editUser() throws Exception {
        Console.login();
        Map<String, String> user = Console.endUser("20002", "小明");
        // Experience 150 lies between the seeded thresholds 100 and 500, so the screen shows level
        // 1. After 600 is saved, the reopened screen shows level 2.
        user.put("experience", "150");
        Console.seed("level", "id", "1", "level", "1", "experience", "100", "title", "新手");
        Console.seed("level", "id", "2", "level", "2", "experience", "500", "title", "高手");
        Console.endUser("20003", "粉丝");
        // One follow row from 20003 to 20002 gives 20002 one fan and no follows.
        Console.seed("follow", "id", "1", "user", "20003", "to_user", "20002");
        ApiUserQuery screen = Console.open(ApiUserQuery.class, "user", "20002");
        assertTrue(Console.shows(screen, R.id.nameEdit, "小明"));
        assertTrue(Console.shows(screen, R.id.level, "1(新手)"));
        assertTrue(Console.shows(screen, R.id.fans, "1"));
        assertTrue(Console.shows(screen, R.id.follow, "0"));
        // The stored password is not handed out; the field sets a new one.
        assertEquals("", ((EditText) screen.findViewById(R.id.passwordEdit)).getText().toString());
        Console.type(screen, R.id.passwordEdit, "654321");
        screen.savePassword(null);
        // The test waits on the stored password rather than a toast. Clearing toasts afterwards
        // keeps a leftover toast from satisfying the next success check.
        assertTrue(TestServer.idle(() -> "654321".equals(user.get("password"))));
        ShadowToast.reset();

        Console.type(screen, R.id.nameEdit, "小明明");
        screen.saveName(null);
        assertTrue(Console.toast("修改成功"));
        assertEquals("小明明", user.get("name"));
        assertEquals("小明明", Console.result(screen).getStringExtra("nameNew"));
        Console.type(screen, R.id.markEdit, "老客户");
        // Reset before the second save, so the same success text must come from this save.
        ShadowToast.reset();
        screen.saveMark(null);
        assertTrue(Console.toast("修改成功"));
        assertEquals("老客户", user.get("mark"));
        // Saving an empty mark stores an empty string rather than being refused.
        Console.type(screen, R.id.markEdit, "");
        screen.saveMark(null);
        assertTrue(TestServer.idle(() -> "".equals(user.get("mark"))));
        Console.type(screen, R.id.experienceEdit, "600");
        screen.saveExperience(null);
        assertTrue(TestServer.idle(() -> "600".equals(user.get("experience"))));
        // The gender button and the set-password switch are separate saves, so the wait needs both
        // fields at "1".
        screen.girl(null);
        screen.findViewById(R.id.setPasswordOpen).performClick();
        assertTrue(TestServer.idle(() -> "1".equals(user.get("gender")) && "1".equals(user.get("set_password"))));

        screen.banStart(null);
        Console.type(screen, R.id.banDay, "3");
        screen.ban(null);
        // A three-day ban must push ban_end over two days ahead, and the screen shows the banned
        // state.
        assertTrue(Console.shows(screen, R.id.ban, "封禁中"));
        assertTrue(Long.parseLong(user.get("ban_end")) > System.currentTimeMillis() + 2 * 86400000L);
        screen.vipStart(null);
        Console.type(screen, R.id.vipDay, "30");
        screen.vipAdd(null);
        assertTrue(Console.shows(screen, R.id.vip, "剩余30天"));

        // A second screen for the same user must show the saved level, VIP days and the checked
        // girl button.
        ApiUserQuery again = Console.open(ApiUserQuery.class, "user", "20002");
        assertTrue(Console.shows(again, R.id.level, "2(高手)"));
        assertTrue(Console.shows(again, R.id.vip, "剩余30天"));
        assertTrue(((CompoundButton) again.findViewById(R.id.girl)).isChecked());
        again.removeBan(null);
        assertTrue(Console.shows(again, R.id.ban, "未封禁"));
        // Deleting needs confirmation. The result then carries a true delete flag, the screen
        // finishes, and the user's follow row goes too, leaving only the fan's row.
        again.deleteUser(null);
        Console.confirm();
        assertTrue(Console.toast("删除成功"));
        assertTrue(Console.result(again).getBooleanExtra("delete", false));
        assertTrue(again.isFinishing());
        assertEquals(1, Console.table("user").size());
        assertTrue(Console.table("follow").isEmpty());
    }

    @Test
    public void followsFansTransfersHeadAndTitles() throws Exception {
        Console.login();
        Map<String, String> user = Console.endUser("20004", "小李");
        Console.endUser("20005", "小王");
        // The two follow each other. After 20004's follow is deleted, one follow row remains, and
        // it still lists 20005 as a fan of 20004.
        Console.seed("follow", "id", "1", "user", "20004", "to_user", "20005");
        Console.seed("follow", "id", "2", "user", "20005", "to_user", "20004");
        Console.seed("transfer", "id", "1", "user", "20004", "to_user", "20005", "money", "50", "time", "2024-05-01 10:00:00");

        ApiUserFollow follow = Console.open(ApiUserFollow.class, "user", "20004");
        assertTrue(Console.rows(follow, R.id.list, 1));
        View row = Console.row(follow, R.id.list, 0);
        assertEquals("小王", Console.text(row, R.id.name));
        row.findViewById(R.id.delete).performClick();
        assertEquals(1, Console.result(follow).getIntExtra("num", 0));
        assertEquals(1, Console.table("follow").size());
        ApiUserFans fans = Console.open(ApiUserFans.class, "user", "20004");
        assertTrue(Console.rows(fans, R.id.list, 1));
        assertEquals("20005", Console.text(Console.row(fans, R.id.list, 0), R.id.user));

        ApiUserTransfer transfer = Console.open(ApiUserTransfer.class, "user", "20004");
        assertTrue(Console.rows(transfer, R.id.list, 1));
        assertEquals("50", Console.text(Console.row(transfer, R.id.list, 0), R.id.money));
        transfer.deleteRecord(null);
        Console.confirm();
        // The record is deleted only after confirmation, so the test polls until the transfer
        // table is empty.
        assertTrue(TestServer.idle(() -> Console.table("transfer").isEmpty()));

        picture();
        ApiHeadSet head = Console.open(ApiHeadSet.class, "user", "20004", "head", user.get("head"));
        head.select(null);
        pickFirst();
        assertTrue(Console.toast("修改成功"));
        // After the upload, the head URL starts with Server.url, and the rest of it is a key in
        // Store.files.
        assertTrue(Store.files.containsKey(user.get("head").substring(Server.url.length())));
        // Reset asks for confirmation, then sets head back to the default avatar URL and returns
        // the same URL in the screen's result.
        head.reset(null);
        Console.confirm();
        assertTrue(TestServer.idle(() -> user.get("head").equals(Server.url + "file/api/head/user.png")
                && user.get("head").equals(shadowOf(head).getResultIntent().getStringExtra("head"))));

        ApiUserTitle titles = Console.open(ApiUserTitle.class, "user", "20004");
        assertTrue(Console.shown(titles, R.id.emptySpace));
        titles.addTitle(null);
        Console.type(titles, R.id.addTitleEdit, "元老");
        titles.add(null);
        assertTrue(Console.toast("添加成功"));
        assertTrue(Console.rows(titles, R.id.list, 1));
        // The row is clicked before useTitle, and the later calls act on that same title.
        Console.row(titles, R.id.list, 0).findViewById(R.id.space).performClick();
        titles.useTitle(null);
        assertTrue(Console.toast("佩戴成功"));
        assertEquals("元老", user.get("title"));
        assertEquals("元老", Console.result(titles).getStringExtra("title"));
        // The cast selects the setTitle overload that takes a View.
        titles.setTitle((View) null);
        Console.type(titles, R.id.titleEdit, "老会员");
        titles.set(null);
        assertTrue(Console.toast("修改成功"));
        assertEquals("老会员", user.get("title"));
        titles.deleteTitle(null);
        assertTrue(Console.toast("删除成功"));
        // Deleting the worn title empties both the title table and the user's title field.
        assertEquals("", user.get("title"));
        assertTrue(Console.table("title").isEmpty());
    }

    @Test
    public void userSystemConfig() throws Exception {
        Console.login();
        Map<String, String> old = Console.endUser("20006", "默认头像");
        ApiUserConfig screen = Console.open(ApiUserConfig.class);
        // The settings row exists only once the screen's first request has run, so settings waits
        // for it. userShort starts at 5.
        assertTrue(Console.shows(screen, R.id.userShort, "5"));
        Map<String, String> config = Console.settings("user_config");
        screen.findViewById(R.id.registerCodeOpen).performClick();
        assertTrue(TestServer.idle(() -> config.get("code_state").equals("1")));
        assertTrue(((CompoundButton) screen.findViewById(R.id.registerCodeOpen)).isChecked());
        Console.type(screen, R.id.userLong, "12");
        screen.saveUserLong(null);
        assertTrue(Console.toast("保存成功"));
        assertEquals("12", config.get("user_long"));
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Console.type(screen, R.id.registerVip, "3");
        ShadowToast.reset();
        screen.saveRegisterVip(null);
        assertTrue(Console.toast("保存成功"));
        assertEquals("3.hour", config.get("register_vip"));
        // A non-numeric amount is refused with the value-error toast.
        Console.type(screen, R.id.sigMoney, "十");
        screen.saveSigMoney(null);
        assertTrue(Console.toast("请输入正确的数值"));

        picture();
        screen.selectImage(null);
        pickFirst();
        assertTrue(Console.toast("设置成功"));
        assertTrue(config.get("default_head").startsWith(Server.url + "file/api/default_head/"));
        // The existing user seeded with the default avatar also takes the new default head.
        assertEquals(config.get("default_head"), old.get("head"));
        assertTrue(Console.result(screen).hasExtra("head"));

        ApiUserConfig again = Console.open(ApiUserConfig.class);
        assertTrue(Console.shows(again, R.id.registerVip, "3"));
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(((CompoundButton) again.findViewById(R.id.registerCodeOpen)).isChecked());
        ((Spinner) again.findViewById(R.id.spinner)).setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Switching the spinner back and saving again changes only the unit in the stored value.
        again.saveRegisterVip(null);
        assertTrue(TestServer.idle(() -> "3.day".equals(config.get("register_vip"))));
    }

    @Test
    public void deleteAllUsersWithMailCodeAndCountdown() throws Exception {
        String owner = Console.login();
        Console.endUser("20007", "甲");
        Console.endUser("20008", "乙");
        ApiUser users = Console.open(ApiUser.class);
        assertTrue(Console.shows(users, R.id.userNum, "2"));
        users.apiUserDelete(null);
        Intent next = Console.next(users);
        assertEquals(ApiUserDelete.class.getName(), next.getComponent().getClassName());

        ApiUserDelete screen = Console.open(ApiUserDelete.class, next);
        screen.sendMail(null);
        assertTrue(Console.toast("验证码已发送至您的邮箱"));
        // The code is read from the last mail sent to the owner's address, the account name plus
        // "@qq.com".
        String code = Mail.last(owner + "@qq.com").get("code");
        Console.type(screen, R.id.code, code);
        screen.delete(null);
        // A correct code shows the warning. The first sure press deletes nothing and the num view
        // then reads 确定; only the second press clears every user.
        assertTrue(Console.shown(screen, R.id.waring));
        screen.sure(null);
        assertEquals(2, Console.table("user").size());
        assertTrue(Console.shows(screen, R.id.num, "确定"));
        screen.sure(null);
        assertTrue(Console.toast("已清空所有用户"));
        assertTrue(Console.table("user").isEmpty());
        assertTrue(Console.result(screen).getBooleanExtra("delete_every", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedUserChanges() throws Exception {
        String owner = Console.login();
        Console.endUser("20009", "丙");
        String path = "main/backend/user/AdminUser.php";
        // A non-numeric wallet value and a zero-day ban are each refused with their own message.
        assertEquals("请输入正确的数值", Console.post(path, "command", "user_set", "api_user", "20009", "key", "wallet", "value", "很多").get("msg"));
        assertEquals("请输入正确的天数", Console.post(path, "command", "user_set", "api_user", "20009", "key", "ban", "value", "0").get("msg"));
        assertEquals("用户不存在", Console.post(path, "command", "user_query", "api_user", "29999").get("msg"));
        // A code is mailed first, so the wrong code is checked against an issued one. The single
        // user remains afterwards.
        Console.post("main/backend/Api.php", "command", "delete_user_code");
        assertEquals("验证码错误", Console.post(path, "command", "delete_every", "code", "000000x").get("msg"));
        assertEquals(1, Console.table("user").size());
        assertEquals(owner + "@qq.com", Mail.last(owner + "@qq.com").get("to"));
    }
}
