/*
 * Tests voice calls between the app's user and a scripted peer on the test server. Each test
 * creates a peer account, logs in, opens Home and starts MyService's connection with
 * Chats.connect, and a Chats.Peer socket plays the other side. The finally blocks disconnect the
 * service so the next test starts without an open connection. Outgoing calls pass through
 * Chat.voice, a confirm dialog, a "suspend" message to the peer and its agreement; incoming calls
 * begin with the peer's "suspend", which ring handles. FloatingWindowService.isSuspend is static,
 * so the two answering tests reset it in finally.
 */
package com.BrariLin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.assist.MyService;
import com.BrariLin.home.Chat;
import com.BrariLin.home.Voice;
import com.BrariLin.project.FloatingWindowService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import server.VoiceRelay;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Every test starts with the microphone and overlay permissions granted; the overlay tests
     * switch the overlay off themselves.
     */
    @Before
    public void permissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void outgoingCallIsAnsweredAndItsAudioRelayed() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        Chats.home();
        ServiceController<MyService> tcp = Chats.connect();
        // Stays null until the service is built, so finally only destroys a window that exists.
        ServiceController<FloatingWindowService> window = null;
        try (Chats.Peer other = new Chats.Peer(peer)) {
            Chat chat = Chats.open(peer);
            chat.voice(null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            JsonObject suspend = other.first("suspend");
            assertNotNull(suspend);
            // The data field is itself a JSON string, so it is parsed a second time to read the
            // caller's account.
            assertEquals(me, JsonParser.parseString(suspend.get("data").getAsString()).getAsJsonObject().get("user").getAsString());

            // What the system does with the window service and the call screen Chat started.
            window = Robolectric.buildService(FloatingWindowService.class, Chats.started(FloatingWindowService.class)).create().startCommand(0, 1);
            Intent call = shadowOf(chat).getNextStartedActivity();
            assertEquals("用户" + peer, call.getStringExtra("name"));
            // The call screen is likewise built from the intent Chat started; its name extra is
            // "用户" followed by the peer's account.
            Voice voice = Robolectric.buildActivity(Voice.class, call).setup().get();

            // The peer's agreement is handled asynchronously, so isSuspend is polled with
            // TestServer.idle rather than read at once.
            other.send("{\"command\":\"agree_suspend\"}");
            assertTrue(TestServer.idle(() -> FloatingWindowService.isSuspend));
            // VoiceRelay.started stays false when the relay could not bind port 1745, which the
            // message explains.
            assertTrue("port 1745 is held by another process", VoiceRelay.started);
            try (Socket audio = new Socket("127.0.0.1", 1745)) {
                // The relay's first write names the peer's account, and four bytes of audio
                // follow.
                audio.getOutputStream().write(peer.getBytes(StandardCharsets.UTF_8));
                audio.getOutputStream().write(new byte[]{5, 6, 7, 8});
                audio.setSoTimeout(10000);
                InputStream in = audio.getInputStream();
                // Any byte coming back shows the app is streaming its own recording through the
                // relay.
                assertTrue(in.read() >= 0);  // the app's microphone, as Robolectric's AudioRecord gives it
                // Once audio flows, the call timer runs and shows a time under ten seconds.
                assertTrue(TestServer.idle(() -> ((TextView) voice.findViewById(R.id.time)).getText().toString().startsWith("00:00:0")));

                // Hanging up must both notify the peer with endSuspend and finish the call screen.
                voice.hangup(null);
                assertNotNull(other.first("endSuspend"));
                assertTrue(TestServer.idle(voice::isFinishing));
            }
        } finally {
            if (window != null) window.destroy();
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void callingAnOfflineUserIsRefusedOnTheChat() throws Exception {
        String peer = Chats.account();
        Chats.login();
        Chats.home();
        ServiceController<MyService> tcp = Chats.connect();
        try {
            // No Chats.Peer is opened here, so the peer is offline and the call is refused with a
            // toast.
            Chat chat = Chats.open(peer);
            chat.voice(null);
            assertEquals("对方离线", TestServer.toast());
        } finally {
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void callAsksOnceTheOverlayPermissionIsGranted() throws Exception {
        String peer = Chats.account();
        Chats.login();
        Chats.home();
        ServiceController<MyService> tcp = Chats.connect();
        try (Chats.Peer other = new Chats.Peer(peer)) {
            Chat chat = Chats.open(peer);
            // With overlay permission off at the moment of calling, Chat opens the settings screen
            // instead of the confirm dialog.
            ShadowSettings.setCanDrawOverlays(false);
            chat.voice(null);
            Intent settings = shadowOf(chat).getNextStartedActivity();
            ShadowSettings.setCanDrawOverlays(true);
            // The settings screen ends with RESULT_CANCELED even when the switch was turned on.
            shadowOf(chat).receiveResult(settings, Activity.RESULT_CANCELED, null);
            // The dialog still appears because the permission is on again when the result arrives.
            Dialog ask = ShadowDialog.getLatestDialog();
            assertTrue(ask instanceof AlertDialog && ask.isShowing());
            assertEquals("是否确定要向对方挂起通话？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        } finally {
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void incomingCallRingsAndIsAccepted() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        Chats.home();
        ServiceController<MyService> tcp = Chats.connect();
        try (Chats.Peer other = new Chats.Peer(peer)) {
            Voice voice = ring(other, me);
            // Answering sends agreeSuspend to the caller, sets isSuspend and starts the timer
            // without waiting.
            voice.connect(null);
            assertNotNull(other.first("agreeSuspend"));
            assertTrue(FloatingWindowService.isSuspend);
            assertTrue(((TextView) voice.findViewById(R.id.time)).getText().toString().startsWith("00:00:0"));
            // The floating window is started with the caller's display name.
            Intent window = Chats.started(FloatingWindowService.class);
            assertEquals("用户" + peer, window.getStringExtra("name"));

            // The peer hangs up with end_suspend; the screen shows the hang-up toast and finishes.
            other.send("{\"command\":\"end_suspend\"}");
            assertTrue(TestServer.idle(() -> "对方挂断".equals(TestServer.toast()) && voice.isFinishing()));
        } finally {
            FloatingWindowService.isSuspend = false;
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void incomingCallIsAcceptedOnceTheOverlayPermissionIsGranted() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        Chats.home();
        ServiceController<MyService> tcp = Chats.connect();
        try (Chats.Peer other = new Chats.Peer(peer)) {
            Voice voice = ring(other, me);
            // Overlay permission is off while answering, so Voice sends the user to settings
            // first; once the result comes back with the permission on, the answer still goes out.
            ShadowSettings.setCanDrawOverlays(false);
            voice.connect(null);
            Intent settings = shadowOf(voice).getNextStartedActivity();
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(voice).receiveResult(settings, Activity.RESULT_CANCELED, null);
            assertNotNull(other.first("agreeSuspend"));
        } finally {
            FloatingWindowService.isSuspend = false;
            Chats.disconnect(tcp);
        }
    }

    @Test
    public void incomingCallHungUpTellsTheCaller() throws Exception {
        String peer = Chats.account();
        String me = Chats.login();
        Chats.home();
        ServiceController<MyService> tcp = Chats.connect();
        // A third account is needed to call while the first call is still ringing.
        try (Chats.Peer other = new Chats.Peer(peer); Chats.Peer third = new Chats.Peer(Chats.account())) {
            Voice voice = ring(other, me);
            third.send("{\"command\":\"suspend\",\"data\":{\"user\":\"" + me + "\"}}");
            // The user is already in a ringing call, so the third caller is answered with busy.
            assertNotNull(third.first("busy"));
            voice.hangup(null);
            assertNotNull(other.first("endSuspend"));
            assertTrue(TestServer.idle(voice::isFinishing));
        } finally {
            Chats.disconnect(tcp);
        }
    }

    /** other calls the app's user: the call screen that opens, ringing. */
    static Voice ring(Chats.Peer other, String me) throws Exception {
        // The peer calls the app's user by account; the app reacts by starting Voice from the
        // application context.
        other.send("{\"command\":\"suspend\",\"data\":{\"user\":\"" + me + "\"}}");
        // A one-element array lets the polling lambda keep the intent it finds.
        Intent[] call = new Intent[1];
        // The application's started activities are polled until one targeting Voice appears.
        assertTrue(TestServer.idle(() -> (call[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && call[0].getComponent().getClassName().equals(Voice.class.getName())));
        // state 1 marks an incoming call, so the screen shows the incoming text instead of a
        // timer.
        assertEquals(1, call[0].getIntExtra("state", 0));
        Voice voice = Robolectric.buildActivity(Voice.class, call[0]).setup().get();
        assertEquals("对方向你发起通话", ((TextView) voice.findViewById(R.id.time)).getText().toString());
        assertEquals("用户" + other.user, ((TextView) voice.findViewById(R.id.name)).getText().toString());
        return voice;
    }
}
