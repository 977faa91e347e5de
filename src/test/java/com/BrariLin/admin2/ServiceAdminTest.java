/*
 * Exercises customer-service administration: the online chat list and chat screen, user search,
 * the service switch and the robot's question-and-answer list and settings. Tests log in through
 * Owner, seed an end user and their question as rows of the back-end, and open each following
 * screen by building the intent that the previous one started. Results are checked in the live
 * "service", "robot" and config tables, polling where the write finishes after the action returns.
 */
package com.BrariLin.admin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.api.ApiService;
import com.BrariLin.api.ApiServiceConfig;
import com.BrariLin.api.ApiServiceOnlineMain;
import com.BrariLin.api.ApiServiceRobotAdd;
import com.BrariLin.api.ApiServiceRobotConfig;
import com.BrariLin.api.ApiServiceRobotQuery;
import com.BrariLin.assist.My;
import com.BrariLin.home.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Store;

/** Customer service of the developer's own app: online replies and the robot's Q&A. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAdminTest {

    @Test
    public void replyCopyDeleteAndClearOnlineChat() throws Exception {
        Owner.login();
        Owner.endUser("30010", "小黄");
        // Seeds an unread question (read "0") from the end user, with its id taken from
        // Store.nextId under this account's service path.
        Map<String, String> asked = Owner.seed("service", "id", Store.nextId(My.user + "/service"), "to_user", "30010", "user", "30010",
                "content", "怎么充值", "time", "2024-05-01 10:00:00", "read", "0");
        ApiService service = Owner.open(ApiService.class);
        Home.instance = service;   // Home lies under the console, the chat screen uses its Glide requests
        // The conversation row shows the sender's name from the seeded user row and the text of
        // their question.
        View conversation = Owner.row(service.apiServiceFragment1.getView(), R.id.list, 0);
        assertEquals("小黄", Owner.text(conversation, R.id.name));
        assertEquals("怎么充值", Owner.text(conversation, R.id.content));

        // Tapping the row starts the chat screen with the end user's number in the "user" extra.
        conversation.findViewById(R.id.space).performClick();
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals("30010", started.getStringExtra("user"));
        ApiServiceOnlineMain chat = Robolectric.buildActivity(ApiServiceOnlineMain.class, started).setup().get();
        View question = Owner.row(chat, R.id.list, 0);
        assertEquals("怎么充值", Owner.text(question, R.id.toContent));
        // Opening the chat marks the question read in the live row.
        assertEquals("1", asked.get("read"));
        ((EditText) chat.findViewById(R.id.edit)).setText("在会员页面充值");
        chat.send(null);
        // The reply is stored after send returns, so the table is polled until it holds two rows;
        // replies from the console are stored with user "service".
        assertTrue(TestServer.idle(() -> Owner.table("service").size() == 2));
        Map<String, String> reply = Owner.table("service").get(1);
        assertEquals("service", reply.get("user"));
        assertEquals("在会员页面充值", reply.get("content"));

        question.findViewById(R.id.toSpace).performClick();
        // Tapping toSpace selects the question, so copy takes its text, not the reply's.
        chat.copy(null);
        assertTrue(Owner.toast("复制成功"));
        assertEquals("怎么充值", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        // Polls until list row 1 shows the same id as the stored reply, so that deleteMessage on
        // that row removes exactly this table row.
        assertTrue(TestServer.idle(() -> reply.get("id").equals(Owner.text(((androidx.recyclerview.widget.RecyclerView) chat.findViewById(R.id.list)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.id)))));
        Owner.row(chat, R.id.list, 1).findViewById(R.id.mySpace).performClick();
        // mySpace selects the console's own message; deleting it leaves one row on screen and one
        // in the table.
        chat.deleteMessage(null);
        assertTrue(Owner.filled(chat.findViewById(R.id.list), 1));
        assertEquals(1, Owner.table("service").size());
        chat.delete(null);
        // Clearing the chat goes through the confirmation dialog and empties the service table.
        Owner.confirm();
        assertTrue(Owner.toast("已清空聊天记录"));
        assertTrue(Owner.table("service").isEmpty());
        ((EditText) chat.findViewById(R.id.edit)).setText("请稍等");
        // Two sends in a row, without waiting between them.
        chat.send(null);
        ((EditText) chat.findViewById(R.id.edit)).setText("马上处理");
        chat.send(null);
        assertTrue(TestServer.idle(() -> Owner.table("service").size() == 2));
        for (Map<String, String> sent : Owner.table("service")) {
            // Each stored message is matched to its list position by its text, "请稍等" at 0, and the
            // row there must show that message's id, so both order and ids survive back-to-back
            // sends.
            int at = sent.get("content").equals("请稍等") ? 0 : 1;
            assertTrue(TestServer.idle(() -> sent.get("id").equals(Owner.text(((androidx.recyclerview.widget.RecyclerView) chat.findViewById(R.id.list)).findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.id)))));
        }

        EditText search = service.apiServiceFragment1.getView().findViewById(R.id.searchEdit);
        // 39999 has no user row, so the search ends in a toast rather than opening a chat.
        search.setText("39999");
        service.apiServiceFragment1.search(null);
        assertTrue(Owner.toast("用户不存在"));
        search.setText("30010");
        service.apiServiceFragment1.search(null);
        assertTrue(TestServer.idle(() -> {
            // peek leaves the intent in place; the search for 30010 must start a screen whose
            // "name" extra is the seeded user's name.
            Intent next = shadowOf(service).peekNextStartedActivity();
            return next != null && "小黄".equals(next.getStringExtra("name"));
        }));
        service.robotConfig(null);
        // Built from the intent that robotConfig started; the open switch starts checked, and one
        // tap stores "0".
        ApiServiceConfig config = Robolectric.buildActivity(ApiServiceConfig.class, shadowOf(service).getNextStartedActivity()).setup().get();
        assertTrue(Owner.checked(config.findViewById(R.id.open)));
        config.open(null);
        assertTrue(Owner.unchecked(config.findViewById(R.id.open)));
        assertEquals("0", Owner.table("service_config").get(0).get("open"));
    }

    @Test
    public void robotQuestionAddEditDeleteAndSettings() throws Exception {
        Owner.login();
        ApiService service = Owner.open(ApiService.class);
        ((ViewPager2) service.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        assertTrue(TestServer.idle(() -> service.apiServiceFragment2 != null && service.apiServiceFragment2.getView() != null));
        service.addAsk(null);
        Intent addIntent = shadowOf(service).getNextStartedActivity();
        ApiServiceRobotAdd add = Robolectric.buildActivity(ApiServiceRobotAdd.class, addIntent).setup().get();
        ((EditText) add.findViewById(R.id.nameEdit)).setText("充值");
        ((EditText) add.findViewById(R.id.askEdit)).setText("怎么充值");
        ((EditText) add.findViewById(R.id.answerEdit)).setText("在会员页面充值");
        // open turns matching on, which add stores as "1".
        add.open(null);
        add.add(null);
        assertTrue(Owner.toast("添加成功"));
        assertEquals("1", Owner.table("robot").get(0).get("matching"));
        // Hands the add screen's result back to the service screen so that its robot list shows
        // the new question.
        shadowOf(service).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        View row = Owner.row(service.apiServiceFragment2.getView(), R.id.list, 0);
        assertEquals("怎么充值", Owner.text(row, R.id.ask));

        row.findViewById(R.id.space).performClick();
        ApiServiceRobotQuery query = Robolectric.buildActivity(ApiServiceRobotQuery.class, shadowOf(service).getNextStartedActivity()).setup().get();
        assertTrue(Owner.shows(query, R.id.answerEdit, "在会员页面充值"));
        ((EditText) query.findViewById(R.id.answerEdit)).setText("");
        // An empty answer is saved first; only the later non-empty text must end up stored.
        query.saveAnswer(null);
        ((EditText) query.findViewById(R.id.answerEdit)).setText("打开我的-会员");
        query.saveAnswer(null);
        assertTrue(Owner.toast("修改成功"));
        assertEquals("打开我的-会员", Owner.table("robot").get(0).get("answer"));
        query.delete(null);
        // Deleting the question needs the dialog to be confirmed before the robot table empties.
        Owner.confirm();
        assertTrue(Owner.toast("删除成功"));
        assertTrue(Owner.table("robot").isEmpty());

        service.robotConfig(null);
        ApiServiceRobotConfig config = Robolectric.buildActivity(ApiServiceRobotConfig.class, shadowOf(service).getNextStartedActivity()).setup().get();
        // The loading overlay must be gone before the switch is toggled, so the tap acts on loaded
        // settings.
        assertTrue(Owner.gone(config, R.id.loadSpace));
        config.answerOpen(null);
        ((EditText) config.findViewById(R.id.answerEdit)).setText("请稍等，客服马上回复");
        config.saveAnswer(null);
        assertTrue(Owner.toast("修改成功"));
        Map<String, String> stored = Owner.table("robot_config").get(0);
        // The open flag is polled, and the answer is read from the same live row.
        assertTrue(TestServer.idle(() -> "1".equals(stored.get("api_robot_answer_open"))));
        assertEquals("请稍等，客服马上回复", stored.get("api_robot_answer"));
    }
}
