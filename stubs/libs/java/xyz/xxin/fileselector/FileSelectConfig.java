// Stand-in for the FileSelector library (xyz.xxin.fileselector), written for this project.
// Lists the files of the display types under external storage in a list dialog; the user picks one.
package xyz.xxin.fileselector;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.xxin.fileselector.beans.FileBean;
import xyz.xxin.fileselector.interfaces.OnResultCallbackListener;

public class FileSelectConfig {
    private final Activity activity;
    private final List<String> types = new ArrayList<>();

    FileSelectConfig(Activity activity) {
        this.activity = activity;
    }

    public FileSelectConfig addDisplayType(String... displayTypes) {
        for (String type : displayTypes) types.add(type.toLowerCase());
        return this;
    }

    /** This stand-in always picks a single file. */
    public FileSelectConfig isSingle(boolean single) {
        return this;
    }

    /** This stand-in only offers files, never folders. */
    public FileSelectConfig isOnlySelectFile(boolean onlyFile) {
        return this;
    }

    public void forResult(OnResultCallbackListener listener) {
        List<File> files = new ArrayList<>();
        scan(Environment.getExternalStorageDirectory(), files);
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) names[i] = files.get(i).getName();
        new AlertDialog.Builder(activity)
                .setTitle("选择文件")
                .setItems(names, (dialog, which) ->
                        listener.onResult(Collections.singletonList(new FileBean(files.get(which)))))
                .setNegativeButton("取消", (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> listener.onCancel())
                .show();
    }

    private void scan(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File file : list) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (file.isDirectory()) {
                scan(file, out);
            } else if (types.isEmpty() || dot >= 0 && types.contains(name.substring(dot + 1).toLowerCase())) {
                out.add(file);
            }
        }
    }
}
