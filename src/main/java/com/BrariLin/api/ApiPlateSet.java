/*
 * Loads one forum plate, identified by the "id" intent extra, and lets the user edit its name,
 * content, user, type and icon. loadData queries the server with command plate_query on a worker
 * thread, then fills the four text fields and the icon image on the UI thread. Each save handler
 * compares a field's text with the last value known to the server and sends plate_set only when it
 * differs. Each successful save updates that cached value and adds a flag and the new value to one
 * shared result Intent, so the caller receives every edit made while the screen was open.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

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

public class ApiPlateSet extends AppCompatActivity {
    
    /**
     * One endpoint serves both the query and every update; the "command" form field selects the
     * action.
     */
    private final String URL = My.url + "main/backend/forum/AdminPlate.php";
    private Context context;
    private Activity instance;
    /**
     * These hold the last values known to match the server, and the save handlers compare input
     * against them. They stay null until loadData succeeds, so a save made earlier sends any text,
     * because equals(null) is false.
     */
    private String plateId, name, content, user, type;
    /**
     * This single Intent is reused as the activity result, so extras from several successful saves
     * accumulate and reach the caller together.
     */
    private Intent intent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_plate_set);
        instance = this;
        // The application context is handed to Glide, so image loads follow the application
        // lifecycle rather than this activity's.
        context = getApplicationContext();
        
        // 获取传值
        plateId = getIntent().getStringExtra("id");
        // It is created once here rather than in each save, which keeps extras added by earlier
        // saves.
        intent = new Intent();
        
        // 设置gif
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        
        // 请求数据
        loadData();
    }
    
    /**
     * This shows the loading overlay, fetches the plate off the UI thread, and posts every view
     * change back through runOnUiThread.
     */
    private void loadData() {
        // 加载界面
        final RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);
        
        // 请求网络数据
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "plate_query")
                            .add("id", plateId)
                            .build();
                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        // "data" is read as a string and parsed again, so the payload arrives as
                        // nested JSON text.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        String icon = Module.filter(data.getString("icon"));
                        // These fields are written on the worker thread and read later by the save
                        // handlers on the UI thread.
                        name = data.getString("name");
                        content = data.getString("content");
                        user = data.getString("user");
                        type = data.getString("type");
                        runOnUiThread(() -> {
                            ((EditText) findViewById(R.id.nameEdit)).setText(name);
                            ((EditText) findViewById(R.id.contentEdit)).setText(content);
                            ((EditText) findViewById(R.id.userEdit)).setText(user);
                            ((EditText) findViewById(R.id.typeEdit)).setText(type);
                            ImageView imageView = findViewById(R.id.icon);
                            // 无图标时显示默认图片
                            String iconUrl = icon.equals(My.url) ? My.url + "file/public/add.png" : icon;
                            Glide.with(context)
                                    .load(iconUrl)
                                    .apply(My.requestOptions)
                                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                                    .into(imageView);
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // On a network failure the content area is swapped for an error view whose
                    // retry callback runs loadData again.
                    runOnUiThread(() -> Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> ApiPlateSet.this.loadData()));
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        // A parse failure gets an error view with an empty callback, so there is
                        // nothing to retry.
                        Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error));
                    });
                }
                // This runs after the success path and after either caught exception, so the
                // overlay is hidden in all of these cases.
                runOnUiThread(() -> {
                    loadSpace.setVisibility(View.GONE);
                });
            }
        }.start();
    }
    
    /**
     * The name is sent only when it has changed and is not empty. For example, with a loaded name
     * "A", input "A" or "" sends nothing. Content and type, by contrast, may be cleared.
     */
    public void saveName(View view) {
        String newName = ((EditText) findViewById(R.id.nameEdit)).getText().toString();
        if (!newName.equals(name) && !newName.equals("")) {
            saveData("name", newName);
        }
    }
    
    public void saveContent(View view) {
        String intro = ((EditText) findViewById(R.id.contentEdit)).getText().toString();
        if (!intro.equals(content)) {
            saveData("content", intro);
        }
    }
    
    /**
     * Like the name, the user field cannot be saved as empty.
     */
    public void saveUser(View view) {
        String intro = ((EditText) findViewById(R.id.userEdit)).getText().toString();
        if (!intro.equals(user) && !intro.equals("")) {
            saveData("user", intro);
        }
    }
    
    public void saveType(View view) {
        String intro = ((EditText) findViewById(R.id.typeEdit)).getText().toString();
        if (!intro.equals(type)) {
            saveData("type", intro);
        }
    }
    
    /**
     * s is the server-side key and v its new value. The four handlers pass only name, content,
     * user or type, and those are the only keys the success switch handles.
     */
    private void saveData(String s, String v) {
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "plate_set")
                            .add("key", s)
                            .add("value", v)
                            .add("id", plateId)
                            .build();
                    
                    String result = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    // msg is read before code is checked, so a reply without "msg" lands in the
                    // JSON catch even when code is 1.
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        // 请求成功后修改本地数据
                        if (code == 1) {
                            // Updating the cached field makes a repeat save of the same text a
                            // no-op. The extras added here tell the caller which fields changed.
                            switch (s) {
                                case "name":
                                    name = v;
                                    // 回传数据
                                    intent.putExtra("nameSet", true);
                                    intent.putExtra("name", v);
                                    // setResult is called again with the same Intent on each save,
                                    // so the result always carries every flag set so far.
                                    setResult(Activity.RESULT_OK, intent);
                                    break;
                                case "content":
                                    content = v;
                                    // 回传数据
                                    intent.putExtra("contentSet", true);
                                    intent.putExtra("content", v);
                                    setResult(Activity.RESULT_OK, intent);
                                    break;
                                case "user":
                                    user = v;
                                    // 回传数据
                                    intent.putExtra("userSet", true);
                                    intent.putExtra("user", v);
                                    setResult(Activity.RESULT_OK, intent);
                                    break;
                                case "type":
                                    type = v;
                                    // 回传数据
                                    intent.putExtra("typeSet", true);
                                    intent.putExtra("type", v);
                                    setResult(Activity.RESULT_OK, intent);
                                    break;
                            }
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start();
    }
    
    /**
     * Without storage permission only a toast is shown. Otherwise the album opens with cropping
     * enabled and compression quality 100, and the chosen image is uploaded.
     */
    public void selectImage(View view) {
        if (Module.checkStoragePermission(context)) {
            EasyPhotos.createAlbum((FragmentActivity) instance, false, new GlideEngine())
                    .setPuzzleMenu(false)
                    .isCrop(true)
                    .setCompressionQuality(100)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, ArrayList<String> paths, boolean isOriginal) {
                            // Only the first selected path is uploaded.
                            String path = paths.get(0);
                            uploadImage(path);
                        }
                    });
        } else {
            Module.ta(instance, "未开启存储权限");
        }
    }
    
    /**
     * A loading dialog stays open while the image is sent as multipart. The request reuses the
     * plate_set form fields with key "icon" and adds the file as its own part.
     */
    private void uploadImage(final String path) {
        Module.loadDialog(instance);
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = new File(path);
                    MultipartBody.Builder multipartBuilder = new HttpBody()
                            .add("user", My.user)
                            .add("command", "plate_set")
                            .add("key", "icon")
                            .add("id", plateId)
                            .getMultipartBuilder();
                    // The part is always named "file" and typed image/jpg, whatever the picked
                    // file's format.
                    multipartBuilder.addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse("image/jpg"), file));
                    
                    String result = Module.http(URL, multipartBuilder.build());
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            ImageView imageView = findViewById(R.id.icon);
                            // After a successful upload, the image view loads the local file
                            // rather than a server URL.
                            Glide.with(context)
                                    .load(path)
                                    .into(imageView);
                            // 回传数据
                            intent.putExtra("iconSet", true);
                            // The caller receives the local file path as "icon", not a server
                            // address.
                            intent.putExtra("icon", path);
                            setResult(Activity.RESULT_OK, intent);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
                // This runs after the success path and after either caught exception, so the
                // dialog from uploadImage is closed in each of these cases.
                Module.endDialog();
            }
        }.start();
    }
    
    /**
     * Finishing delivers whatever result the saves have set. If none succeeded, setResult was
     * never called and Android reports RESULT_CANCELED.
     */
    public void end(View view) {
        finish();
    }
}
