/*
 * Screen for writing a forum post with text and up to three images. The image slots appear one at
 * a time. The album callback fills slots starting at selectPosition and reveals the next slot;
 * each delete handler clears its slot and moves the visible delete button back one slot, while
 * selectNum tracks how many more images the album may return. issue posts the user, the text and
 * each filled path as file[] parts on a worker thread. isIssue blocks a second tap while the
 * request runs, and on code 1 the screen finishes with RESULT_OK.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.interent.GlideEngine;
import com.bumptech.glide.Glide;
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

public class Issue extends AppCompatActivity {
    /**
     * Constant passed to Module.loadingStart as its third argument.
     */
    private final int selectType = 1;
    private Activity instance;
    private Context context;
    private ImageView image1, image2, image3;
    private ImageView delete1, delete2, delete3;
    private CardView issueSpace;
    private TextView issueText;
    private EditText editText;
    private GifImageView loading;
    /**
     * An empty string marks an unused slot; the selectImage handlers and issue test for it rather
     * than for null.
     */
    private String image1Path = "", image2Path = "", image3Path = "";
    /**
     * selectNum is the remaining capacity out of three and is given to the album as its maximum
     * count; selectPosition is the next slot number, 1 to 3, that the callback fills. Each pick
     * lowers selectNum and raises selectPosition, and each delete reverses one of each. Example:
     * picking two images on a fresh screen leaves selectNum 1 and selectPosition 3.
     */
    private int selectNum = 3, selectPosition = 1;
    //判断是否正在请求接口
    private boolean isIssue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue);
        instance = this;
        context = getApplicationContext();

        image1 = findViewById(R.id.image1);
        image2 = findViewById(R.id.image2);
        image3 = findViewById(R.id.image3);
        delete1 = findViewById(R.id.delete1);
        delete2 = findViewById(R.id.delete2);
        delete3 = findViewById(R.id.delete3);
        issueSpace = findViewById(R.id.issueSpace);
        issueText = findViewById(R.id.issueText);
        loading = findViewById(R.id.loading);
        editText = findViewById(R.id.contentEdit);

        // Each slot starts with the add icon, and each delete icon is preloaded from the server;
        // visibility decides which of them the user sees.
        Glide.with(context).load(My.url + "file/public/add.png").into(image1);
        Glide.with(context).load(My.url + "file/public/delete.png").into(delete1);
        Glide.with(context).load(My.url + "file/public/add.png").into(image2);
        Glide.with(context).load(My.url + "file/public/delete.png").into(delete2);
        Glide.with(context).load(My.url + "file/public/add.png").into(image3);
        Glide.with(context).load(My.url + "file/public/delete.png").into(delete3);

        loading.setImageResource(R.drawable.loading2);

        //监听编辑框内容变化
        updateText();
    }

    //监听输入框内容更新
    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same empty/non-empty colour switch as elsewhere, applied here to the post button
                // card.
                if (editText.getText().toString().equals("")) {
                    //背景色变灰
                    issueSpace.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.lightBlue));
                } else {
                    //背景色变亮
                    issueSpace.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.light_blue));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    //选择第一张图片
    public void selectImage1(View view) {
        // Tapping a filled slot does nothing; only an empty slot opens the album.
        if (image1Path.equals("")) {
            selectImage();
        }
    }

    //选择第二张图片
    public void selectImage2(View view) {
        if (image2Path.equals("")) {
            selectImage();
        }
    }

    //选择第三张图片
    public void selectImage3(View view) {
        if (image3Path.equals("")) {
            selectImage();
        }
    }

    //选择图片
    public void selectImage() {
        // Without storage permission the album is not opened and a toast explains why.
        if (Module.checkStoragePermission(this)) {
            //调用图库选择API
            EasyPhotos.createAlbum(this, false, new GlideEngine())//参数说明：上下文，是否显示相机按钮，图片加载引擎
                    //设置可选最大数量
                    .setCount(selectNum)
                    //设置显示GIF
                    .setGif(true)
                    //设置关闭拼图菜单
                    .setPuzzleMenu(false)
                    //设置图片压缩比例
                    .setCompressionQuality(100)
                    //活动初始化
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, ArrayList<String> paths, boolean isOriginal) {
                            int num = photos.size();
                            // Capacity drops by the number of photos picked; with selectNum 3 and
                            // two picks it becomes 1, so the next album allows only one image.
                            selectNum = selectNum - num;
                            for (String path : paths) {
                                // Each path goes into the slot numbered by selectPosition. Case 1
                                // fills image1 and reveals image2. Case 2 fills image2, reveals
                                // image3 and hides delete1, so only the newest image shows a
                                // delete button. Case 3 fills image3 and hides delete2.
                                switch (selectPosition) {
                                    case 1:
                                        image1Path = path;
                                        Glide.with(context).load(path).into(image1);
                                        delete1.setVisibility(View.VISIBLE);
                                        image2.setVisibility(View.VISIBLE);
                                        break;
                                    case 2:
                                        image2Path = path;
                                        Glide.with(context).load(path).into(image2);
                                        delete2.setVisibility(View.VISIBLE);
                                        image3.setVisibility(View.VISIBLE);
                                        delete1.setVisibility(View.GONE);
                                        break;
                                    case 3:
                                        image3Path = path;
                                        Glide.with(context).load(path).into(image3);
                                        delete3.setVisibility(View.VISIBLE);
                                        delete2.setVisibility(View.GONE);
                                }
                                // Advances once per path; after three picks it reaches 4, which
                                // matches no case.
                                selectPosition++;
                            }
                        }
                    });
        } else {
            Module.ta(this, "未开启存储权限，无法跳转图库");
        }
    }

    /**
     * Clears slot 1, hides its delete button and slot 2, and restores the add icon. It returns one
     * unit of capacity and steps selectPosition back by one.
     */
    public void delete1(View view) {
        image1Path = "";
        delete1.setVisibility(View.GONE);
        image2.setVisibility(View.GONE);
        Glide.with(context).load(My.url + "file/public/add.png").into(image1);
        selectNum++;
        selectPosition--;
    }

    /**
     * Clearing slot 2 hides slot 3 and shows slot 1's delete button again, so deletion moves
     * backwards from the last filled slot.
     */
    public void delete2(View view) {
        image2Path = "";
        delete2.setVisibility(View.GONE);
        image3.setVisibility(View.GONE);
        Glide.with(context).load(My.url + "file/public/add.png").into(image2);
        delete1.setVisibility(View.VISIBLE);
        selectNum++;
        selectPosition--;
    }

    /**
     * Clearing slot 3 restores its add icon and shows slot 2's delete button again; slot 3 itself
     * stays visible.
     */
    public void delete3(View view) {
        image3Path = "";
        delete3.setVisibility(View.GONE);
        Glide.with(context).load(My.url + "file/public/add.png").into(image3);
        delete2.setVisibility(View.VISIBLE);
        selectNum++;
        selectPosition--;
    }

    /**
     * Ignored when the text is empty or a request is still running.
     */
    public void issue(View view) {
        String content = editText.getText().toString();
        if (!content.equals("")) {
            if (!isIssue) {
                // Set on the UI thread before the worker starts, so a second tap during the
                // request returns at once; the worker clears it once the response has been
                // handled.
                isIssue = true;
                //开启加载动画
                Module.loadingStart(loading, issueText, selectType);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            //请求接口
                            String url = My.url + "main/forum/Forum.php";

                            HttpBody httpBody = new HttpBody()
                                    .add("user", My.user)
                                    .add("command", "forum_issue")
                                    .add("content", content);

                            //获取请求体
                            MultipartBody.Builder multipartBody = httpBody.getMultipartBuilder();

                            // Only filled slots become parts. They are read on the worker thread
                            // at send time, and each is added under the repeated name file[] with
                            // type image/jpg.
                            if (!image1Path.equals("")) {
                                File file1 = new File(image1Path);
                                multipartBody.addFormDataPart("file[]", file1.getName(), RequestBody.create(MediaType.parse("image/jpg"), file1));
                            }

                            if (!image2Path.equals("")) {
                                File file2 = new File(image2Path);
                                multipartBody.addFormDataPart("file[]", file2.getName(), RequestBody.create(MediaType.parse("image/jpg"), file2));
                            }

                            if (!image3Path.equals("")) {
                                File file3 = new File(image3Path);
                                multipartBody.addFormDataPart("file[]", file3.getName(), RequestBody.create(MediaType.parse("image/jpg"), file3));
                            }

                            //发送请求
                            String rsp = Module.http(url, multipartBody.build());
                            //响应解析
                            JSONObject rspBody = new JSONObject(rsp);
                            // Code 1 counts as success: the message is shown, RESULT_OK is set
                            // with an empty intent, and the screen closes.
                            int code = rspBody.getInt("code");
                            String msg = rspBody.getString("msg");

                            runOnUiThread(() -> {
                                Module.ta(instance, msg);
                                if (code == 1) {
                                    Intent intent = new Intent();
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            });
                        } catch (IOException e) {
                            runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                        } catch (JSONException e) {
                            runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                        }
                        // Cleared after success or either caught failure, so the button accepts a
                        // new post while the screen stays open.
                        isIssue = false;
                        //关闭加载动画
                        runOnUiThread(() -> Module.loadingEnd(loading, issueText));
                    }
                }.start();
            }
        }
    }

    //结束当前活动
    public void end(View view) {
        finish();
    }

}
