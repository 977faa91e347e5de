// Stand-in for android-gif-drawable (pl.droidsonroids.gif), written for this project: the real one needs a native library.
// Shows the first frame only, decoded with BitmapFactory.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {
    public GifDrawable(byte[] bytes) throws IOException {
        super(null, decode(bytes));
    }

    private static Bitmap decode(byte[] bytes) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IOException("Cannot decode GIF");
        return bitmap;
    }

    /** A single frame has nothing to play. */
    public void start() {
    }
}
