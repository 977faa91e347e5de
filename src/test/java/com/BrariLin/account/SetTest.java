/*
 * Robolectric tests of the settings screens against the in-process TestServer, whose Store and
 * Mail can be inspected directly. setUp starts the server, clears recorded toasts and empties the
 * local user table. The helpers build the needed state: loggedIn registers an account, logs it in,
 * writes the login file and saves the account; changePassword drives Set into SetPassword;
 * replaceUser and row open the account list and find a laid-out row; confirm taps whichever
 * AlertDialog is showing. Each test checks up to four places: the server's account record, the
 * local login file, the saved accounts, and static My fields. Results are handed back between
 * screens with receiveResult, the way the system would deliver them.
 */
package com.BrariLin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Home;
import com.BrariLin.home.Login;
import com.BrariLin.home.ReplaceUser;
import com.BrariLin.home.Set;
import com.BrariLin.home.SetLoginVerification;
import com.BrariLin.home.SetPassword;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Mail;
import server.Store;

/** Settings: password, login verification on/off, saved accounts, log out. */
@RunWith(RobolectricTestRunner.class)
public class SetTest {

    @Before
    public void setUp() {
        TestServer.start();
        // Toasts from earlier tests are dropped so that a waiting check cannot be satisfied by an
        // old message.
        ShadowToast.reset();
        try (android.database.sqlite.SQLiteDatabase db = Accounts.db()) {
            // Emptying the local user table keeps accounts saved by earlier tests out of this
            // test's lists and lookups.
            db.execSQL("DELETE FROM user");
        }
    }

    /**
     * When this is called twice, the second account is the one logged in and written to the login
     * file, and the first stays saved; the switch and delete tests rely on that order.
     */
    private static String loggedIn(String password) throws Exception {
        String user = Accounts.register(password);
        TestServer.login(user, password);
        Accounts.writeLogin(user, password);
        Accounts.save(user, password);
        return user;
    }

    private static boolean toasted(String text) throws InterruptedException {
        return TestServer.idle(() -> text.equals(TestServer.toast()));
    }

    /**
     * Consumes the next started-for-result intent and checks both its target screen and its
     * request code, so a wrong code fails here and not later in receiveResult.
     */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> screen, int code) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(code, started.requestCode);
        return started;
    }

    /** Taps the positive button of the confirmation dialog on screen. */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may come from androidx or from the framework; each AlertDialog class has its
        // own getButton, so the cast must match the dialog's type.
        Button ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        // Work posted by the button's click handler runs only when the main looper is idled, so
        // callers can assert right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SetPassword changePassword(String password, String newPassword) {
        Set set = Robolectric.buildActivity(Set.class).setup().get();
        // Click handlers are called directly with a null View, which works because they do not
        // read their argument.
        set.setPassword(null);
        Intent intent = shadowOf(set).getNextStartedActivity();
        assertEquals(SetPassword.class.getName(), intent.getComponent().getClassName());
        SetPassword screen = Robolectric.buildActivity(SetPassword.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.newPassword)).setText(newPassword);
        // The save request completes asynchronously, so callers wait for a toast before checking
        // its effects.
        screen.save(null);
        return screen;
    }

    @Test
    public void changePasswordUpdatesServerLoginFileAndSavedAccount() throws Exception {
        String user = loggedIn("secret1");

        SetPassword screen = changePassword("secret1", "newpass1");

        assertTrue(toasted("密码修改成功"));
        assertTrue(screen.isFinishing());
        // A successful change reaches three places: the server's stored password, the login file
        // (the bytes of user, a pipe and the new password), and the saved account.
        assertEquals("newpass1", Store.account(user).get("password"));
        assertEquals(Module.bytes(user + "|newpass1"), Accounts.readLogin());
        assertEquals("newpass1", Accounts.saved(user));
    }

    @Test
    public void changePasswordNeedsTheOldPasswordAndTheCurrentToken() throws Exception {
        String user = loggedIn("secret1");

        // A wrong old password is answered with a toast and leaves the screen open.
        assertFalse(wait(changePassword("wrong12", "newpass1"), "原密码错误").isFinishing());

        // The stale token is the current one, kept aside while a fresh login replaces it on the
        // server and then put back into My.token.
        String stale = My.token;
        TestServer.login(user, "secret1");  // a new login makes the old token worthless
        My.token = stale;
        assertFalse(wait(changePassword("secret1", "newpass1"), "登录已失效，请重新登录").isFinishing());
        // Neither refusal may change the stored password.
        assertEquals("secret1", Store.account(user).get("password"));
    }

    /**
     * Resetting the toasts after the match lets the next wait look only for a new message.
     */
    private static Activity wait(Activity screen, String toast) throws InterruptedException {
        assertTrue(toasted(toast));
        ShadowToast.reset();
        return screen;
    }

    @Test
    public void turnOnLoginVerification() throws Exception {
        String user = loggedIn("secret1");
        // With state 0, the Set screen opens with the switch off.
        My.loginVerificationState = 0;
        Set set = Robolectric.buildActivity(Set.class).setup().get();
        Switch verification = set.findViewById(R.id.verification);
        assertFalse(verification.isChecked());

        // Turning verification on needs no extra screen: the switch flips once the server agrees,
        // and both the store and My.loginVerificationState become 1.
        set.setVerification(verification);

        assertTrue(TestServer.idle(verification::isChecked));
        assertEquals("1", Store.account(user).get("login_verification"));
        assertEquals(1, My.loginVerificationState);
    }

    @Test
    public void turnOffLoginVerificationWithTheMailedCodeAfterTheCountdown() throws Exception {
        String user = loggedIn("secret1");
        // Turning verification off goes through SetLoginVerification with request code 1, and the
        // switch stays checked until that screen returns a result.
        Store.account(user).put("login_verification", "1");
        My.loginVerificationState = 1;
        Set set = Robolectric.buildActivity(Set.class).setup().get();
        Switch verification = set.findViewById(R.id.verification);
        set.setVerification(verification);
        ShadowActivity.IntentForResult started = startedForResult(set, SetLoginVerification.class, 1);
        assertTrue(verification.isChecked());

        SetLoginVerification screen = Robolectric.buildActivity(SetLoginVerification.class, started.intent).setup().get();
        screen.sendMail(null);
        assertTrue(toasted("验证码已发送至您的邮箱"));
        ((EditText) screen.findViewById(R.id.code)).setText(Mail.last(user + "@qq.com").get("code"));
        screen.set(null);
        TextView num = screen.findViewById(R.id.num);
        // Submitting the code starts a countdown that shows 5 as its first value; pressing sure
        // before it ends only shows the warning view.
        assertEquals("确认修改(5)", num.getText().toString());
        screen.sure(null);  // before the countdown ends: nothing happens
        assertEquals(View.VISIBLE, screen.findViewById(R.id.waring).getVisibility());

        // Once the countdown text loses its number, the second sure is accepted and the server
        // stores 0.
        assertTrue(TestServer.idle(() -> num.getText().toString().equals("确认修改")));
        screen.sure(null);
        assertTrue(TestServer.idle(screen::isFinishing));
        assertEquals("登录验证已关闭", TestServer.toast());
        assertEquals("0", Store.account(user).get("login_verification"));

        // Set changes its switch and My.loginVerificationState only when it receives
        // SetLoginVerification's result.
        shadowOf(set).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertFalse(verification.isChecked());
        assertEquals(0, My.loginVerificationState);
    }

    private ReplaceUser replaceUser(Set set) {
        set.replaceUser(null);
        // The account list is opened for a result with request code 2.
        ShadowActivity.IntentForResult started = startedForResult(set, ReplaceUser.class, 2);
        return Robolectric.buildActivity(ReplaceUser.class, started.intent).setup().get();
    }

    /** The list row of the account (or of the add row when user is ""), laid out. */
    private static View row(ReplaceUser screen, String user) {
        RecyclerView list = screen.findViewById(R.id.list);
        // A RecyclerView creates no child views until it is measured and laid out, so exact 1000
        // by 3000 specs are forced; rows outside that area would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the text of their user view; the add row's text is empty, which
            // is how "" finds it.
            if (((TextView) row.findViewById(R.id.user)).getText().toString().equals(user)) return row;
        }
        // Failing here names the missing account instead of letting a null cause a click failure
        // later.
        throw new AssertionError("no row " + user);
    }

    @Test
    public void switchToASavedAccount() throws Exception {
        String other = loggedIn("other12");
        loggedIn("secret1");
        Set set = Robolectric.buildActivity(Set.class).setup().get();
        ReplaceUser screen = replaceUser(set);

        // Tapping the row's space view switches to that account using its saved password.
        row(screen, other).findViewById(R.id.space).performClick();

        assertTrue(TestServer.idle(screen::isFinishing));
        assertEquals("切换成功", TestServer.toast());
        assertEquals(other, My.user);
        assertEquals(Store.account(other).get("token"), My.token);
        // After the switch, the login file holds the other account's credentials.
        assertEquals(Module.bytes(other + "|other12"), Accounts.readLogin());
        // Set finishes with updateUser and the switched account's password, so the screen below it
        // can reload.
        shadowOf(set).receiveResult(new Intent(set, ReplaceUser.class), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(set.isFinishing());
        assertTrue(shadowOf(set).getResultIntent().getBooleanExtra("updateUser", false));
        assertEquals("other12", shadowOf(set).getResultIntent().getStringExtra("password"));
    }

    @Test
    public void switchWithAnOutdatedSavedPasswordLogsOut() throws Exception {
        String other = loggedIn("other12");
        // The server password changes after the account was saved, so the saved password no longer
        // logs in.
        Store.account(other).put("password", "changed1");
        loggedIn("secret1");
        ReplaceUser screen = replaceUser(Robolectric.buildActivity(Set.class).setup().get());

        row(screen, other).findViewById(R.id.space).performClick();

        assertTrue(TestServer.idle(screen::isFinishing));
        assertEquals("身份验证已过期，请重新登录", TestServer.toast());
        // A failed switch does not keep the current session: the list returns endUser.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("endUser", false));
    }

    @Test
    public void deleteASavedAccount() throws Exception {
        String other = loggedIn("other12");
        String user = loggedIn("secret1");
        ReplaceUser screen = replaceUser(Robolectric.buildActivity(Set.class).setup().get());

        // set toggles edit mode, and the button text becomes the cancel label; only rows of other
        // accounts show a delete button.
        screen.set(null);
        assertEquals("取消", ((TextView) screen.findViewById(R.id.set)).getText().toString());
        assertEquals(View.INVISIBLE, row(screen, user).findViewById(R.id.delete).getVisibility());
        View delete = row(screen, other).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Deletion waits for confirmation, then removes only that saved account.
        confirm();

        assertNull(Accounts.saved(other));
        assertEquals("secret1", Accounts.saved(user));
        RecyclerView list = screen.findViewById(R.id.list);
        // The 2 items left are the current account and the add row.
        assertEquals(2, list.getAdapter().getItemCount());  // the account and the add row
    }

    @Test
    public void logOutFromSettingsOrTheAddRow() throws Exception {
        loggedIn("secret1");
        // The logout path starts from Home, because Home is the screen that reacts to Set's
        // endUser result by starting Login.
        Home home = TestServer.loaded(TestServer.home("secret1"));
        home.set();
        Set set = Robolectric.buildActivity(Set.class, shadowOf(home).getNextStartedActivity()).setup().get();
        set.endUser(null);
        confirm();
        assertTrue(set.isFinishing());
        assertTrue(shadowOf(set).getResultIntent().getBooleanExtra("endUser", false));
        shadowOf(home).receiveResult(new Intent(home, Set.class), Activity.RESULT_OK, shadowOf(set).getResultIntent());
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The next launch does not log the account straight back in.
        assertEquals(Login.class.getName(), StartTest.next(StartTest.launch()).getComponent().getClassName());

        // The add row, found by its empty user text, also logs out after confirmation rather than
        // opening another screen.
        ReplaceUser screen = replaceUser(Robolectric.buildActivity(Set.class).setup().get());
        row(screen, "").findViewById(R.id.space).performClick();
        confirm();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("endUser", false));
    }
}
