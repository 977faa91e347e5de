/*
 * Drives the questionnaire end to end under Robolectric, against the in-process store that stands
 * in for the platform. setUp seeds eight identical questions, each with two select options and a
 * fill slot; loaded and page read the pager container that Questionnaires fills asynchronously.
 * The first test goes from Home's prompt through every page to a successful submit, then checks
 * that a second visit is turned away. The second test checks that paging back from the first page
 * and submitting with a gap are both refused.
 */
package com.BrariLin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.BrariLin.R;
import com.BrariLin.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Store;

/** The questionnaire: Home's prompt, the pages, the submit, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnairesTest {

    /** The platform's questionnaire: eight questions (more than the app's first eight answer slots hold with the message). */
    @Before
    public void setUp() {
        // The lock and the isEmpty check make the seeding happen only once for the shared static
        // table, so later tests do not append a second set of eight rows.
        synchronized (Store.class) {
            if (Store.table("questionnaire").isEmpty()) {
                for (int i = 1; i <= 8; i++) {
                    // Each question's select options sit at indexes 0 and 1, and the stored answer
                    // records that index, not the option text.
                    Store.table("questionnaire").add(Store.map("ask", "问题" + i, "component", "[\"select\",\"select\",\"fill\"]", "answer", "[\"满意\",\"不满意\",\"\"]"));
                }
            }
        }
    }

    /** All pages built, down to the message box of the last one. */
    static boolean loaded(Questionnaires screen) {
        // The container holds one page per question plus a final page for the message, so nine
        // children means every page is built. The ternary avoids calling getChildAt(8) on a
        // shorter container.
        ViewGroup last = ((ViewGroup) screen.findViewById(R.id.space)).getChildCount() == 9 ? page(screen, 8) : null;
        // The last page counts as built only once its single wrapper holds the message box.
        return last != null && last.getChildCount() == 1 && ((ViewGroup) last.getChildAt(0)).getChildCount() == 1;
    }

    static ViewGroup page(Questionnaires screen, int i) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.space)).getChildAt(i);
    }

    @Test
    public void promptOpensQuestionnaireAndSubmitEnds() throws Exception {
        Map<String, String> account = Homes.login();
        // A value of "0" marks the account as not yet having taken part, which is what makes Home
        // show the prompt.
        account.put("questionnaires", "0");
        Home home = Homes.home();
        assertTrue(TestServer.idle(() -> home.findViewById(R.id.questionnaires).getVisibility() == View.VISIBLE));
        home.startQuestionnaires(null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Questionnaires screen = Robolectric.buildActivity(Questionnaires.class, intent).setup().get();

        assertTrue(TestServer.idle(() -> loaded(screen)));
        // Eight question pages plus the message page give a page count of 9.
        assertEquals("9", String.valueOf(((TextView) screen.findViewById(R.id.end)).getText()));
        for (int i = 0; i < 8; i++) {
            ((ViewGroup) page(screen, i).getChildAt(1)).getChildAt(i % 2).performClick();
            screen.down(null);
        }
        ((EditText) ((ViewGroup) page(screen, 8).getChildAt(0)).getChildAt(0)).setText("继续加油");
        // The submit button only appears once the pager has reached the last page.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.submit).getVisibility());
        screen.submit(null);

        assertTrue(TestServer.idle(() -> "提交成功，感谢您的参与".equals(TestServer.toast())));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.success).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.questionnaires).getVisibility());
        // A successful submit flips the account flag to "1", and the same flag change hides Home's
        // prompt.
        assertEquals("1", account.get("questionnaires"));
        Map<String, String> answer = Store.row(Store.table("questionnaire_answer"), "user", account.get("user"), "none");
        // Eight option indexes are followed by the message text, so the list holds nine entries,
        // one per page.
        assertEquals("[\"0\",\"1\",\"0\",\"1\",\"0\",\"1\",\"0\",\"1\",\"继续加油\"]", answer.get("data"));

        // A fresh screen for the same account is refused straight away.
        Robolectric.buildActivity(Questionnaires.class).setup();
        assertTrue(TestServer.idle(() -> "您已经参与过问卷调查了".equals(TestServer.toast())));
    }

    @Test
    public void unansweredQuestionIsRefused() throws Exception {
        Map<String, String> account = Homes.login();
        account.put("questionnaires", "0");
        Questionnaires screen = Robolectric.buildActivity(Questionnaires.class).setup().get();
        assertTrue(TestServer.idle(() -> loaded(screen)));
        ((ViewGroup) page(screen, 0).getChildAt(1)).getChildAt(0).performClick();
        // Going up from page 0 is refused with a toast and no network call, so the toast can be
        // read without waiting.
        screen.up(null);
        assertEquals("已经是第一个了", TestServer.toast());

        screen.submit(null);
        // Question 1 was answered, so the first gap the check reports is question 2. Submit runs
        // through the server, which is why the test waits for the toast.
        assertTrue(TestServer.idle(() -> "第2题还未作答".equals(TestServer.toast())));
        // getOrDefault also passes if the refused submit had removed the key instead of leaving it
        // at "0".
        assertEquals("0", account.getOrDefault("questionnaires", "0"));
    }
}
