/*
 * Form screen for creating an ad. It collects a name, a link, a web-view flag and an optional
 * image chosen through EasyPhotos. add sends a multipart ads_add request to the same Admin.php
 * endpoint on a worker thread. On code 1 it returns RESULT_OK with an empty Intent and finishes,
 * which leads ApiAds to reload its list.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.interent.GlideEngine;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiAdsAdd extends AppCompatActivity {
    private Activity instance;
    private Context context;

    /**
     * Flipped on every call rather than read from a view, so it matches the on-screen toggle only
     * if each tap calls isWebView exactly once. It is sent as "1" or "0".
     */
    private boolean isWebView = false;
    /**
     * An empty path means no image was picked, and then add leaves out the file part.
     */
    private String path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_ads_add);
        instance = this;
        context = getApplicationContext();
        ImageView image = findViewById(R.id.image);
        Glide.with(context)
                .load(My.url + "file/public/add.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(image);
    }

    public void isWebView(View view) {
        isWebView = !isWebView;
    }

    public void add(View view) {
        // The dialog opens before the thread starts, and Module.endDialog runs after success or
        // after either caught failure.
        Module.loadDialog(this);
        new Thread() {
            @Override
            public void run() {
                EditText nameEdit = findViewById(R.id.nameEdit);
                String name = nameEdit.getText().toString();
                EditText linkEdit = findViewById(R.id.linkEdit);
                String link = linkEdit.getText().toString();
                String isWeb = isWebView ? "1" : "0";
                try {
                    String URL = My.url + "main/backend/ads/Admin.php";
                    MultipartBody.Builder builder = new HttpBody()
                            .add("user", My.user)
                            .add("command", "ads_add")
                            .add("name", name)
                            .add("link", link)
                            .add("is_web_view", isWeb)
                            .getMultipartBuilder();
                    // The picked file is attached under the field file with its own name, always
                    // labelled image/jpg whatever its real type.
                    if (!path.equals("")) {
                        File file = new File(path);
                        builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
                    }
                    String data = Module.http(URL, builder.build());
                    final JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // The server's msg is shown for both success and failure, but only code 1 sets
                    // the result and closes the screen, so a failed add keeps the form filled in.
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "请检查网络连接");
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "请求数据加载失败");
                    });
                }
                Module.endDialog();
            }
        }.start();
    }

    public void selectImage(View view) {
        // Without storage permission only a message is shown and the album is never opened.
        if (Module.checkStoragePermission(this)) {
            EasyPhotos.createAlbum(this, false, new GlideEngine())
                    .setGif(true)
                    .setCompressionQuality(100)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, ArrayList<String> paths, boolean isOriginal) {
                            // Only the first returned path is kept, and the preview loads from
                            // that local path.
                            path = paths.get(0);
                            ImageView image = findViewById(R.id.image);
                            Glide.with(context)
                                    .load(path).into(image);
                        }
                    });
        } else {
            Module.ta(instance, "未开启存储权限");
        }
    }

    public void end(View view) {
        finish();
    }
}
