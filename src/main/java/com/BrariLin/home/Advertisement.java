/*
 * Lets the user view and edit an advertisement: a link, an image and a flag for whether the link
 * opens as a web view. On start, loadData fetches the current values with command
 * advertisement_query and fills the link field, image and switch. set sends them back with command
 * advertisement_add as a multipart form, adding the picked image file only when one was chosen.
 * The fields isWebView and path carry state between these steps: loadData and check change
 * isWebView, image sets path, and set reads both. A successful save sets RESULT_OK for the
 * activity that started this one.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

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

import pl.droidsonroids.gif.GifImageView;

public class Advertisement extends AppCompatActivity {
    /**
     * Held so lambdas inside worker threads can pass the activity to Module helpers.
     */
    private Activity instance;
    /**
     * Application context used for Glide loads, so those requests are tied to the application
     * rather than to this activity.
     */
    private Context context;
    /**
     * Loaded from the server, flipped by check, and sent by set as "1" or "0".
     */
    private boolean isWebView = false;
    /**
     * Empty means no local image has been picked; set attaches a file only when this is non-empty,
     * and image opens the picker only while it is empty.
     */
    private String path = "";

    /**
     * Same endpoint for the query and the save; the command field tells them apart.
     */
    private final String URL = My.url + "main/user/UserOperate.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertisement);
        instance = this;
        context = getApplicationContext();

        GifImageView gifImageView = findViewById(R.id.load);
        gifImageView.setImageResource(R.drawable.load);
        // Shown here and hidden at the end of the loadData thread, whatever the outcome.
        findViewById(R.id.loadSpace).setVisibility(View.VISIBLE);

        loadData();
    }

    private void loadData(){
        new Thread(){
            public void run(){
                try {
                    RequestBody body = new HttpBody()
                            .add("user",My.user)
                            .add("command", "advertisement_query")
                            .build();

                    String json = Module.http(URL,body);

                    JSONObject json2 = new JSONObject(json);
                    if (json2.getInt("code") == 1){
                        // The data field holds a JSON string, so it is parsed again.
                        json2 = new JSONObject(json2.getString("data"));

                        String link = json2.getString("link");
                        String image = json2.getString("image");
                        // Only the exact string "1" counts as true; "0", "true" or any other value
                        // gives false.
                        isWebView = json2.getString("is_web_view").equals("1");

                        runOnUiThread(() -> {
                            EditText editText = findViewById(R.id.linkEdit);
                            editText.setText(link);

                            ImageView imageView = findViewById(R.id.image);

                            // An empty image value, or one equal to the bare My.url base, is
                            // treated as no image, and a placeholder from the server is shown
                            // instead.
                            if (image.equals("") || image.equals(My.url)){
                                Glide.with(context)
                                        .load(My.url + "file/public/add.png")
                                        .apply(My.requestOptions)
                                        .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                                        .into(imageView);
                            }else {
                                Glide.with(context)
                                        .load(image)
                                        .apply(My.requestOptions)
                                        .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                                        .into(imageView);
                            }

                            Switch sw = findViewById(R.id.isWebView);
                            // Sets the switch to the loaded value; afterwards each tap flips
                            // isWebView through check.
                            sw.setChecked(isWebView);
                        });
                    }else {
                        String msg = json2.getString("msg");
                        runOnUiThread(() -> Module.ta(instance,msg));
                    }
                }catch (IOException e){
                    // On a network failure the error view's action calls loadData again, which
                    // starts a fresh worker thread.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData()));
                }catch (JSONException e){
                    // On malformed JSON the error view gets a no-op action and the json_error
                    // text.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> {},false, getResources().getString(R.string.json_error)));
                }

                RelativeLayout relativeLayout = findViewById(R.id.loadSpace);
                runOnUiThread(() -> {
                    relativeLayout.setVisibility(View.GONE);
                });
            }
        }.start();
    }

    /**
     * The View parameter matches the signature Android uses for layout click handlers. Without
     * storage permission it only shows a toast and opens no picker.
     */
    public void image(View view){
        if (!Module.checkStoragePermission(this)){
            Toast.makeText(this,"未开启存储权限", Toast.LENGTH_SHORT).show();
            return;
        }

        // Once an image has been picked, path is non-empty and later taps do nothing.
        if (path.equals("")){
            EasyPhotos.createAlbum(this, false, new GlideEngine())
                    .setGif(true)
                    .setCompressionQuality(100)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, ArrayList<String> paths, boolean isOrig) {
                            // Only the first selected path is kept; it is previewed at once and
                            // uploaded later by set.
                            path = paths.get(0);

                            ImageView imageView = findViewById(R.id.image);
                            Glide.with(context).load(path).into(imageView);
                        }
                    });
        }
    }

    /**
     * Flips the flag without reading the switch, so the flag stays in step with the switch only if
     * each toggle calls this exactly once.
     */
    public void check(View view){
        isWebView = !isWebView;
    }

    public void set(View view){
        Module.loadDialog(this);

        new Thread(){
            public void run(){
                try {
                    EditText editText = findViewById(R.id.linkEdit);
                    String link = editText.getText().toString();

                    // The builder is kept unbuilt so the file part can be appended before build.
                    MultipartBody.Builder body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "advertisement_add")
                            .add("link",link)
                            .add("is_web_view", isWebView ? "1" : "0")
                            .getMultipartBuilder();

                    // The file part is named "file" and always labelled image/jpg, even when a GIF
                    // was picked.
                    if (!path.equals("")){
                        File file = new File(path);
                        body.addFormDataPart("file", file.getName(),RequestBody.create(MediaType.parse("image/jpg"), file));
                    }

                    MultipartBody requestBody = body.build();

                    String json = Module.http(URL,requestBody);

                    JSONObject json2 = new JSONObject(json);
                    // msg is read in every case and shown as a toast whether the save succeeded or
                    // not.
                    int code = json2.getInt("code");
                    String msg = json2.getString("msg");

                    runOnUiThread(() -> {
                        Module.ta(instance,msg);

                        // RESULT_OK is set only for code 1, with an empty intent; the activity
                        // stays open.
                        if (code == 1){
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                        }
                    });
                }catch (IOException e){
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e){
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }

                Module.endDialog();
            }
        }.start();
    }

    public void stats(View view){
        Intent intent = new Intent(this,AdvertisementStats.class);
        startActivity(intent);
    }

    public void end(View view){
        finish();
    }
}
