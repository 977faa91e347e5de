/*
 * Tests the forum administration screens against the in-process store. Boards are created with an
 * icon upload, searched and opened, and a board's post list is searched before the board is
 * deleted. A post's comments, replies, praises, pin and deletion are exercised, as are the paid
 * and VIP settings reached by long press, and the forum settings, banned words and review queue.
 * Two helpers seed a board and a post with the next id from per-owner counters and return the
 * stored map itself, so tests change fields with put and read server-side updates through it.
 * Screens started by clicks are built from the captured intent, and their result intents are fed
 * back to check that the calling list refreshes.
 */
package com.BrariLin.admin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.BrariLin.R;
import com.BrariLin.api.ApiForum;
import com.BrariLin.api.ApiForumCheck;
import com.BrariLin.api.ApiForumCheckQuery;
import com.BrariLin.api.ApiForumQuery;
import com.BrariLin.api.ApiForumSet;
import com.BrariLin.api.ApiPlate;
import com.BrariLin.api.ApiPlateConfig;
import com.BrariLin.api.ApiPolicy;
import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import server.Server;
import server.Store;

/** Forum boards, their posts, moderation, paid/VIP posts, forum settings and review. */
@RunWith(RobolectricTestRunner.class)
public class ForumAdminTest {

    /**
     * Each board gets the next id from the owner's board counter, with 30001 as moderator, type 1,
     * and the bare server address as icon.
     */
    static Map<String, String> plate(String name) {
        return Owner.seed("plate", "id", Store.nextId(My.user + "/plate"), "name", name, "content", "简介",
                "user", "30001", "type", "1", "icon", Server.url);
    }

    /** A post an end user made in a board ("check" "1": waiting for review). */
    static Map<String, String> post(String plateId, String title, String check) {
        // The returned map is the seeded row itself, so a caller's put changes the stored post,
        // and server updates can be read from it later; all three image fields hold just the
        // server address.
        return Owner.seed("forum", "id", Store.nextId(My.user + "/forum"), "plate_id", plateId, "user", "30002",
                "head", Server.url + "file/api/head/user.png", "name", "小明", "title", title, "content", title + "的内容",
                "image_1", Server.url, "image_2", Server.url, "image_3", Server.url, "watch", "3",
                "time", "2024-05-01 10:00:00", "top", "0", "is_vip", "0", "money", "0", "check", check);
    }

    @Test
    public void addSearchAndOpenBoard() throws Exception {
        Owner.login();
        Owner.endUser("30001", "版主");
        // A placeholder image is copied into external storage and read and write permissions are
        // granted, so the image chooser has a file to pick and may read it.
        Files.copy(Paths.get("stubs/server/files/placeholder.png"), new File(Environment.getExternalStorageDirectory(), "icon.png").toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ApiPlate screen = Owner.open(ApiPlate.class);
        assertTrue(Owner.shown(screen, R.id.emptySpace));

        screen.dialogStart(null);
        ((EditText) screen.findViewById(R.id.nameEdit)).setText("技术交流");
        ((EditText) screen.findViewById(R.id.contentEdit)).setText("讨论技术");
        ((EditText) screen.findViewById(R.id.userEdit)).setText("30001");
        ((EditText) screen.findViewById(R.id.typeEdit)).setText("1");
        screen.selectImage(null);
        // Item 0 of the chooser dialog is picked.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        screen.addPlate(null);
        assertTrue(Owner.toast("添加成功"));
        Map<String, String> plate = Owner.table("plate").get(0);
        assertEquals("30001", plate.get("user"));
        // Stripping the server prefix from the stored icon URL must give the key of an uploaded
        // file.
        assertTrue(Store.files.containsKey(plate.get("icon").substring(Server.url.length())));
        assertEquals("技术交流", Owner.text(Owner.row(screen, R.id.list, 0), R.id.name));

        ((EditText) screen.findViewById(R.id.searchEdit)).setText("技术");
        screen.search(null);
        View found = Owner.row(screen, R.id.searchList, 0);
        found.findViewById(R.id.space).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The search hit opens the board's post list, passing its id and name as extras.
        assertEquals(ApiForum.class.getName(), next.getComponent().getClassName());
        assertEquals(plate.get("id"), next.getStringExtra("id"));
        assertEquals("技术交流", next.getStringExtra("name"));
    }

    /**
     * A moderator id with no matching end user is refused, and no board is stored.
     */
    @Test
    public void boardRefusesUnknownModerator() throws Exception {
        Owner.login();
        ApiPlate screen = Owner.open(ApiPlate.class);
        screen.dialogStart(null);
        ((EditText) screen.findViewById(R.id.nameEdit)).setText("灌水");
        ((EditText) screen.findViewById(R.id.userEdit)).setText("39999");
        screen.addPlate(null);
        assertTrue(Owner.toast("用户不存在"));
        assertTrue(Owner.table("plate").isEmpty());
    }

    @Test
    public void boardPostsSearchAndDeleteBoard() throws Exception {
        Owner.login();
        Map<String, String> plate = plate("技术交流");
        // Three posts are seeded: one plain, one pinned by setting top after seeding, and one
        // still pending review.
        post(plate.get("id"), "Java入门", "0");
        post(plate.get("id"), "置顶公告", "0").put("top", "1");
        post(plate.get("id"), "待审核", "1");
        ApiForum screen = Owner.open(ApiForum.class, "id", plate.get("id"), "name", "技术交流");
        // The pending post is not listed, so two rows remain, with the pinned one first.
        Owner.row(screen, R.id.list, 0);
        assertEquals(2, Owner.rows(screen, R.id.list));
        assertEquals("置顶公告", Owner.text(Owner.row(screen, R.id.list, 0), R.id.title));

        ((EditText) screen.findViewById(R.id.searchEdit)).setText("Java");
        screen.search(null);
        View found = Owner.row(screen, R.id.searchList, 0);
        assertEquals(1, Owner.rows(screen, R.id.searchList));
        found.findViewById(R.id.space).performClick();
        assertEquals(ApiForumQuery.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Deleting the board finishes the screen with a delete flag in its result and removes the
        // board's posts as well.
        screen.delete(null);
        Owner.confirm();
        assertTrue(Owner.toast("删除成功"));
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("delete", false));
        assertTrue(Owner.table("plate").isEmpty());
        assertTrue(Owner.table("forum").isEmpty());
    }

    @Test
    public void moderatePostCommentsRepliesPraisesPinAndDelete() throws Exception {
        Owner.login();
        String id = post("1", "求助", "0").get("id");
        String head = Server.url + "file/api/head/user.png";
        Owner.seed("comment", "id", "c1", "forum_id", id, "user", "30003", "head", head, "name", "甲", "content", "顶", "time", "2024-05-01 11:00:00");
        Owner.seed("comment", "id", "c2", "forum_id", id, "user", "30004", "head", head, "name", "乙", "content", "同问", "time", "2024-05-01 12:00:00");
        Owner.seed("answer", "id", "a1", "comment_id", "c2", "user", "30003", "head", head, "name", "甲", "content", "我也是", "time", "2024-05-01 13:00:00");
        Owner.seed("praise", "id", "p1", "forum_id", id, "user", "30003", "head", head, "name", "甲");
        Owner.seed("praise", "id", "p2", "forum_id", id, "user", "30004", "head", head, "name", "乙");
        ApiForumQuery screen = Owner.open(ApiForumQuery.class, "id", id);
        // The comment count 3 is the two comments plus the one reply.
        assertTrue(Owner.shows(screen, R.id.comment, "3"));
        assertEquals("2", Owner.text(screen, R.id.praise));

        View comment = Owner.row(screen, R.id.list, 0);
        // Comment c2 has the later time and is row 0; its single reply shows as the expand label.
        assertEquals("同问", Owner.text(comment, R.id.content));
        assertEquals("—展开1条回复", Owner.text(comment, R.id.answer));
        comment.findViewById(R.id.answer).performClick();
        // The reply list is nested inside the comment row and is looked up again after the click.
        View answer = Owner.row(screen, R.id.list, 0).findViewById(R.id.list);
        assertTrue(Owner.filled((androidx.recyclerview.widget.RecyclerView) answer, 1));

        // Selecting the comment switches the delete label to comment deletion. Deleting c2 also
        // removes its reply, so the count drops to 1 and the answer table empties.
        comment.findViewById(R.id.space).performClick();
        assertEquals("删除评论", Owner.text(screen, R.id.delete));
        screen.delete(null);
        assertTrue(Owner.toast("删除成功"));
        assertEquals("1", Owner.text(screen, R.id.comment));
        assertEquals(1, Owner.table("comment").size());
        assertTrue(Owner.table("answer").isEmpty());

        screen.praise(null);
        View praise = Owner.row(screen, R.id.praiseList, 0);
        // Deleting the first praise from the praise list lowers the shown count to 1.
        praise.findViewById(R.id.delete).performClick();
        assertTrue(Owner.shows(screen, R.id.praise, "1"));
        assertEquals(1, Owner.table("praise").size());
        screen.endPraise(null);

        View pin = screen.findViewById(R.id.topText);  // shown on a post that is not pinned yet, the mark is not
        assertTrue(pin.isShown());
        assertEquals(View.GONE, screen.findViewById(R.id.top).getVisibility());
        pin.performClick();
        // Pinning needs a confirmation. Afterwards the label switches to unpin, the mark shows,
        // top is stored as '1' and the result carries setTop.
        Owner.confirm();
        assertTrue(Owner.toast("置顶成功"));
        assertEquals("取消置顶", Owner.text(screen, R.id.topText));
        assertTrue(screen.findViewById(R.id.top).isShown());
        assertEquals("1", Owner.table("forum").get(0).get("top"));
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("setTop", false));

        // Deleting the post also removes its comments and praises and sets the delete flag in the
        // result.
        screen.deleteForum(null);
        Owner.confirm();
        assertTrue(Owner.toast("删除成功"));
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("delete", false));
        assertTrue(Owner.table("forum").isEmpty());
        assertTrue(Owner.table("comment").isEmpty());
        assertTrue(Owner.table("praise").isEmpty());
    }

    /**
     * Opening the praise card a second time must show the same single praise with its loading view
     * hidden.
     */
    @Test
    public void praisesShowAgainWhenTheCardIsReopened() throws Exception {
        Owner.login();
        String id = post("1", "求助", "0").get("id");
        Owner.seed("praise", "id", "p1", "forum_id", id, "user", "30003", "head", Server.url + "file/api/head/user.png", "name", "甲");
        ApiForumQuery screen = Owner.open(ApiForumQuery.class, "id", id);
        assertTrue(Owner.shows(screen, R.id.praise, "1"));
        screen.praise(null);
        assertTrue(Owner.filled(screen.findViewById(R.id.praiseList), 1));
        screen.endPraise(null);
        screen.praise(null);
        assertTrue(Owner.gone(screen, R.id.load2));
        assertTrue(Owner.shown(screen, R.id.praiseList));
        assertEquals(1, Owner.rows(screen, R.id.praiseList));
    }

    @Test
    public void paidAndVipPostFromLongPressInBoard() throws Exception {
        Owner.login();
        Map<String, String> post = post("1", "资源分享", "0");
        ApiForum board = Owner.open(ApiForum.class, "id", "1", "name", "资源");
        // A long press on a board row opens the paid/VIP settings, passing the post's id and
        // current price.
        Owner.row(board, R.id.list, 0).findViewById(R.id.space).performLongClick();
        Intent started = shadowOf(board).getNextStartedActivity();
        assertEquals(ApiForumSet.class.getName(), started.getComponent().getClassName());
        assertEquals(post.get("id"), started.getStringExtra("id"));
        assertEquals("0", started.getStringExtra("money"));

        ApiForumSet set = Robolectric.buildActivity(ApiForumSet.class, started).setup().get();
        ((EditText) set.findViewById(R.id.moneyEdit)).setText("5");
        set.saveMoney(null);
        assertTrue(Owner.toast("价格设置成功"));
        set.vipOpen(null);
        assertTrue(Owner.checked(set.findViewById(R.id.vipOpen)));
        // The post map is the stored row, so these checks see the server's changes directly.
        assertEquals("5", post.get("money"));
        assertEquals("1", post.get("is_vip"));

        ((EditText) set.findViewById(R.id.moneyEdit)).setText("五元");
        // A price that is not an integer is refused, and the stored price stays 5.
        set.saveMoney(null);
        assertTrue(Owner.toast("价格必须为整数"));
        assertEquals("5", post.get("money"));

        // Feeding back the settings result makes the board row show the price and the VIP mark.
        shadowOf(board).receiveResult(started, Activity.RESULT_OK, shadowOf(set).getResultIntent());
        View row = Owner.row(board, R.id.list, 0);
        assertEquals("(付费帖子) 价格：5", Owner.text(row, R.id.moneyText));
        assertEquals(View.VISIBLE, row.findViewById(R.id.vipText).getVisibility());
    }

    @Test
    public void forumSettingsBannedWordsAndReview() throws Exception {
        Owner.login();
        ApiPlateConfig config = Owner.open(ApiPlateConfig.class);
        assertTrue(Owner.gone(config, R.id.loadSpace));
        // Turning review on stores forum_check '1'; the harmony call stores the policy text that
        // is then shown on screen.
        config.checkOpen(null);
        assertTrue(Owner.checked(config.findViewById(R.id.checkOpen)));
        config.harmony(null);
        assertTrue(Owner.toast("修改成功"));
        assertEquals("和谐", Owner.text(config, R.id.policy));
        Map<String, String> stored = Owner.table("forum_config").get(0);
        assertEquals("1", stored.get("forum_check"));
        assertEquals("和谐", stored.get("forum_check_policy"));

        config.policyQuery(null);
        assertEquals(ApiPolicy.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        // The banned-word screen is opened directly, after checking that the click targeted it.
        ApiPolicy policy = Owner.open(ApiPolicy.class);
        policy.addPolicy(null);
        ((EditText) policy.findViewById(R.id.policyEdit)).setText("广告");
        policy.add(null);
        assertTrue(Owner.toast("添加成功"));
        ((EditText) policy.findViewById(R.id.policyEdit)).setText("广告");
        // Adding the same word a second time is refused.
        policy.add(null);
        assertTrue(Owner.toast("该违禁词已存在"));
        // Selecting row 0 targets that word for the edit and the delete below.
        Owner.row(policy, R.id.list, 0).findViewById(R.id.space).performClick();
        policy.setPolicy(null);
        ((EditText) policy.findViewById(R.id.setPolicyEdit)).setText("赌博");
        policy.set(null);
        assertTrue(Owner.toast("修改成功"));
        assertEquals("赌博", Owner.table("policy").get(0).get("content"));
        Owner.row(policy, R.id.list, 0).findViewById(R.id.space).performClick();
        policy.delete(null);
        assertTrue(Owner.toast("删除成功"));
        assertTrue(Owner.table("policy").isEmpty());

        config.forumCheck(null);
        assertEquals(ApiForumCheck.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        post("1", "新帖一", "1");
        // Both posts wait for review, and the second is expected at row 0.
        Map<String, String> second = post("1", "新帖二", "1");
        ApiForumCheck check = Owner.open(ApiForumCheck.class);
        Owner.row(check, R.id.list, 0).findViewById(R.id.space).performClick();
        Intent query = shadowOf(check).getNextStartedActivity();
        assertEquals(second.get("id"), query.getStringExtra("id"));
        ApiForumCheckQuery review = Robolectric.buildActivity(ApiForumCheckQuery.class, query).setup().get();
        // Approving sets check to '0'; after the result comes back, the queue lists only the other
        // post.
        review.check(null);
        assertTrue(Owner.toast("审核通过"));
        assertEquals("0", second.get("check"));
        shadowOf(check).receiveResult(query, Activity.RESULT_OK, shadowOf(review).getResultIntent());
        assertEquals(1, Owner.rows(check, R.id.list));

        // Clearing the queue removes the post still pending and keeps the approved one, so one
        // forum row remains and it is not pending.
        check.delete(null);
        Owner.confirm();
        assertTrue(Owner.toast("已清空审核"));
        assertEquals(1, Owner.table("forum").size());
        assertFalse(Owner.table("forum").get(0).get("check").equals("1"));
    }
}
