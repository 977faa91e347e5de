/*
 * Screen that shows the current avatar and lets the user pick, crop and upload a new one. onCreate
 * runs the address from the head extra through Module.filter and loads it with Glide into the head
 * view, under a loading dialog that is closed by either Glide callback. select opens the
 * EasyPhotos album in crop mode when storage permission is granted, and hands the first returned
 * path to upload. upload posts that file as multipart data on a worker thread. On code 1 it shows
 * the new image, updates My.head and returns the path to the caller as the activity result.
 */
package com.BrariLin.home;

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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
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

public class HeadSet extends AppCompatActivity {
    /**
     * The activity itself, used for toasts and as the FragmentActivity the album is opened from.
     */
    private Activity instance;
    /**
     * Application context used for Glide requests and the permission check, so the loads follow
     * the application's lifecycle rather than this screen's.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.head_set);
        instance = this;
        context = getApplicationContext();

        //安卓大于6.0取消状态栏黑色设置
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //设置状态栏黑色背景
            Module.setStatusBarColor(this, getResources().getColor(R.color.black));
        }

        //取消重载布局显示
        CardView resetSpace = findViewById(R.id.resetSpace);
        resetSpace.setVisibility(View.GONE);

        //开启加载动画
        Module.loadDialog(instance);

        // getStringExtra returns null when the caller set no head extra; the value goes through
        // Module.filter before Glide loads it.
        String head = getIntent().getStringExtra("head");
        Glide.with(context)
                .load(Module.filter(head))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A failed load reveals the error area; returning false leaves Glide to
                        // run its own failure handling on the target.
                        findViewById(R.id.errorSpace).setVisibility(View.VISIBLE);
                        //结束加载动画
                        Module.endDialog();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        //结束加载动画
                        Module.endDialog();
                        // Returning false lets Glide put the drawable into the ImageView as usual.
                        return false;
                    }
                })
                .into(((ImageView) findViewById(R.id.head)));
    }

    public void select(View view) {
        // The album opens only with storage permission; without it a toast explains why nothing
        // happened.
        if (Module.checkStoragePermission(context)) {
            //调用图库选择API
            EasyPhotos.createAlbum((FragmentActivity) instance, false, new GlideEngine())
                    //设置裁切模式
                    .isCrop(true)
                    //设置关闭拼图菜单
                    .setPuzzleMenu(false)
                    //设置图片压缩比例
                    .setCompressionQuality(100)
                    //设置显示圆形图片
                    .setCircleDimmedLayer(true)
                    //活动初始化
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, ArrayList<String> paths, boolean isOriginal) {
                            // Only the first returned path is uploaded.
                            String path = paths.get(0);
                            upload(path);
                        }
                    });
        } else {
            Toast.makeText(instance, "未开启存储权限", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the loading dialog first, then builds and sends the multipart request on a new thread.
     */
    private void upload(String path) {
        Module.loadDialog(this);

        //新建线程
        new Thread() {
            @Override
            public void run() {
                try {
                    //请求接口
                    String url = My.url + "main/user/UserSet.php";
                    //文件路径
                    File file = new File(path);

                    // The user and command fields go into HttpBody first; its multipart builder
                    // then receives the file part, so a single request carries both.
                    HttpBody httpBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "head");

                    //获取请求体
                    MultipartBody.Builder multipartBody = httpBody.getMultipartBuilder();
                    // The picked file is sent under the field name file, with its own file name
                    // and the declared type image/jpg.
                    multipartBody.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
                    //发送请求
                    String rsp = Module.http(url, multipartBody.build());
                    //响应解析
                    JSONObject rspBody = new JSONObject(rsp);

                    // The response must hold an int code and a string msg; code 1 takes the
                    // success branch below.
                    int code = rspBody.getInt("code");
                    String msg = rspBody.getString("msg");

                    runOnUiThread(() -> {
                        //显示请求结果
                        Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
                        // On success the local path, not a server address, becomes the displayed
                        // image, My.head and the result extra.
                        if (code == 1) {
                            //图片设置
                            Glide.with(context).load(path).into((ImageView) findViewById(R.id.head));
                            //更改头像
                            My.head = path;
                            Intent intent = new Intent();
                            intent.putExtra("head", path);
                            // The launching activity receives the new path under head; when code
                            // is not 1 no result is set here.
                            setResult(Activity.RESULT_OK, intent);
                        }
                    });
                } catch (IOException e) {
                    // Network and parse failures each get their own toast, and the loading dialog
                    // is closed afterwards in either case.
                    runOnUiThread(() -> Toast.makeText(instance, "请检查网络连接", Toast.LENGTH_SHORT).show());
                } catch (JSONException e) {
                    runOnUiThread(() -> Toast.makeText(instance, "请求数据加载失败", Toast.LENGTH_SHORT).show());
                }
                //关闭加载动画
                Module.endDialog();
            }
        }.start();
    }

    //结束当前活动
    public void end(View view) {
        finish();
    }

}
