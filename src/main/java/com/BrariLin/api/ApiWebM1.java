/*
 * Lets the user edit one web template (title, name, link, three texts, an icon and two images) and
 * save it back over HTTP. onCreate binds the views, shows the page address for the current user
 * and calls loadData. loadData fetches the current values with the command template_content on a
 * worker thread and fills the views on the UI thread. selectIcon, selectImage1 and selectImage2
 * record in type which slot is being replaced, then open the photo picker. save posts everything
 * as a multipart form with the command template_set, attaching only newly picked files, and resets
 * the slot state after a success.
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

public class ApiWebM1 extends AppCompatActivity {
    private Context context;
    private Activity activity;
    /**
     * Slot name set by a select method just before the picker opens and read later in the picker
     * callback; only "icon", "image1" and "image2" are acted on.
     */
    private String type;
    /**
     * Local paths of newly picked files; an empty path means nothing new was picked for that slot,
     * so save attaches no file for it.
     */
    private String iconPath = "";
    private String image1Path = "";
    private String image2Path = "";
    /**
     * Per-slot values sent as the icon, image_1 and image_2 fields. They start as "1", "1" and
     * "2", become empty when a file is picked for that slot, and return to these values after a
     * successful save.
     */
    private String iconState = "1";
    private String image1State = "1";
    private String image2State = "2";
    /**
     * Sent as image_3 on every save; nothing on this screen changes it.
     */
    private final String image3State = "3";
    /**
     * Read from the launching intent's "id" extra and sent as the id field on save; it is null if
     * the extra is absent.
     */
    private String itemId;
    private EditText titleEdit;
    private EditText nameEdit;
    private EditText linkEdit;
    private EditText content1Edit;
    private EditText content2Edit;
    private EditText content3Edit;
    /**
     * Placeholder loaded into an image view when the server's value for that slot matches My.url.
     */
    private final String img = My.url + "file/public/add2.png";
    /**
     * One endpoint serves both loading and saving; the command field picks the action.
     */
    private final String URL = My.url + "main/backend/web/Admin.php";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_web_m1);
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
        ImageView back = findViewById(R.id.back);
        Glide.with(context).load(My.url + "file/api/web/m1_back.jpeg").apply(My.requestOptions).transition(withCrossFade(My.drawableCrossFadeFactory)).into(back);
        TextView url = findViewById(R.id.url);
        // The shown address is built from My.useUrl, not My.url, and carries the user as the u
        // parameter.
        url.setText(My.useUrl + "main/backend/web/m1.html?u=" + My.user);
        loadData();
    }
    private void loadData(){
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        // The overlay stays up until the last runOnUiThread in run hides it, which happens after a
        // success, a non-1 code or either caught exception.
        loadSpace.setVisibility(View.VISIBLE);
        new Thread(){
            public void run(){
                try {
                    RequestBody formBody = new HttpBody()
                        .add("user",My.user)
                        .add("command","template_content")
                        .build();
                    // Module.http blocks, which is why this runs on a new Thread; every view
                    // change is posted back with runOnUiThread.
                    String result = Module.http(URL,formBody);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if(code == 1){
                        // The data field is read as a string and parsed a second time; any missing
                        // key below throws JSONException and ends in the JSON error view.
                        jsonObject = new JSONObject(jsonObject.getString("data"));
                        String title = jsonObject.getString("title");
                        String name = jsonObject.getString("name");
                        // Image fields pass through Module.filter, and the result is compared with
                        // My.url below to choose between the stored image and the placeholder.
                        String icon = Module.filter(jsonObject.getString("icon"));
                        String link = jsonObject.getString("link");
                        String image1 = Module.filter(jsonObject.getString("image_1"));
                        String image2 = Module.filter(jsonObject.getString("image_2"));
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
                            // Example: if filter returns exactly My.url, img (add2.png) is shown;
                            // any other string is loaded as the image address.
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
                            ImageView image2Img = findViewById(R.id.image2);
                            if(!image2.equals(My.url)) {
                                Glide.with(context).load(image2).apply(My.requestOptions).transition(withCrossFade(My.drawableCrossFadeFactory)).into(image2Img);
                            }else{
                                Glide.with(context).load(img).apply(My.requestOptions).transition(withCrossFade(My.drawableCrossFadeFactory)).into(image2Img);
                            }
                        });
                    }else{
                        // For any code other than 1, the server's msg is shown and the views keep
                        // their layout defaults.
                        String message = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(activity,message));
                    }
                }catch (IOException e){
                    runOnUiThread(() -> {
                        RelativeLayout layout = findViewById(R.id.contentSpace);
                        // On a network failure the content is replaced by an error view whose
                        // action calls loadData again, so the user can retry the fetch.
                        Module.requestErrorView(layout,() -> loadData());
                    });
                }catch (JSONException e){
                    runOnUiThread(() -> {
                        RelativeLayout layout = findViewById(R.id.contentSpace);
                        // A parse failure uses the same error view but with an empty action, a
                        // false flag and the json_error text, so its action does nothing.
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
        // type must be set before selectImg, because the picker callback reads it later to decide
        // which slot receives the file.
        type = "icon";
        selectImg();
    }

    /*选择image1*/
    public void selectImage1(View view){
        type = "image1";
        selectImg();
    }

    /*选择image2*/
    public void selectImage2(View view){
        type = "image2";
        selectImg();
    }

    private void selectImg(){
        // Without storage permission the picker is not opened and only a notice that storage
        // permission is off is shown.
        if(Module.checkStoragePermission(context)) {
            // The cast holds because this class extends AppCompatActivity, which is a
            // FragmentActivity.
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
                                    // Clearing the state and storing the path together mark the
                                    // slot as replaced. Save then sends an empty icon field and
                                    // attaches this file.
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
                                case "image2":
                                    image2State = "";
                                    image2Path = picPath;
                                    ImageView image2 = findViewById(R.id.image2);
                                    Glide.with(context).load(image2Path).into(image2);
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
        // The dialog is closed by Module.endDialog at the end of run, after a success or either
        // caught exception.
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
                    // Text fields and slot states go in first; getMultipartBuilder returns the
                    // builder so that file parts can be appended after them.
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
                        // Every picked file goes under the same part name file[], in the fixed
                        // order icon, image1, image2. Example: with only image2 picked, the
                        // request has one file[] part and the fields icon="1", image_1="1",
                        // image_2="".
                        File iconFile = new File(iconPath);
                        formBody.addFormDataPart("file[]",iconFile.getName(), RequestBody.create(MediaType.parse("image/jpg"), iconFile));
                    }
                    /*image1*/
                    if(!image1Path.equals("")){
                        File image1File = new File(image1Path);
                        formBody.addFormDataPart("file[]",image1File.getName(), RequestBody.create(MediaType.parse("image/jpg"), image1File));
                    }
                    /*image2*/
                    if(!image2Path.equals("")){
                        File image2File = new File(image2Path);
                        formBody.addFormDataPart("file[]",image2File.getName(), RequestBody.create(MediaType.parse("image/jpg"), image2File));
                    }
                    RequestBody body = formBody.build();
                    // If this call or the parse fails, paths and states stay as they are, so
                    // pressing save again resends the same files.
                    String result = Module.http(URL,body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(activity,msg);
                        // Clearing the paths after success stops the next save from uploading the
                        // same files again. The states return to their starting values.
                        if(code == 1) {
                            iconPath = "";
                            image1Path = "";
                            image2Path = "";
                            iconState = "1";
                            image1State = "1";
                            image2State = "2";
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
        // Closes the screen without saving; unsaved edits in the fields are lost.
        finish();
    }
}
