/*
 * Lets an admin view and change another user's avatar. onCreate reads the "head" image and the
 * target "user" from the intent and loads the image with Glide behind a loading dialog. select
 * opens an album picker with cropping and passes the first chosen path to upload, which sends the
 * file as a multipart user_head request. reset asks for confirmation and sends reset_head. Each
 * success shows the new image and returns it under "head" in a result Intent: a local path after
 * upload, a server-supplied value after reset.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.interent.GlideEngine;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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

public class ApiHeadSet extends AppCompatActivity {

    /**
     * Upload and reset both post to this user-admin endpoint and name the target user with
     * api_user.
     */
    private final String URL = My.url + "main/backend/user/AdminUser.php";
    private Context context;
    /**
     * The user whose avatar changes, sent as api_user and kept separate from My.user, which is
     * sent under user.
     */
    private String user;
    private Activity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.head_set);
        instance = this;
        // Glide.with on the application context ties image requests to the application lifecycle
        // rather than to this activity's.
        context = getApplicationContext();

        if(Build.VERSION.SDK_INT < 23) {
            Module.setStatusBarColor(this, getResources().getColor(R.color.black));
        }
        // This dialog is closed by whichever Glide listener callback fires first.
        Module.loadDialog(instance);

        Intent intent = getIntent();
        String head = intent.getStringExtra("head");
        user = intent.getStringExtra("user");

        Glide.with(context).load(Module.filter(head)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // On failure, the errorSpace is shown as well as the dialog being closed.
                LinearLayout error = findViewById(R.id.errorSpace);
                error.setVisibility(View.VISIBLE);
                Module.endDialog();
                // Returning false leaves Glide's normal handling in place, so the target still
                // receives its result or error drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                Module.endDialog();
                return false;
            }
        }).into(((ImageView)findViewById(R.id.head)));
    }

    public void select(View view) {
        // Without storage permission, no picker opens and only a toast is shown.
        if(Module.checkStoragePermission(context)) {
            // The cast works because AppCompatActivity is a FragmentActivity. The album crops with
            // a circular dimmed layer and keeps compression quality at 100.
            EasyPhotos.createAlbum((FragmentActivity)instance,false,new GlideEngine())
                    .isCrop(true)
                    .setPuzzleMenu(false)
                    .setCompressionQuality(100)
                    .setCircleDimmedLayer(true)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, ArrayList<String> paths, boolean isOriginal) {
                            // Only the first returned path is uploaded.
                            String resultPath = paths.get(0);
                            upload(resultPath);
                        }
                    });
        }
        else Toast.makeText(instance, "未开启存储权限", Toast.LENGTH_SHORT).show();
    }

    private void upload(String path) {
        // Closed by the endDialog after the try block, which runs on the worker thread after
        // success or after either caught failure.
        Module.loadDialog(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = new File(path);
                    // HttpBody's text fields go into a multipart builder so that the file part can
                    // be added beside them.
                    MultipartBody.Builder builder = new HttpBody()
                            .add("user", My.user)
                            .add("command", "user_head")
                            .add("api_user",user)
                            .getMultipartBuilder();
                    // The file is sent under the field name file, with its own file name and an
                    // image/jpg media type.
                    builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));

                    String result = Module.http(URL,builder.build());
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    runOnUiThread(() -> {
                        Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
                        if(code == 1) {
                            // On success, the local file is shown and returned rather than a
                            // server URL, so the caller receives the picked path under head.
                            Glide.with(context).load(path).into(((ImageView)findViewById(R.id.head)));
                            Intent intent = new Intent();
                            intent.putExtra("head",path);
                            setResult(RESULT_OK,intent);
                        }
                    });
                }
                catch (IOException e) {
                    runOnUiThread(() -> Toast.makeText(instance, "请检查网络连接", Toast.LENGTH_SHORT).show());
                }
                catch (JSONException e) {
                    runOnUiThread(() -> Toast.makeText(instance, "请求数据加载失败", Toast.LENGTH_SHORT).show());
                }
                Module.endDialog();
            }
        }.start();
    }

    public void reset(View view) {
        // Nothing is sent unless the confirmation dialog runs this action.
        Module.dialog(this, "确定要重置该用户的头像为默认头像吗？", () -> {
            Module.loadDialog(this);
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "reset_head")
                                .add("api_user",user)
                                .build();
                        String result = Module.http(URL,body);
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");

                        runOnUiThread(() -> {
                            Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
                            if(code == 1) {
                                // getString throws a checked JSONException that cannot escape a
                                // Runnable, so it is caught here instead of by the outer handler.
                                try {
                                    // The reset reply carries the new head in data, and that value
                                    // is both displayed and returned.
                                    String newHead = jsonObject.getString("data");
                                    Glide.with(context).load(newHead).into(((ImageView)findViewById(R.id.head)));
                                    Intent intent = new Intent();
                                    intent.putExtra("head",newHead);
                                    setResult(RESULT_OK,intent);
                                }
                                catch (JSONException e) {
                                    Toast.makeText(instance, "请求数据加载失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    catch (IOException e) {
                        runOnUiThread(() -> Toast.makeText(instance, "请检查网络连接", Toast.LENGTH_SHORT).show());
                    }
                    catch (JSONException e) {
                        runOnUiThread(() -> Toast.makeText(instance, "请求数据加载失败", Toast.LENGTH_SHORT).show());
                    }
                    // As in upload, the dialog closes after success or after either caught
                    // failure.
                    Module.endDialog();
                }
            }.start();
        });
    }

    public void end(View view) {
        instance.finish();
    }
}
