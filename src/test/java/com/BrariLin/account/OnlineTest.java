/*
 * Robolectric tests of the chat link that MyService keeps open, with static fields shared across
 * both tests: MyService.ip and port pick the server, and My.isTcpConnected and MyService.isConnect
 * report the link's state. The first test connects to ChatServer, then brings the same account
 * online from a second socket and expects a logout dialog that leads to Login. The second test
 * plays the server on its own ServerSocket and feeds messages that are glued together or cut
 * mid-character, then resets the link. Each test destroys the service and clears MyService.isStart
 * in a finally block, so the next test can start the service again.
 */
package com.BrariLin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.assist.MyService;
import com.BrariLin.home.Login;
import com.BrariLin.home.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import server.ChatServer;

/** The account comes online on another device, so this one is logged out. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    @Test
    public void loggingInOnAnotherDeviceEndsThisSession() throws Exception {
        // This device's session comes from an ordinary login; the second login below, made with
        // another agent, is the one that replaces it.
        String user = Accounts.register("secret1");
        TestServer.login(user, "secret1");
        // The target is set before startCommand so the service connects to the local ChatServer
        // and not to a configured host.
        MyService.ip = "127.0.0.1";
        MyService.port = ChatServer.port;
        // The Set screen is the foreground Activity that the logout dialog appears over, and it is
        // the screen that later starts Login.
        Set screen = Robolectric.buildActivity(Set.class).setup().get();
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        try {
            // The other device must not come online before this link is up, or there would be no
            // session here to end.
            assertTrue(TestServer.idle(() -> My.isTcpConnected));

            // The other device logs in and comes online.
            JSONObject answer = new JSONObject(Module.http(My.url + "main/user/Login.php", new HttpBody()
                    .add("user", user)
                    .add("password", "secret1")
                    .add("key", Module.md5(user + "secret1" + My.key))
                    .build(), "OtherPhone"));
            // This raw socket acts as the second device: it proves itself with the fresh token
            // from the HTTP login and the agent OtherPhone.
            try (Socket other = new Socket("127.0.0.1", ChatServer.port)) {
                OutputStream out = other.getOutputStream();
                out.write(("{\"command\":\"prove\",\"data\":{\"user\":\"" + user + "\",\"token\":\""
                        + answer.getString("token") + "\",\"agent\":\"OtherPhone\"}}").getBytes(StandardCharsets.UTF_8));
                out.flush();

                // The server's reaction arrives asynchronously, so the test polls until the latest
                // dialog exists and is showing.
                assertTrue(TestServer.idle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The link is already down when the dialog appears, before the user presses
                // anything.
                assertFalse(My.isTcpConnected);
                // Only pressing the dialog's button moves on to Login; the test waits for the
                // dialog to close before checking.
                dialog.findViewById(R.id.button).performClick();
                TestServer.idle(() -> !dialog.isShowing());

                // Login must be started with FLAG_ACTIVITY_CLEAR_TASK so that no screen of the
                // ended session stays on the back stack.
                Intent login = shadowOf(screen).getNextStartedActivity();
                assertEquals(Login.class.getName(), login.getComponent().getClassName());
                assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            }
        } finally {
            service.destroy();
            // isStart is static and outlives the destroyed service, so it is cleared here for the
            // next test.
            MyService.isStart = false;
        }
    }

    /** The server's messages have no separator: two in one packet, and one split inside a character,
     * are each handled whole; a reset link ends the reading. */
    @Test
    public void messagesAreReadWholeHoweverThePacketsFall() throws Exception {
        TestServer.login(Accounts.register("secret1"), "secret1");
        Robolectric.buildActivity(Set.class).setup();
        // Reader threads left over from earlier tests are recorded here so that only threads
        // started by this service are checked later.
        HashSet<Thread> before = TestServer.tcpReaders();
        // Port 0 takes any free port, the backlog is 1, and the socket is bound to loopback; the
        // test itself plays the server.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            MyService.ip = "127.0.0.1";
            MyService.port = server.getLocalPort();
            // Clearing isConnect first means the wait at the next assertion proves that this run
            // set it.
            MyService.isConnect = false;
            ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
            try {
                HashSet<Thread> reading;
                try (Socket link = server.accept()) {
                    OutputStream out = link.getOutputStream();
                    // The login reply and the heartbeat reply go out in one write with nothing
                    // between them, so the reader must split them by the JSON alone.
                    out.write("{\"code\":1,\"command\":\"login\"}{\"code\":1,\"command\":\"heartbeat\"}".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    assertTrue(TestServer.idle(() -> My.isTcpConnected && MyService.isConnect));

                    byte[] notice = "{\"code\":0,\"command\":\"notice\",\"msg\":\"维护通知\"}".getBytes(StandardCharsets.UTF_8);
                    // The cut falls inside the last character: the closing quote and brace take 2
                    // bytes, and the final character takes 3 bytes in UTF-8, so holding back 4
                    // bytes leaves 2 of its bytes for the second write.
                    out.write(notice, 0, notice.length - 4);
                    out.flush();
                    // The pause lets the first part arrive as a read of its own before the rest is
                    // sent.
                    Thread.sleep(300);
                    out.write(notice, notice.length - 4, 4);
                    out.flush();
                    // The toast can show the msg only if both parts were joined back into one
                    // message and decoded whole.
                    assertTrue(TestServer.idle(() -> "维护通知".equals(TestServer.toast())));

                    reading = TestServer.tcpReaders();
                    reading.removeAll(before);
                    assertFalse(reading.isEmpty());
                    // With linger on and a timeout of 0, closing the socket sends a reset instead
                    // of a normal close.
                    link.setSoLinger(true, 0);
                }
                // After the reset, each reader thread this service started must have ended.
                assertTrue(TestServer.idle(() -> reading.stream().noneMatch(Thread::isAlive)));
            } finally {
                service.destroy();
                MyService.isStart = false;
            }
        }
    }
}
