/*
 * Shows a background image passed in the "back" extra and lets the user replace it with a cropped
 * photo that is uploaded to the server. onCreate opens the loading dialog and starts a Glide load
 * whose listener closes the dialog on success or failure, showing an error area on failure. select
 * opens an EasyPhotos album with cropping, and its callback passes the first chosen path to
 * upload, which posts it as multipart form data on a worker thread. A response code of 1 shows the
 * new image and sets RESULT_OK with the path, so the caller can update its copy.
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

public class Background extends AppCompatActivity {
    private Activity instance;
    private Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.background);
        instance=this;
        context=getApplicationContext();
        // Below API 23 the status bar is set to black through Module.setStatusBarColor; newer
        // versions leave it unchanged here.
        if(Build.VERSION.SDK_INT<23){
            Module.setStatusBarColor(this,getResources().getColor(R.color.black));
        }
        //启动加载
        Module.loadDialog(instance);
        //背景设置
        String back=getIntent().getStringExtra("back");
        // Both listener callbacks return false, so Glide still handles the target itself after the
        // dialog is closed: the image is set on success and the normal error handling runs on
        // failure.
        Glide.with(context)
                .load(Module.filter(back))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the error area becomes visible and the loading dialog opened
                        // above is closed.
                        findViewById(R.id.errorSpace).setVisibility(View.VISIBLE);
                        Module.endDialog();
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Module.endDialog();
                        return false;
                    }
                })
                .into((ImageView) findViewById(R.id.back));
    }
    public void select(View view) {
        if(Module.checkStoragePermission(context)){
            // The cast to FragmentActivity holds because AppCompatActivity extends it; cropping is
            // free-form and the result is kept at full quality.
            EasyPhotos.createAlbum((FragmentActivity) instance,false, new GlideEngine())
                    .isCrop(true)
                    .setPuzzleMenu(false)
                    .setCompressionQuality(100)
                    .setFreeStyleCropEnabled(true)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> resultPhotos,ArrayList<String> resultPaths,boolean isOriginal){
                            // Only the first path is used; the code expects at least one result
                            // whenever onResult fires.
                            String path=resultPaths.get(0);
                            upload(path);
                        }
                    });
        }else{
            Toast.makeText(instance,"未开启存储权限",Toast.LENGTH_SHORT).show();
        }
    }
    private void upload(String path){
        // The dialog opened here is closed by Module.endDialog at the end of the thread on every
        // outcome, since both catches fall through to it.
        Module.loadDialog(this);
        new Thread(){
            @Override
            public void run() {
                try {
                    String url=My.url+"main/user/UserSet.php";
                    File file=new File(path);
                    // The user and command=back fields are added through HttpBody, and the image
                    // is then appended as the "file" part under its own file name.
                    MultipartBody.Builder builder=new HttpBody()
                            .add("user",My.user)
                            .add("command","back")
                            .getMultipartBuilder();
                    // The part is labeled image/jpg regardless of the picked file's actual format.
                    builder.addFormDataPart("file",file.getName(),RequestBody.create(MediaType.parse("image/jpg"),file));
                    String result=Module.http(url,builder.build());
                    JSONObject json=new JSONObject(result);
                    int code=json.getInt("code");
                    String msg=json.getString("msg");
                    // code and msg are read on the worker thread before switching to the UI
                    // thread, and msg is shown for every response code.
                    runOnUiThread(() -> {
                        Toast.makeText(instance,msg,Toast.LENGTH_SHORT).show();
                        // Only on code 1 is the local file shown and returned to the caller;
                        // the result carries the path in "back".
                        if(code==1){
                            // The local file is displayed directly rather than fetched again from
                            // the server.
                            Glide.with(context).load(path).into((ImageView) findViewById(R.id.back));
                            Intent intent=new Intent();
                            intent.putExtra("back",path);
                            // The result is set without finishing, so the activity stays open and
                            // the caller receives the path only when the user leaves with end or
                            // back.
                            setResult(RESULT_OK,intent);
                        }
                    });
                } catch (IOException e) {
                    // IOException covers network failures from Module.http.
                    runOnUiThread(() -> Toast.makeText(instance,"请检查网络连接",Toast.LENGTH_SHORT).show());
                } catch (JSONException e){
                    // JSONException covers a reply that is not JSON or lacks the code or msg key.
                    runOnUiThread(() -> Toast.makeText(instance,"请求数据加载失败",Toast.LENGTH_SHORT).show());
                }
                Module.endDialog();
            }
        }.start();
    }
    public void end(View view) {
        finish();
    }
}
