/*
 * Edits one advertisement record through a backend admin endpoint. onCreate fills the name, link,
 * web-view switch and image from the launching intent's extras. Each save action sends a single
 * key/value change for the ad id with the "ads_set" command on a worker thread, then returns to
 * the UI thread to pass on the server message. On code 1 it updates the confirmed field and adds a
 * flag plus the new value to the shared result intent. Image upload sends the picked file as
 * multipart, and delete sends "ads_delete" and closes the screen.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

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

public class ApiAdsQuery extends AppCompatActivity {
	/**
	 * Every request from this screen posts to this one admin script under the My.url base.
	 */
	private final String URL = My.url + "main/backend/ads/Admin.php";
    private Activity instance;
    private Context context;
    /**
     * Last confirmed web-view state; the switch handler always requests the opposite of this
     * value, not the switch's own checked state.
     */
    private boolean isWebView;
	/**
	 * One result intent is shared by every successful save, so its extras accumulate: after a name
	 * save and then a link save, the caller receives setName, name, setLink and link together.
	 */
	private Intent intent;
    /**
     * Name and link hold the last confirmed values, compared against the editors so that unchanged
     * text sends no request; adId identifies the record in every request.
     */
    private String name, link, adId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_ads_query);

        instance = this;
        context = this.getApplicationContext();
		
		intent = new Intent();
        
        // 获取传递的数据
        Intent optionIntent = getIntent();
        name = optionIntent.getStringExtra("name");
        link = optionIntent.getStringExtra("link");
        String image = optionIntent.getStringExtra("image");
        isWebView = optionIntent.getBooleanExtra("isWebView", false);
        adId = optionIntent.getStringExtra("id");
        
        // 赋值
        EditText nameEdit = findViewById(R.id.nameEdit);
        nameEdit.setText(name);
        EditText linkEdit = findViewById(R.id.linkEdit);
        linkEdit.setText(link);
        Switch isWebViewOpen = findViewById(R.id.isWebViewOpen);
        isWebViewOpen.setChecked(isWebView);
        ImageView images = findViewById(R.id.image);
		// An empty image extra, or one equal to the bare base URL, counts as no image, and the add
		// placeholder from the server is shown instead.
		if(image.equals("") || image.equals(My.url)) {
			Glide.with(context)
            .load(My.url + "file/public/add.png")
            .apply(My.requestOptions)
			.transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
            .into(images);
		} else {
			Glide.with(context)
            .load(image)
            .apply(My.requestOptions)
			.transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
            .into(images);
		}
    }
    
    public void saveName(View view) {
        EditText nameEdit = findViewById(R.id.nameEdit);
        String text = nameEdit.getText().toString();
        // Because name only changes when code 1 arrives, a failed save can be retried by pressing
        // again.
        if(!text.equals(name)) saveData("name", text);
    }
     
    public void saveLink(View view) {
        EditText linkEdit = findViewById(R.id.linkEdit);
        String text = linkEdit.getText().toString();
        if(!text.equals(link)) saveData("link", text);
    }
    
    public void isWebView(View view) {
        // Sends the inverse of the confirmed state: when the confirmed state is false it sends
        // "1", and on code 1 isWebView becomes true; on any failure it stays false and the switch
        // is reset to it.
        saveData("is_web_view", isWebView? "0" : "1");
    }
    
    private void saveData(String key, String value) {
        // The request runs off the UI thread, and every view update and setResult is posted back
        // with runOnUiThread.
        new Thread() {
            public void run() {
                try {
                    HttpBody data = new HttpBody()
                    .add("user", My.user)
                    .add("command", "ads_set")
                    .add("key", key)
                    .add("value", value)
                    .add("id", adId);
                    String result = Module.http(URL, data.build());
                    
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    String message = json.getString("msg");
                    runOnUiThread(() -> {
                        // Switch toggles show no server message, whether the save succeeds or the
                        // server refuses it; only the network and parse errors below are reported
                        // for that key.
                        if(!key.equals("is_web_view")) {
                            Module.ta(instance, message);
                        }
                        // Only code 1 counts as success; any other code leaves the confirmed
                        // fields and the result intent untouched.
                        if(code == 1) {
                            switch(key) {
                                case "name":
                                name = value;
                                intent.putExtra("setName", true);
                                intent.putExtra("name", value);
                                setResult(RESULT_OK, intent);
                                break;
                                case "link":
                                link = value;
                                intent.putExtra("setLink", true);
                                intent.putExtra("link", value);
                                setResult(RESULT_OK, intent);
                                break;
                                case "is_web_view":
                                // The stored flag is recovered from the string that was sent, so
                                // "1" maps to true and "0" to false.
                                isWebView = value.equals("1");
                                intent.putExtra("setWeb", true);
                                intent.putExtra("isWebView", value);
                                setResult(RESULT_OK, intent);
                                break;
                            }
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> 
                        Module.ta(instance, "请检查网络连接")
                    );
                } catch (JSONException e) {
                    runOnUiThread(() ->
                        Module.ta(instance, "请求数据加载失败")
                    );
                }
                // After every answer the web-view switch shows the last confirmed state.
                if(key.equals("is_web_view")) runOnUiThread(() -> ((Switch) findViewById(R.id.isWebViewOpen)).setChecked(isWebView));
            };
        }.start();
    }
    
    public void selectImage(View view) {
        // Module.checkStoragePermission decides whether the album opens; without permission the
        // user gets a message instead.
        if(Module.checkStoragePermission(this)) {
            EasyPhotos.createAlbum(this, false, new GlideEngine())
            .setGif(true)
            .setCompressionQuality(100)
            .start(new SelectCallback() {
                @Override
                public void onResult(ArrayList<Photo> photos, ArrayList<String> paths, boolean isOriginal) {
                    // Only the first returned path is uploaded.
                    String path = paths.get(0);
                    upload(path);
                }
            });
        } else {
            Module.ta(instance, "未开启存储权限");
        }
    }
    
    private void upload(String path) {
        Module.loadDialog(this);
        new Thread() {
            public void run() {
                try {
                    File file1 = new File(path);
                    HttpBody data = new HttpBody()
                    .add("user", My.user)
                    .add("command", "ads_set")
                    .add("key", "image")
                    .add("id", adId);
                    // The text fields go into the multipart builder from HttpBody. The picked file
                    // is added as part "file" under its own file name, with an image/jpg type
                    // whatever its real format.
                    MultipartBody.Builder buffer = data.getMultipartBuilder();
                    buffer.addFormDataPart("file", file1.getName(), RequestBody.create(MediaType.parse("image/jpg"), file1));
                    MultipartBody m = buffer.build();
                    String result = Module.http(URL, m);
                    
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    String message = json.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, message);
                        if(code == 1) {
                            ImageView images = findViewById(R.id.image);
                            // On success the preview loads the local path rather than a server
                            // URL, and that same path is returned to the caller as image.
                            Glide.with(context)
                            .load(path)
                            .into(images);
        					intent.putExtra("setImage", true);
        					intent.putExtra("image", path);
        					setResult(RESULT_OK, intent);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> 
                        Module.ta(instance, "请检查网络连接")
                    );
                } catch (JSONException e) {
                    runOnUiThread(() ->
                        Module.ta(instance, "请求数据加载失败")
                    );
                }
                // Reached after success or either caught failure, so the loading dialog opened at
                // the start of upload is closed in those cases.
                Module.endDialog();
            }
        }.start();
    }
    
    public void delete(View view) {
        // Nothing is sent until the confirmation callback handed to Module.dialog runs.
        Module.dialog(this, "确定要删除当前广告吗？", () -> {
            Module.loadDialog(this);
            new Thread() {
                public void run() {
                    try {
                        HttpBody data = new HttpBody()
                        .add("user", My.user)
                        .add("command", "ads_delete")
                        .add("id", adId);
                        String result = Module.http(URL, data.build());

                        JSONObject json = new JSONObject(result);
                        int code = json.getInt("code");
                        String message = json.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, message);
                            if(code == 1) {
        						// A fresh intent carries only the delete flag, so earlier setName
        						// or setImage extras from this screen are not returned once the ad
        						// is deleted, since the last setResult wins.
        						Intent intent = new Intent();
        						intent.putExtra("delete", true);
        						setResult(RESULT_OK, intent);
        						finish();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> 
                            Module.ta(instance, "请检查网络连接")
                        );
                    } catch (JSONException e) {
                        runOnUiThread(() ->
                            Module.ta(instance, "请求数据加载失败")
                        );
                    }
                    Module.endDialog();
                }
            }.start();
        }, "删除");
    }
    
    /**
     * Leaves with whatever result the last successful save or delete set.
     */
    public void end(View view) {
        finish();
    }
}
