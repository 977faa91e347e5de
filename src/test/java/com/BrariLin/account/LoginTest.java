/*
 * Drives Login, LoginVerification, FindPassword, Protocol, Set and Rule against the local server.
 * The store and the Mail outbox stand in for accounts and e-mail. Each test fills fields through
 * the helpers, taps a handler, waits for a toast or a started activity, then checks the store,
 * My.token and the login file.
 */
package com.BrariLin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.FindPassword;
import com.BrariLin.home.Home;
import com.BrariLin.home.Login;
import com.BrariLin.home.LoginVerification;
import com.BrariLin.home.Protocol;
import com.BrariLin.home.Rule;
import com.BrariLin.home.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.Mail;
import server.Store;

/** Log in, the e-mail two-step login, registration, a lost password, agreement and rules. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestServer.start();
        ShadowToast.reset();
    }

    /**
     * Sets the text directly, with no key events, before a handler reads the field.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True once the latest toast equals the text and the loading dialog is gone, within about 10
     * s.
     */
    private static boolean toasted(String text) throws InterruptedException {
        return TestServer.idle(() -> text.equals(TestServer.toast()));
    }

    /**
     * Builds a fresh Login for every call and taps the login button without waiting; callers do
     * the waiting.
     */
    private static Login login(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.loginUser, user);
        type(login, R.id.loginPassword, password);
        login.loginButton(null);
        return login;
    }

    @Test
    public void logInOpensHomeAndSavesTheLogin() throws Exception {
        String user = Accounts.register("secret1");

        Login login = login(user, "secret1");
        Intent home = StartTest.next(login);

        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // The password typed at login is handed on to Home in the "password" extra.
        assertEquals("secret1", home.getStringExtra("password"));
        assertEquals("登录成功", TestServer.toast());
        assertTrue(login.isFinishing());
        // A successful login stores in My.token the token the server saved for the account.
        assertEquals(Store.account(user).get("token"), My.token);
        // login.txt holds Module.bytes of "user|password", the same form Accounts.writeLogin
        // writes.
        assertEquals(Module.bytes(user + "|secret1"), Accounts.readLogin());
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
        String user = Accounts.register("secret1");

        // A wrong password and an unknown account get the same message.
        Login login = login(user, "wrong12");
        assertTrue(toasted("账号或密码错误"));
        // Toasts are reset so the second check needs a new toast and cannot match the first one.
        ShadowToast.reset();
        login(Accounts.newUser(), "secret1");
        assertTrue(toasted("账号或密码错误"));

        assertNull(shadowOf(login).getNextStartedActivity());
        // The failed attempts left the account's token as the empty string it was registered with.
        assertEquals("", Store.account(user).get("token"));
    }

    @Test
    public void emailTwoStepLogin() throws Exception {
        String user = Accounts.register("secret1");
        // With "login_verification" set to "1", Login does not open Home; it starts
        // LoginVerification for a result.
        Store.account(user).put("login_verification", "1");

        Login login = login(user, "secret1");
        ShadowActivity.IntentForResult step = waitForResultStart(login);
        assertEquals(LoginVerification.class.getName(), step.intent.getComponent().getClassName());

        LoginVerification verification = Robolectric.buildActivity(LoginVerification.class, step.intent).setup().get();
        verification.sendMail(null);
        assertTrue(toasted("验证码已发送至您的邮箱"));
        // The code is read from the last mail sent to the account's address, the account number at
        // qq.com.
        type(verification, R.id.code, Mail.last(user + "@qq.com").get("code"));
        verification.login(null);
        assertTrue(TestServer.idle(verification::isFinishing));

        // LoginVerification itself stores the token and login.txt, then finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(verification).getResultCode());
        assertEquals(Store.account(user).get("token"), My.token);
        assertEquals(Module.bytes(user + "|secret1"), Accounts.readLogin());
        // The result is delivered to Login by hand. Only on RESULT_OK does Login go on to open
        // Home with the password.
        shadowOf(login).receiveResult(step.intent, Activity.RESULT_OK, new Intent());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals("secret1", home.getStringExtra("password"));
    }

    @Test
    public void aWrongOrReusedLoginCodeIsRefused() throws Exception {
        String user = Accounts.register("secret1");
        Store.account(user).put("login_verification", "1");
        ShadowActivity.IntentForResult step = waitForResultStart(login(user, "secret1"));
        LoginVerification verification = Robolectric.buildActivity(LoginVerification.class, step.intent).setup().get();
        verification.sendMail(null);
        assertTrue(toasted("验证码已发送至您的邮箱"));
        String code = Mail.last(user + "@qq.com").get("code");

        // Picks a code that surely differs from the mailed one: "111111" if the mailed code is
        // "000000", else "000000".
        type(verification, R.id.code, code.equals("000000") ? "111111" : "000000");
        verification.login(null);
        assertTrue(toasted("验证码错误"));
        ShadowToast.reset();
        type(verification, R.id.code, code);
        verification.login(null);
        assertTrue(TestServer.idle(verification::isFinishing));
        String token = Store.account(user).get("token");

        // A second screen built from the same intent reuses the accepted code. It is refused and
        // the token stays as it was, so a code works once.
        LoginVerification again = Robolectric.buildActivity(LoginVerification.class, step.intent).setup().get();
        type(again, R.id.code, code);
        again.login(null);
        assertTrue(toasted("验证码错误"));
        assertEquals(token, Store.account(user).get("token"));
    }

    /**
     * Waits for Login to start an activity for a result, then checks request code 1 and that the
     * password is forwarded in the intent.
     */
    private static ShadowActivity.IntentForResult waitForResultStart(Login login) throws InterruptedException {
        assertTrue(TestServer.idle(() -> shadowOf(login).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult step = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1, step.requestCode);
        assertEquals("secret1", step.intent.getStringExtra("password"));
        return step;
    }

    @Test
    public void registrationCodeIsMailed() throws Exception {
        String user = Accounts.newUser();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // register switches Login to its registration form before the account field is typed.
        login.register(null);
        type(login, R.id.registerUser, user);
        login.sendMail(null);

        assertTrue(toasted("验证码已发送至您的邮箱"));
        Map<String, String> mail = Mail.last(user + "@qq.com");
        assertTrue(mail.get("text").contains(mail.get("code")));
        // After a code is sent, the mailText field shows only digits instead of its usual label.
        assertTrue(TestServer.idle(() -> text(login, R.id.mailText).matches("\\d+")));
    }

    @Test
    public void registerCreatesTheAccountAndFillsTheLoginForm() throws Exception {
        String user = Accounts.newUser();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.register(null);
        type(login, R.id.registerUser, user);
        login.sendMail(null);
        assertTrue(toasted("验证码已发送至您的邮箱"));

        type(login, R.id.registerPassword, "secret1");
        type(login, R.id.registerPassword2, "secret1");
        type(login, R.id.code, Mail.last(user + "@qq.com").get("code"));
        // policyButton ticks the agreement box, which registration requires.
        login.policyButton(null);
        login.registerButton(null);

        assertTrue(toasted("注册成功"));
        // After registering, the login form is shown and filled with the new account and password.
        assertTrue(TestServer.idle(() -> text(login, R.id.loginUser).equals(user)));
        assertEquals("secret1", text(login, R.id.loginPassword));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginLayout).getVisibility());
        assertEquals("secret1", Store.account(user).get("password"));
        // A newly registered account starts without VIP.
        assertEquals("0", Store.account(user).get("vip"));
    }

    @Test
    public void registerChecksItsInputsThePolicyTickAndTheCode() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.register(null);
        // Every field fails a check here: a 4-digit account, a 5-digit password, a confirmation
        // that does not match it and no code. All four error labels are shown at once.
        type(login, R.id.registerUser, "1234");
        type(login, R.id.registerPassword, "12345");
        type(login, R.id.registerPassword2, "54321");
        login.policyButton(null);
        login.registerButton(null);
        for (int id : new int[]{R.id.userText, R.id.passwordText, R.id.passwordText2, R.id.codeText}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }

        String user = Accounts.newUser();
        Login unticked = Robolectric.buildActivity(Login.class).setup().get();
        unticked.register(null);
        type(unticked, R.id.registerUser, user);
        type(unticked, R.id.registerPassword, "secret1");
        type(unticked, R.id.registerPassword2, "secret1");
        type(unticked, R.id.code, "123456");
        unticked.registerButton(null);
        // No idle is needed: the missing tick is caught before any request, so the toast is
        // already shown.
        assertEquals("请认真阅读并勾选《用户使用协议与隐私政策》", TestServer.toast());

        unticked.policyButton(null);
        unticked.registerButton(null);
        // With the tick given, the server checks the code; "123456" was never mailed for this
        // account, so it is refused and no account is made.
        assertTrue(toasted("验证码错误"));
        assertNull(Store.account(user));
    }

    @Test
    public void findPasswordMailsANewPassword() throws Exception {
        String user = Accounts.register("secret1");
        FindPassword find = Robolectric.buildActivity(FindPassword.class).setup().get();
        type(find, R.id.user, user);
        find.send(null);

        assertTrue(toasted("新密码已发送至您的邮箱"));
        // The new password arrives in the mail's "code" field. It replaces the stored one and
        // works for a normal login.
        String password = Mail.last(user + "@qq.com").get("code");
        assertNotEquals("secret1", password);
        assertEquals(password, Store.account(user).get("password"));
        assertEquals(Home.class.getName(), StartTest.next(login(user, password)).getComponent().getClassName());

        // The same FindPassword screen is reused with an account number nobody registered.
        type(find, R.id.user, Accounts.newUser());
        find.send(null);
        assertTrue(toasted("账号不存在"));
    }

    @Test
    public void agreementAndRulesPages() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.protocol(null);
        Intent protocol = shadowOf(login).getNextStartedActivity();
        assertEquals(Protocol.class.getName(), protocol.getComponent().getClassName());
        Protocol page = Robolectric.buildActivity(Protocol.class, protocol).setup().get();
        assertTrue(shows(page.getWindow().getDecorView(), "用户使用协议与隐私政策"));

        Set set = Robolectric.buildActivity(Set.class).setup().get();
        set.rule(null);
        Intent rule = shadowOf(set).getNextStartedActivity();
        assertEquals(Rule.class.getName(), rule.getComponent().getClassName());
        Rule rules = Robolectric.buildActivity(Rule.class, rule).setup().get();
        assertTrue(shows(rules.getWindow().getDecorView(), "平台规则"));
        // end finishes the rules page.
        rules.end(null);
        assertTrue(rules.isFinishing());
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string. Unlike
     * Start.print, it also looks inside views that are not visible.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
