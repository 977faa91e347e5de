// Stand-in for the EasyPhotos library (com.huantansheng.easyphotos), written for this project.
// The album is a plain list dialog of the image files on external storage, newest first; no crop UI.
package com.huantansheng.easyphotos.builder;

import android.app.AlertDialog;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumBuilder {
    private final FragmentActivity activity;
    private int count = 1;
    private boolean gif = false;

    public AlbumBuilder(FragmentActivity activity) {
        this.activity = activity;
    }

    public AlbumBuilder setCount(int selectorMaxCount) {
        count = selectorMaxCount;
        return this;
    }

    public AlbumBuilder setGif(boolean shouldShow) {
        gif = shouldShow;
        return this;
    }

    public AlbumBuilder setCompressionQuality(int quality) {
        return this;
    }

    public AlbumBuilder setPuzzleMenu(boolean shouldShow) {
        return this;
    }

    public AlbumBuilder isCrop(boolean isCrop) {
        return this;
    }

    public AlbumBuilder setCircleDimmedLayer(boolean isCircle) {
        return this;
    }

    public AlbumBuilder setFreeStyleCropEnabled(boolean enabled) {
        return this;
    }

    /**
     * EasyPhotos opens its own album activity; this stub instead walks all external storage
     * synchronously before showing the dialog.
     */
    public void start(SelectCallback callback) {
        List<File> files = new ArrayList<>();
        scan(Environment.getExternalStorageDirectory(), files);
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("选择图片");
        if (count <= 1) {
            builder.setItems(names, (dialog, which) -> finish(callback, files.subList(which, which + 1)));
        } else {
            List<File> picked = new ArrayList<>();
            // Ticks are not capped at count here, only trimmed on Done, whereas EasyPhotos refuses
            // a tick past the maximum.
            builder.setMultiChoiceItems(names, null, (dialog, which, isChecked) -> {
                if (isChecked) picked.add(files.get(which));
                else picked.remove(files.get(which));
            }).setPositiveButton("完成", (dialog, which) -> {
                // At most count pictures, in the order they were ticked.
                if (!picked.isEmpty()) finish(callback, picked.subList(0, Math.min(count, picked.size())));
            });
        }
        builder.setNegativeButton("取消", null).show();
    }

    private void finish(SelectCallback callback, List<File> files) {
        ArrayList<Photo> photos = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            photos.add(new Photo(file.getName(), file.getPath()));
            paths.add(file.getPath());
        }
        // isOriginal is always false here, while EasyPhotos reports whether the user chose the
        // original option.
        callback.onResult(photos, paths, false);
    }

    private void scan(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File file : list) {
            String name = file.getName().toLowerCase();
            if (name.startsWith(".")) continue;
            if (file.isDirectory()) {
                scan(file, out);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".webp") || (gif && name.endsWith(".gif"))) {
                out.add(file);
            }
        }
    }
}
