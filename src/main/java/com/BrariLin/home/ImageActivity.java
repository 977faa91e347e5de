/*
 * Full-screen viewer for one image whose address arrives in the image extra. onCreate wraps that
 * single value in a list and hands it to the PhotoViewer library, with the RecyclerView as the
 * container. Glide fills the viewer's ImageView, and closing the viewer finishes the activity. A
 * long press opens a bottom dialog whose save option calls Module.saveImage with the same address.
 * Back navigation ends with the zoom_out exit animation.
 */
package com.BrariLin.home;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.bumptech.glide.Glide;
import com.wanglu.photoviewerlibrary.PhotoViewer;

import java.util.ArrayList;

public class ImageActivity extends AppCompatActivity {
    private Activity instance;
    private Context context;
    /**
     * Address taken from the intent and reused by both the image loader and the save action.
     */
    private String image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_activity);
        instance = this;
        context = getApplicationContext();
        image = getIntent().getStringExtra("image");

        RecyclerView rv = findViewById(R.id.rv);

        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(image);

        //PhotoViewer
        PhotoViewer.INSTANCE
                .setData(imageList)
                .setCurrentPage(0)
                .setImgContainer(rv)
                .setShowImageViewInterface((imageView, src) -> {
                    // Loads the image field and ignores src; the list holds only that one address.
                    Glide.with(context).load(image).into(imageView);
                })
                .setOnPhotoViewerDestroyListener(() -> {
                    //销毁活动
                    finish();
                    // The listener is a Kotlin function type, so the Java lambda returns null for
                    // its Unit result.
                    return null;
                })
                .setOnLongClickListener(imageView -> {
                    // A new dialog is built from the bottom layout on each long press, pinned to
                    // the bottom of the screen at full width.
                    Dialog dialog = new Dialog(instance, R.style.DialogTheme);
                    dialog.setContentView(View.inflate(instance, R.layout.bottom, null));

                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.DialogAnimation);
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                    dialog.show();
                    RelativeLayout saveSpace = dialog.findViewById(R.id.saveSpace);
                    // The sheet starts 1000 px below its resting place, and translationY animates
                    // back to 0 over 400 ms, so it slides up into view.
                    saveSpace.setTranslationY(1000);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(saveSpace, "translationY", 0);
                    animator.setDuration(400);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();

                    // Tapping the sheet area or saveEnd only dismisses the dialog; saveHead
                    // dismisses it and then saves the image.
                    saveSpace.setOnClickListener((View.OnClickListener) view -> dialog.dismiss());
                    dialog.findViewById(R.id.saveHead).setOnClickListener((View.OnClickListener) view -> {
                        dialog.dismiss();
                        Module.saveImage(instance, image);
                    });

                    dialog.findViewById(R.id.saveEnd).setOnClickListener((View.OnClickListener) view -> dialog.dismiss());
                })
                .start(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so the close uses no enter animation and zoom_out as the exit
        // animation.
        overridePendingTransition(0, R.anim.zoom_out);
    }
}
