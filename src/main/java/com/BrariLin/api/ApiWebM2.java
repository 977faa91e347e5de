/*
 * Lets the user edit a web template with one icon, one image and three texts, then save it over
 * HTTP. onCreate binds the views, shows the page address for the current user and starts loadData.
 * loadData runs the template_content request on a worker thread and fills the fields and the two
 * image views on the UI thread. selectIcon and selectImage1 store the target slot in type before
 * opening the picker, whose callback keeps the picked path and clears that slot's state. save
 * sends a multipart template_set request, appending only newly picked files, and restores the
 * states when the server returns code 1.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.interent.GlideEngine;
import com.bumptech.glide.Glide;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class ApiWebM2 extends AppCompatActivity {
    private Context context;
    private Activity activity;
    /**
     * Written by the select methods and read in the picker callback; only "icon" and "image1" are
     * handled.
     */
    private String type;
    /**
     * Paths of files picked since the last successful save; empty means save adds no file for that
     * slot.
     */
    private String iconPath = "";
    private String image1Path = "";
    /**
     * Sent as the icon and image_1 fields. Each starts as "1", is set to empty when a file is
     * picked for its slot, and goes back to "1" after a successful save.
     */
    private String iconState = "1";
    private String image1State = "1";
    /**
     * image_2 and image_3 are sent unchanged as "2" and "3" on every save; this screen has no slot
     * for them.
     */
    private final String image2State = "2";
    private final String image3State = "3";
    /**
     * The launching intent's "id" extra, sent as the id field; it is null when the extra is
     * missing.
     */
    private String itemId;
    private EditText titleEdit;
    private EditText nameEdit;
    private EditText linkEdit;
    private EditText content1Edit;
    private EditText content2Edit;
    private EditText content3Edit;
    /**
     * Placeholder used when the server's filtered image value equals My.url.
     */
    private final String img = My.url + "file/public/add2.png";
    /**
     * Both loading and saving post to this address and differ only in the command field.
     */
    private final String URL = My.url + "main/backend/web/Admin.php";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_web_m2);
        activity = this;
        context = getApplicationContext();
        itemId = getIntent().getStringExtra("id");
        titleEdit = findViewById(R.id.titleEdit);
        nameEdit = findViewById(R.id.nameEdit);
        linkEdit = findViewById(R.id.linkEdit);
        content1Edit = findViewById(R.id.content1Edit);
        content2Edit = findViewById(R.id.content2Edit);
        content3Edit = findViewById(R.id.content3Edit);
        GifImageView gifImageView = findViewById(R.id.load);
        gifImageView.setImageResource(R.drawable.load);
        TextView url = findViewById(R.id.url);
        // The shown address uses My.useUrl and adds the current user as the u parameter.
        url.setText(My.useUrl + "main/backend/web/m2.html?u=" + My.user);
        loadData();
    }
    private void loadData(){
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        // Hidden again by the final runOnUiThread in run, whichever way the request ended.
        loadSpace.setVisibility(View.VISIBLE);
        new Thread(){
            public void run(){
                try {
                    RequestBody formBody = new HttpBody()
                        .add("user",My.user)
                        .add("command","template_content")
                        .build();
                    // A blocking network call, so it stays off the UI thread; results reach the
                    // views through runOnUiThread.
                    String result = Module.http(URL,formBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if(code == 1){
                        // data is taken as a string and parsed again; a missing key throws
                        // JSONException and leads to the JSON error view.
                        jsonObject = new JSONObject(jsonObject.getString("data"));
                        String title = jsonObject.getString("title");
                        String name = jsonObject.getString("name");
                        // The filtered value is compared with My.url below. Example: a value equal
                        // to My.url shows add2.png, any other value is loaded as the image.
                        String icon = Module.filter(jsonObject.getString("icon"));
                        String link = jsonObject.getString("link");
                        String image1 = Module.filter(jsonObject.getString("image_1"));
                        String content1 = jsonObject.getString("content_1");
                        String content2 = jsonObject.getString("content_2");
                        String content3 = jsonObject.getString("content_3");
                        runOnUiThread(() -> {
                            content1Edit.setText(content1);
                            content2Edit.setText(content2);
                            content3Edit.setText(content3);
                            titleEdit.setText(title);
                            nameEdit.setText(name);
                            linkEdit.setText(link);
                            ImageView iconImg = findViewById(R.id.icon);
                            if(!icon.equals(My.url)) {
                                Glide.with(context).load(icon).apply(My.requestOptions).transition(withCrossFade(My.drawableCrossFadeFactory)).into(iconImg);
                            }else{
                                Glide.with(context).load(img).apply(My.requestOptions).transition(withCrossFade(My.drawableCrossFadeFactory)).into(iconImg);
                            }
                            ImageView image1Img = findViewById(R.id.image1);
                            if(!image1.equals(My.url)) {
                                Glide.with(context).load(image1).apply(My.requestOptions).transition(withCrossFade(My.drawableCrossFadeFactory)).into(image1Img);
                            }else{
                                Glide.with(context).load(img).apply(My.requestOptions).transition(withCrossFade(My.drawableCrossFadeFactory)).into(image1Img);
                            }
                        });
                    }else{
                        // With a code other than 1, only the server's msg is shown and the fields
                        // are left untouched.
                        String message = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(activity,message));
                    }
                }catch (IOException e){
                    runOnUiThread(() -> {
                        RelativeLayout layout = findViewById(R.id.contentSpace);
                        // A network failure shows an error view whose action reruns loadData.
                        Module.requestErrorView(layout,() -> loadData());
                    });
                }catch (JSONException e){
                    runOnUiThread(() -> {
                        RelativeLayout layout = findViewById(R.id.contentSpace);
                        // A parse failure shows the error view with an empty action and the
                        // json_error text, so its action does nothing.
                        Module.requestErrorView(layout, () -> {
                        },false,getResources().getString(R.string.json_error));
                    });
                }
                runOnUiThread(() -> {
                    loadSpace.setVisibility(View.GONE);
                });
            }
        }.start();
    }

    /*选择icon*/
    public void selectIcon(View view){
        // Must come before selectImg, because the callback reads type only after the user picks a
        // photo.
        type = "icon";
        selectImg();
    }

    /*选择image1*/
    public void selectImage1(View view){
        type = "image1";
        selectImg();
    }

    private void selectImg(){
        // Without storage permission a notice that storage permission is off is shown and no
        // picker opens.
        if(Module.checkStoragePermission(context)) {
            EasyPhotos.createAlbum((FragmentActivity) activity, false, new GlideEngine())
                    .setPuzzleMenu(false)
                    .setCompressionQuality(100)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<com.huantansheng.easyphotos.models.album.entity.Photo> photos, ArrayList<String> paths, boolean isOriginalPhoto) {
                            // Only the first returned path is used.
                            String picPath = paths.get(0);
                            switch (type){
                                case "icon":
                                    // Emptying the state and keeping the path mark the icon as
                                    // replaced; save then sends icon="" and attaches this file.
                                    iconState = "";
                                    iconPath = picPath;
                                    ImageView icon = findViewById(R.id.icon);
                                    Glide.with(context).load(iconPath).into(icon);
                                    break;
                                case "image1":
                                    image1State = "";
                                    image1Path = picPath;
                                    ImageView image1 = findViewById(R.id.image1);
                                    Glide.with(context).load(image1Path).into(image1);
                                    break;
                            }
                        }
                    });
        }else{
            Module.ta(activity,"未开启存储权限");
        }
    }

    /*保存数据*/
    public void save(View view){
        // Module.endDialog at the end of run closes this dialog after a success or a caught error.
        Module.loadDialog(activity);
        new Thread(){
            public void run(){
                try {
                    String title = titleEdit.getText().toString();
                    String name = nameEdit.getText().toString();
                    String link = linkEdit.getText().toString();
                    String content1 = content1Edit.getText().toString();
                    String content2 = content2Edit.getText().toString();
                    String content3 = content3Edit.getText().toString();
                    // All text fields and slot states are added before the builder is taken, so
                    // file parts come after them.
                    MultipartBody.Builder formBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","template_set")
                            .add("title",title)
                            .add("name",name)
                            .add("link",link)
                            .add("content_1",content1)
                            .add("content_2",content2)
                            .add("content_3",content3)
                            .add("id",itemId)
                            .add("icon",iconState)
                            .add("image_1",image1State)
                            .add("image_2",image2State)
                            .add("image_3",image3State)
                            .getMultipartBuilder();
                    /*icon*/
                    if(!iconPath.equals("")){
                        // Picked files share the part name file[] and are added icon first, then
                        // image1. Example: with only the icon picked, the request has one file[]
                        // part with icon="" and image_1="1".
                        File iconFile = new File(iconPath);
                        formBody.addFormDataPart("file[]",iconFile.getName(), RequestBody.create(MediaType.parse("image/jpg"), iconFile));
                    }
                    /*image1*/
                    if(!image1Path.equals("")){
                        File image1File = new File(image1Path);
                        formBody.addFormDataPart("file[]",image1File.getName(), RequestBody.create(MediaType.parse("image/jpg"), image1File));
                    }
                    RequestBody body = formBody.build();
                    // On a network or parse failure, paths and states are left set, so the next
                    // save resends the same files.
                    String result = Module.http(URL,body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(activity,msg);
                        // After success the paths are emptied, so the same files are not resent on
                        // the next save. The states return to "1".
                        if(code == 1) {
                            iconPath = "";
                            image1Path = "";
                            iconState = "1";
                            image1State = "1";
                        }
                    });
                }catch (IOException e){
                    runOnUiThread(() -> Module.ta(activity,"请检查网络连接"));
                }catch (JSONException e){
                    runOnUiThread(() -> Module.ta(activity,"请求数据加载失败"));
                }
                Module.endDialog();
            }
        }.start();
    }

    /*返回*/
    public void end(View view){
        // Closes the screen; edits not yet saved are dropped.
        finish();
    }
}
