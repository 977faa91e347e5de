// Stand-in for the PhotoViewer library (com.wanglu.photoviewerlibrary, a Kotlin object), written for this project.
// start() lays a full-screen black overlay with one ImageView over the activity's content; a click on
// the image closes it and calls the destroy listener.
package com.wanglu.photoviewerlibrary;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PhotoViewer {
    public static final PhotoViewer INSTANCE = new PhotoViewer();

    public interface ShowImageViewInterface {
        void show(ImageView iv, String url);
    }

    public interface OnLongClickListener {
        void onLongClick(View view);
    }

    private ArrayList<String> urls = new ArrayList<>();
    private int currentPage;
    private ShowImageViewInterface showImageViewInterface;
    private Function0<Unit> destroyListener;
    private OnLongClickListener longClickListener;

    private PhotoViewer() {
    }

    public PhotoViewer setData(ArrayList<String> data) {
        urls = data;
        return this;
    }

    public PhotoViewer setCurrentPage(int page) {
        currentPage = page;
        return this;
    }

    /** The overlay does not animate from the clicked item, so the container is not needed. */
    public PhotoViewer setImgContainer(RecyclerView container) {
        return this;
    }

    public PhotoViewer setShowImageViewInterface(ShowImageViewInterface i) {
        showImageViewInterface = i;
        return this;
    }

    public PhotoViewer setOnPhotoViewerDestroyListener(Function0<Unit> listener) {
        destroyListener = listener;
        return this;
    }

    public PhotoViewer setOnLongClickListener(OnLongClickListener listener) {
        longClickListener = listener;
        return this;
    }

    public PhotoViewer setClickSingleImg(String data, View view) {
        urls = new ArrayList<>();
        urls.add(data);
        currentPage = 0;
        return this;
    }

    public void start(AppCompatActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.BLACK);
        ImageView imageView = new ImageView(activity);
        overlay.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        content.addView(overlay, new ViewGroup.LayoutParams(-1, -1));

        // The listeners are taken now, so a later viewer does not change this one.
        OnLongClickListener longClick = longClickListener;
        Function0<Unit> destroy = destroyListener;
        if (showImageViewInterface != null && currentPage < urls.size()) {
            showImageViewInterface.show(imageView, urls.get(currentPage));
        }
        if (longClick != null) {
            imageView.setOnLongClickListener(v -> {
                longClick.onLongClick(v);
                return true;
            });
        }
        imageView.setOnClickListener(v -> {
            content.removeView(overlay);
            if (destroy != null) destroy.invoke();
        });
    }
}
