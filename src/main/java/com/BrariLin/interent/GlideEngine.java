/*
 * Adapts Glide to the EasyPhotos ImageEngine interface, so the photo picker displays and fetches
 * images through one shared instance obtained from getInstance.
 */
package com.BrariLin.interent;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.huantansheng.easyphotos.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
    private static volatile GlideEngine instance;

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the volatile field lets other threads see a fully built object.
     */
    public static GlideEngine getInstance() {
        if (instance == null) {
            synchronized (GlideEngine.class) {
                if (instance == null) {
                    instance = new GlideEngine();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadPhoto(Context context, String url, ImageView imageView) {
        // 使用 Glide 渐显效果加载图片
        Glide.with(context)
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    /**
     * asBitmap decodes a single still frame, so an animated source appears static here, unlike
     * loadGif.
     */
    @Override
    public void loadGifAsBitmap(Context context, String url, ImageView imageView) {
        // 使用 Glide 加载图片
        Glide.with(context).asBitmap().load(url).into(imageView);
    }

    @Override
    public void loadGif(Context context, String url, ImageView imageView) {
        // 使用 Glide 加载动图
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public Bitmap getCacheBitmap(Context context, String url, int maxWidth, int maxHeight) throws Exception {
        // get() blocks the calling thread until Glide finishes decoding at most maxWidth by
        // maxHeight, so call this off the main thread; a failed load surfaces as the thrown
        // exception.
        return Glide.with(context)
                .asBitmap()
                .load(url)
                .submit(maxWidth, maxHeight)
                .get();
    }
}
