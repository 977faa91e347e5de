/*
 * Tests the remote-document and feedback screens of the owner's app against the in-process store.
 * Documents are added, opened through the list's click intent, renamed and deleted; the query
 * screen's result is fed back to the list so the deleted row disappears. The document switches are
 * then flipped and their stored values checked. Further cases cover an unknown id, deleting a
 * search hit while the list holds only its first page, and saving a document removed from the
 * store meanwhile. Feedback is listed newest first, opened, deleted, cleared, and its mail switch
 * turned on.
 */
package com.BrariLin.admin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.BrariLin.R;
import com.BrariLin.api.ApiDocument;
import com.BrariLin.api.ApiDocumentConfig;
import com.BrariLin.api.ApiDocumentQuery;
import com.BrariLin.api.ApiFeedback;
import com.BrariLin.api.ApiFeedbackConfig;
import com.BrariLin.api.ApiFeedbackQuery;
import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Server;

/** Remote documents and feedback of the developer's own app. */
@RunWith(RobolectricTestRunner.class)
public class DocumentFeedbackTest {

    @Test
    public void documentsAddOpenRenameDeleteAndSwitches() throws Exception {
        String owner = Owner.login();
        ApiDocument screen = Owner.open(ApiDocument.class);
        assertTrue(Owner.shown(screen, R.id.emptySpace));
        screen.addDocument(null);
        ((EditText) screen.findViewById(R.id.nameEdit)).setText("使用说明");
        ((EditText) screen.findViewById(R.id.contentEdit)).setText("第一步&第二步");
        // The '&' in the content is checked below to reach the stored row and the query screen
        // unchanged.
        screen.add(null);
        assertTrue(Owner.toast("添加成功"));
        View row = Owner.row(screen, R.id.list, 0);
        assertEquals("使用说明", Owner.text(row, R.id.name));
        String id = Owner.table("document").get(0).get("id");
        assertEquals("第一步&第二步", Owner.table("document").get(0).get("content"));

        row.findViewById(R.id.space).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        ApiDocumentQuery query = Robolectric.buildActivity(ApiDocumentQuery.class, started).setup().get();
        assertTrue(Owner.shows(query, R.id.contentEdit, "第一步&第二步"));
        // The expected share link is the base address plus a fixed path and a query built from the
        // owner id, the letter 'm' and the document id.
        StringBuilder link = new StringBuilder(My.useUrl + "main/backend/document/Passage.php?");
        // Each digit is swapped for the character at that digit's index in a ten-letter table, and
        // 'm' stays as the separator. Owner 12 with id 3 thus gives four characters, with m third.
        // Owner and id must be all digits, or charAt reads past the table.
        for (char c : (owner + "m" + id).toCharArray()) link.append(c == 'm' ? 'm' : "owfgbjzxpa".charAt(c - '0'));
        assertEquals(link.toString(), Owner.text(query, R.id.link));
        ((EditText) query.findViewById(R.id.nameEdit)).setText("新手指南");
        query.saveName(null);
        assertTrue(Owner.toast("保存成功"));
        assertEquals("新手指南", Owner.table("document").get(0).get("name"));
        query.delete(null);
        Owner.confirm();
        assertTrue(Owner.toast("删除成功"));
        assertTrue(Owner.table("document").isEmpty());
        // Hands the query screen's result to the list screen as the activity result would, so the
        // list drops the deleted document.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, shadowOf(query).getResultIntent());
        assertEquals(0, Owner.rows(screen, R.id.list));

        screen.documentConfig(null);
        ApiDocumentConfig config = Owner.open(ApiDocumentConfig.class);
        // The document switch starts on. Turning it off stores document_api '0', while turning the
        // upload switch on stores document_issue '1'.
        assertTrue(Owner.checked(config.findViewById(R.id.documentOpen)));
        config.uploadOpen(null);
        assertTrue(Owner.checked(config.findViewById(R.id.uploadOpen)));
        config.documentOpen(null);
        assertTrue(Owner.unchecked(config.findViewById(R.id.documentOpen)));
        assertEquals("0", Owner.table("document_config").get(0).get("document_api"));
        assertEquals("1", Owner.table("document_config").get(0).get("document_issue"));
    }

    @Test
    public void unknownDocumentIsRefused() throws Exception {
        Owner.login();
        // Id 99 was never seeded, so opening it must show the not-found toast.
        Owner.open(ApiDocumentQuery.class, "id", "99");
        assertTrue(Owner.toast("文档不存在"));
    }

    @Test
    public void deleteASearchHitNotYetPagedIntoTheList() throws Exception {
        Owner.login();
        Owner.seed("document", "id", "1", "name", "旧的说明", "content", "旧", "time", "2024-05-01 10:00:00");
        // Ids 2 to 16 add fifteen more documents, sixteen in all, while the list below holds
        // fifteen rows, so one document is left off the first page.
        for (int i = 2; i <= 16; i++) Owner.seed("document", "id", String.valueOf(i), "name", "文档" + i, "content", "内容", "time", "2024-05-01 10:00:00");
        ApiDocument screen = Owner.open(ApiDocument.class);
        // Row 0 is fetched and dropped before the count is taken.
        Owner.row(screen, R.id.list, 0);
        assertEquals(15, Owner.rows(screen, R.id.list));
        ((EditText) screen.findViewById(R.id.searchEdit)).setText("旧的");
        screen.search(null);
        Owner.row(screen, R.id.searchList, 0).findViewById(R.id.space).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        ApiDocumentQuery query = Robolectric.buildActivity(ApiDocumentQuery.class, started).setup().get();
        query.delete(null);
        Owner.confirm();
        assertTrue(Owner.toast("删除成功"));
        // Once the result comes back, the search list loses the hit while the main list keeps all
        // fifteen rows.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, shadowOf(query).getResultIntent());
        assertEquals(0, Owner.rows(screen, R.id.searchList));
        assertEquals(15, Owner.rows(screen, R.id.list));
    }

    @Test
    public void savingADocumentRemovedMeanwhileEndsTheSaving() throws Exception {
        Owner.login();
        Owner.seed("document", "id", "1", "name", "使用说明", "content", "第一步", "time", "2024-05-01 10:00:00");
        ApiDocumentQuery query = Owner.open(ApiDocumentQuery.class, "id", "1");
        assertTrue(Owner.shows(query, R.id.contentEdit, "第一步"));
        // Clearing the table after the screen has loaded makes the save target a document that no
        // longer exists.
        Owner.table("document").clear();
        ((EditText) query.findViewById(R.id.contentEdit)).setText("第二步");
        query.saveContent(null);
        assertTrue(Owner.toast("文档不存在"));
        // After the refusal the spinner is hidden and the save label is shown again.
        assertTrue(Owner.gone(query, R.id.loading));
        assertTrue(Owner.shown(query, R.id.saveText));
    }

    @Test
    public void feedbackReadDeleteClearAndSwitches() throws Exception {
        Owner.login();
        String head = Server.url + "file/api/head/user.png";
        Owner.seed("feedback", "id", "1", "user", "30007", "name", "小绿", "head", head, "title", "闪退", "content", "打开就闪退",
                "image", Server.url, "time", "2024-05-01 10:00:00");
        Owner.seed("feedback", "id", "2", "user", "30008", "name", "小紫", "head", head, "title", "建议", "content", "加个夜间模式",
                "image", Server.url + "file/upload/shot.jpg", "time", "2024-05-02 10:00:00");
        ApiFeedback screen = Owner.open(ApiFeedback.class);
        View row = Owner.row(screen, R.id.list, 0);
        // Feedback 2 has the later time and is row 0.
        assertEquals("建议", Owner.text(row, R.id.title));
        assertEquals(2, Owner.rows(screen, R.id.list));

        row.findViewById(R.id.space).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        ApiFeedbackQuery query = Robolectric.buildActivity(ApiFeedbackQuery.class, started).setup().get();
        assertTrue(Owner.shows(query, R.id.content, "加个夜间模式"));
        assertEquals("30008", Owner.text(query, R.id.user));
        query.delete(null);
        Owner.confirm();
        assertTrue(Owner.toast("删除成功"));
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, shadowOf(query).getResultIntent());
        // One feedback remains, the one with id 1.
        assertEquals(1, Owner.rows(screen, R.id.list));
        assertEquals("1", Owner.table("feedback").get(0).get("id"));

        // This delete clears every feedback, unlike the single delete on the query screen.
        screen.delete(null);
        Owner.confirm();
        assertTrue(Owner.toast("已清空所有反馈"));
        assertTrue(Owner.table("feedback").isEmpty());

        screen.feedbackConfig(null);
        ApiFeedbackConfig config = Owner.open(ApiFeedbackConfig.class);
        assertTrue(Owner.checked(config.findViewById(R.id.feedbackOpen)));
        // Turning mail on stores feedback_mail '1'.
        config.mailOpen(null);
        assertTrue(Owner.checked(config.findViewById(R.id.mailOpen)));
        assertEquals("1", Owner.table("feedback_config").get(0).get("feedback_mail"));
    }
}
