// Stand-in for the FileSelector library (xyz.xxin.fileselector), written for this project.
package xyz.xxin.fileselector;

import android.app.Activity;

public class FileSelector {
    public static FileSelectConfig create(Activity activity) {
        return new FileSelectConfig(activity);
    }
}
