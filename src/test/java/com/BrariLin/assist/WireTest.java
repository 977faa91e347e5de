/*
 * Runs registration and login through the app's request encoding and reads back the server's JSON
 * replies. Each body is built with HttpBody and signed with an MD5 of its fields followed by
 * My.key. The steps depend on each other: the code that Code.php mails is read from Mail and
 * passed to Register.php. Logging in then sets My.user and My.token.
 */
package com.BrariLin.assist;

import static org.junit.Assert.assertEquals;

import com.BrariLin.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.Mail;

/** The wire format both ways: the app's NEncrypt/HttpBody encoding in, the server's reply out. */
@RunWith(RobolectricTestRunner.class)
public class WireTest {

    @Test
    public void registerAndLoginWithChineseAndAmpersand() throws Exception {
        TestServer.start();
        // The password mixes Chinese, '&' and '=', characters that must survive the body encoding
        // as one field value.
        String user = "20001", password = "密码&pw=1";

        JSONObject sent = new JSONObject(Module.http(My.url + "main/user/Code.php", new HttpBody()
                .add("user", user)
                .add("key", Module.md5(user + My.key))
                .build(), null));
        assertEquals("验证码已发送至您的邮箱", sent.getString("msg"));
        // The code is mailed to the account number at qq.com, and Mail.last returns the newest
        // mail for that address.
        Map<String, String> mail = Mail.last(user + "@qq.com");

        JSONObject registered = new JSONObject(Module.http(My.url + "main/user/Register.php", new HttpBody()
                .add("user", user)
                .add("password", password)
                .add("code", mail.get("code"))
                .add("key", Module.md5(user + password + My.key))
                .build(), "agent"));
        assertEquals("注册成功", registered.getString("msg"));
        assertEquals(1, registered.getInt("code"));

        TestServer.login(user, password);
        assertEquals(user, My.user);
        // A successful login leaves a token 32 characters long.
        assertEquals(32, My.token.length());

        // The Chinese part alone is a wrong password even though the request is signed correctly,
        // so the server answers with code 0.
        JSONObject wrong = new JSONObject(Module.http(My.url + "main/user/Login.php", new HttpBody()
                .add("user", user)
                .add("password", "密码")
                .add("key", Module.md5(user + "密码" + My.key))
                .build(), "agent"));
        assertEquals(0, wrong.getInt("code"));
        assertEquals("账号或密码错误", wrong.getString("msg"));
    }
}
