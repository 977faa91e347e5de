/*
 * Points every server address in My at the local server and grants storage permission. It then
 * builds MainActivity and polls the main looper for up to 20 s until the activity starts another
 * one. That next activity is built from its intent and idled for about 2 s. Finally the shown
 * screen's visible texts and the latest toast are printed, and its decor view is drawn into an
 * ARGB bitmap for the PNG.
 */
package com.BrariLin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (surefire leaves it out of the test run): starts the server replacement
 * from stubs/, points the app at it, runs MainActivity under Robolectric until it reaches its next
 * screen, prints that screen with its texts and saves a PNG of it as target/start.png.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String url = server.Server.start();
        My.url = url;
        My.defaultUrl = url;
        // The list holds the same address three times, so whichever entry the app picks lands on
        // the local server.
        My.domainList = new String[]{url, url, url};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = null;
        // Each pass runs queued main-thread work and then checks for a started activity. It sleeps
        // 50 ms so background threads can post their results, and the loop ends at the first
        // intent or after 20 s.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(50);
        }
        // If nothing was started in time, the splash screen itself is printed and drawn.
        if (next != null) {
            // The class comes from the intent's component name; asSubclass throws
            // ClassCastException if it is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            // 40 passes of 50 ms give the next screen about 2 s to load its data.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }

        System.out.println("screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        print(root);
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            // A toast made from plain text may have no view, so its text is read from ShadowToast
            // instead.
            TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.text);
            System.out.println("toast: " + (text != null ? text.getText() : ShadowToast.getTextOfLatestToast()));
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that skips a view and its whole subtree unless it is VISIBLE. Subclasses of
     * TextView, such as buttons and edit fields, are printed too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
