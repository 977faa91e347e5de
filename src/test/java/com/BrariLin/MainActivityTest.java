/*
 * Points every server address in My at a local port that nothing listens on and starts
 * MainActivity. It then checks that the splash shows the network-error toast and never starts a
 * next screen.
 */
package com.BrariLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.RelativeLayout;

import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void splashTellsWhenNoServerAnswers() throws Exception {
        int port;
        // Binding to port 0 gets a free port. Closing the socket leaves a port where connections
        // are refused, so no server answers.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + port + "/";
        My.url = dead;
        My.defaultUrl = dead;
        My.domainList = new String[]{dead};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RelativeLayout newSpace = activity.findViewById(R.id.newSpace);
        assertTrue(newSpace != null);

        // TestServer.idle waits up to about 10 s for the toast and for the loading dialog to
        // close.
        assertTrue(TestServer.idle(() -> "请检查网络连接".equals(TestServer.toast())));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
