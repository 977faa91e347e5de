/*
 * Drives the friend and group management screens under Robolectric against seeded back-end tables,
 * and checks both what the lists show and what the tables hold after each action. Each test logs
 * in and seeds end users and rows. It then reaches a screen and steps into child screens with
 * Backend.next from the screen that opened them, so later steps in a test depend on the selections
 * and edits made earlier. The group test keeps one stored member map, c, and rereads it after the
 * members, admins and gags screens each change it.
 */
package com.BrariLin.admin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.ApiFriends;
import com.BrariLin.api.ApiGroup;
import com.BrariLin.api.ApiGroupAdmin;
import com.BrariLin.api.ApiGroupChat;
import com.BrariLin.api.ApiGroupGag;
import com.BrariLin.api.ApiGroupMember;
import com.BrariLin.api.ApiGroupQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Friend relations and groups (messages, settings, members, admins, gags) of the developer's app. */
@RunWith(RobolectricTestRunner.class)
public class FriendsGroupTest {

    /**
     * Searching 40001 matches friend rows with that user on either side: row 1 (40001 to 40002,
     * state 1) and row 2 (40003 to 40001, state 0), but not row 3. Each list row shows the other
     * party's name, with state 1 as 已通过 and 0 as 未通过.
     */
    @Test
    public void friendsOfAnEndUserAndDelete() throws Exception {
        Backend.login();
        Backend.endUser("40001", "甲");
        Backend.endUser("40002", "乙");
        Backend.endUser("40003", "丙");
        Backend.seed("friends", "id", "1", "user", "40001", "to_user", "40002", "state", "1", "time", "2024-05-01 10:00:00");
        Backend.seed("friends", "id", "2", "user", "40003", "to_user", "40001", "state", "0", "time", "2024-05-02 10:00:00");
        Backend.seed("friends", "id", "3", "user", "40002", "to_user", "40003", "state", "1", "time", "2024-05-03 10:00:00");

        ApiFriends screen = Backend.reach(api -> api.apiFriends(null));
        Backend.type(screen, R.id.searchEdit, "40001");
        screen.search(null);
        assertTrue(Backend.rows(screen, R.id.list, 2));
        View first = Backend.row(screen, R.id.list, 0);
        assertEquals("乙", Backend.text(first, R.id.name));
        assertEquals("已通过", Backend.text(first, R.id.state));
        assertEquals("未通过", Backend.text(Backend.row(screen, R.id.list, 1), R.id.state));

        // Delete takes effect only after the confirm dialog. The list drops from 2 rows to 1 and 丙
        // moves up to row 0, while the table drops from 3 to 2 because row 3, which the search did
        // not match, stays.
        first.findViewById(R.id.delete).performClick();
        Backend.confirm();
        assertTrue(Backend.toast("删除成功"));
        assertTrue(Backend.rows(screen, R.id.list, 1));
        assertEquals(2, Backend.table("friends").size());
        assertTrue(Backend.rowShows(screen, R.id.list, 0, R.id.name, "丙"));
    }

    @Test
    public void groupMessagesSettingsMembersAdminsAndGags() throws Exception {
        Backend.login();
        Backend.endUser("50001", "群主A");
        Backend.endUser("50002", "成员B");
        Backend.endUser("50003", "成员C");
        // The owner's chat message is later labelled 群主 even though the owner's member row has
        // admin 0.
        Backend.seed("group", "id", "1", "user", "50001", "name", "开发群", "content", "交流", "gag", "0");
        Backend.seed("group_member", "group", "1", "user", "50001", "admin", "0", "gag", "0");
        Backend.seed("group_member", "group", "1", "user", "50002", "admin", "0", "gag", "0");
        Backend.seed("group_chat", "id", "1", "group", "1", "user", "50002", "content", "大家好", "time", "2024-05-01 10:00:00");
        Backend.seed("group_chat", "id", "2", "group", "1", "user", "50001", "content", "欢迎", "time", "2024-05-01 10:01:00");

        ApiGroup groups = Backend.reach(api -> api.apiGroup(null));
        assertTrue(Backend.rows(groups, R.id.list, 1));
        // Tapping a row's space view opens the group chat. Tapping a chat row's space view then
        // picks the message that chat.delete removes, so deleting row 0 (id 1) leaves only id 2 in
        // the table.
        Backend.row(groups, R.id.list, 0).findViewById(R.id.space).performClick();
        ApiGroupChat chat = Backend.next(groups);
        assertTrue(Backend.rows(chat, R.id.list, 2));
        assertEquals("欢迎", Backend.text(Backend.row(chat, R.id.list, 1), R.id.content));
        assertEquals("群主", Backend.text(Backend.row(chat, R.id.list, 1), R.id.title));
        Backend.row(chat, R.id.list, 0).findViewById(R.id.space).performClick();
        chat.delete(null);
        assertTrue(Backend.rows(chat, R.id.list, 1));
        assertEquals("2", Backend.table("group_chat").get(0).get("id"));

        chat.groupQuery(null);
        ApiGroupQuery query = Backend.next(chat);
        assertTrue(Backend.shows(query, R.id.nameEdit, "开发群"));
        Backend.type(query, R.id.nameEdit, "新群名");
        query.saveName(null);
        assertTrue(Backend.toast("修改成功"));
        // gagOpen turns the group-wide gag on. The switch check is handed to TestServer.idle as a
        // condition, and afterwards the group row holds both the new name and gag 1.
        query.gagOpen(null);
        Switch gag = query.findViewById(R.id.gagOpen);
        assertTrue(TestServer.idle(gag::isChecked));
        Map<String, String> group = Backend.table("group").get(0);
        assertEquals("新群名", group.get("name"));
        assertEquals("1", group.get("gag"));

        query.member(null);
        ApiGroupMember members = Backend.next(query);
        assertTrue(Backend.rows(members, R.id.list, 2));
        // memberNum is read from the decor view and matches the two seeded members, with the owner
        // in row 0 titled 群主.
        assertEquals("2", Backend.text(members.getWindow().getDecorView(), R.id.memberNum));
        assertEquals("群主", Backend.text(Backend.row(members, R.id.list, 0), R.id.title));
        // Adding 50003 raises the count to 3 and appends that member at index 2. Selecting that
        // row makes setAdmin and gagUser act on it, so table row 2 gets admin 1 and gag 1.
        members.addMember(null);
        Backend.type(members, R.id.userEdit, "50003");
        members.add(null);
        assertTrue(Backend.toast("添加成功"));
        assertTrue(Backend.shows(members, R.id.memberNum, "3"));
        Backend.row(members, R.id.list, 2).findViewById(R.id.space).performClick();
        members.setAdmin(null);
        assertTrue(Backend.toast("设置成功"));
        members.gagUser(null);
        assertTrue(Backend.toast("禁言成功"));
        Map<String, String> c = Backend.table("group_member").get(2);
        assertEquals("1", c.get("admin"));
        assertEquals("1", c.get("gag"));

        // The admins list holds only 50003, and its delete button resets admin to 0. The test
        // rereads the earlier map c rather than the table, so this passes only if the screen
        // updates that same stored map.
        query.admin(null);
        ApiGroupAdmin admins = Backend.next(query);
        assertTrue(Backend.rows(admins, R.id.list, 1));
        Backend.row(admins, R.id.list, 0).findViewById(R.id.delete).performClick();
        assertTrue(Backend.rows(admins, R.id.list, 0));
        assertEquals("0", c.get("admin"));

        // The gag list likewise holds only 50003; selecting it and calling delete sets its gag
        // back to 0 in c.
        query.gag(null);
        ApiGroupGag gags = Backend.next(query);
        assertTrue(Backend.rows(gags, R.id.list, 1));
        Backend.row(gags, R.id.list, 0).findViewById(R.id.space).performClick();
        gags.delete(null);
        assertTrue(Backend.toast("已解除禁言"));
        assertEquals("0", c.get("gag"));

        // Removing row 0, the owner, is refused. Removing row 2 (50003) succeeds and the count
        // returns to 2.
        Backend.row(members, R.id.list, 0).findViewById(R.id.space).performClick();
        members.delete(null);
        assertTrue(Backend.toast("不能移除群主"));
        Backend.row(members, R.id.list, 2).findViewById(R.id.space).performClick();
        members.delete(null);
        assertTrue(Backend.toast("移除成功"));
        assertTrue(Backend.shows(members, R.id.memberNum, "2"));

        // operateStart comes before deleteGroup. After the confirm, the group, its members and its
        // chat rows are all gone.
        chat.operateStart(null);
        chat.deleteGroup(null);
        Backend.confirm();
        assertTrue(Backend.toast("删除成功"));
        assertTrue(Backend.table("group").isEmpty());
        assertTrue(Backend.table("group_member").isEmpty());
        assertTrue(Backend.table("group_chat").isEmpty());
    }

    /**
     * Backend.open starts the member screen directly with extra id 1. Three inputs are rejected in
     * turn: an unknown user 59999, the owner added a second time, and the owner made admin. The
     * member table ends with its single seeded row.
     */
    @Test
    public void membersMustBeEndUsersAndJoinOnce() throws Exception {
        Backend.login();
        Backend.endUser("50001", "群主A");
        Backend.seed("group", "id", "1", "user", "50001", "name", "开发群", "content", "", "gag", "0");
        Backend.seed("group_member", "group", "1", "user", "50001", "admin", "0", "gag", "0");
        ApiGroupMember members = Backend.open(ApiGroupMember.class, "id", "1");
        assertTrue(Backend.rows(members, R.id.list, 1));
        members.addMember(null);
        Backend.type(members, R.id.userEdit, "59999");
        members.add(null);
        assertTrue(Backend.toast("用户不存在"));
        Backend.type(members, R.id.userEdit, "50001");
        members.add(null);
        assertTrue(Backend.toast("该用户已是群成员"));
        Backend.row(members, R.id.list, 0).findViewById(R.id.space).performClick();
        members.setAdmin(null);
        assertTrue(Backend.toast("群主无需设为管理员"));
        assertEquals(1, Backend.table("group_member").size());
    }
}
