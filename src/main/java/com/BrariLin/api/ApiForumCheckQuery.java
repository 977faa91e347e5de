/*
 * Shows one post under review, chosen by the "id" extra, and lets the reviewer delete or pass it.
 * loadData fetches the post on a background thread, then fills the text views, the avatar and up
 * to three images, recording the image paths in IMAGE_LIST for the tap handlers. deleteForum,
 * after a confirm dialog, and check send their command for the same id; on code 1 each sets
 * RESULT_OK and finishes, which the list screen reads to remove the row. Network failures while
 * loading offer a retry through Module.requestErrorView.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiForumCheckQuery extends AppCompatActivity {
    /**
     * Activity reference used by lambdas for toasts and the image viewer; context is the
     * application context used by Glide and for image sizes.
     */
    private Activity instance;
    private Context context;
    // 接收上一个传递过来的id
    private String forumId;
    // 图片列表
    private final ArrayList<String> IMAGE_LIST = new ArrayList<>();
    // 图片显示布局
    private RecyclerView rv;

    // 接口地址
    public final String api = My.url + "main/backend/forum/AdminForum.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_forum_check_query);

        instance = this;
        context = getApplicationContext();
        // Read once and sent unchanged with the load, delete and pass requests.
        forumId = getIntent().getStringExtra("id");

        // 加载条播放
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        rv = findViewById(R.id.rv);

        loadData();
    }

    // 加载数据
    private void loadData() {
        // The spinner is shown at the start of every load, so a retry from the error view shows it
        // again.
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "forum_query")
                            .add("id", forumId)
                            .build();
                    String back = Module.http(api, body);
                    JSONObject object = new JSONObject(back);
                    int code = object.getInt("code");
                    if (code == 1) {
                        // data arrives as a JSON string and is parsed a second time; any missing
                        // key makes getString throw, which goes to the JSONException handler
                        // instead of showing a partial post.
                        JSONObject response = new JSONObject(object.getString("data"));
                        String head = Module.filter(response.getString("head"));
                        String image_1 = Module.filter(response.getString("image_1"));
                        String image_2 = Module.filter(response.getString("image_2"));
                        String image_3 = Module.filter(response.getString("image_3"));
                        String name = response.getString("name");
                        String title = response.getString("title");
                        String content = response.getString("content");
                        String time = response.getString("time");

                        runOnUiThread(() -> {
                            // 给每个界面赋值
                            TextView name_1 = findViewById(R.id.name);
                            name_1.setText(name);

                            TextView title_1 = findViewById(R.id.title);
                            title_1.setText(title);

                            TextView content_1 = findViewById(R.id.content);
                            content_1.setText(content);

                            // The three counters are always shown as 0; the response fields for
                            // them are not read.
                            TextView watch = findViewById(R.id.watch);
                            watch.setText("0");

                            TextView praise = findViewById(R.id.praise);
                            praise.setText("0");

                            TextView comment = findViewById(R.id.comment);
                            comment.setText("0");

                            TextView time_1 = findViewById(R.id.time);
                            time_1.setText(time);


                            // 获取两张图和三张图时的图片宽度
                            final int TWO_IMAGE_SIZE = Module.getImageSize(1, context);
                            final int THREE_IMAGE_SIZE = Module.getImageSize(2, context);

                            // 加载头像
                            ImageView image = findViewById(R.id.head);
                            Glide.with(context)
                                    .load(head)
                                    .apply(My.requestOptions)
                                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                                    .into(image);

                            // 加载不同数量的图片
                            if (!Objects.equals(image_1, My.url) && Objects.equals(image_2, My.url)) {
                                // 一张图片
                                ImageView image_l_1 = findViewById(R.id.image_1);
                                Glide.with(context)
                                        .load(image_1)
                                        .apply(My.requestOptions)
                                        .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                                        .into(image_l_1);
                                // A single image keeps its layout size, since setImage is not
                                // called; IMAGE_LIST order, 0 to 2, is the index the image1 to
                                // image3 handlers pass on.
                                IMAGE_LIST.add(image_1);
                            } else if (!Objects.equals(image_2, My.url) && Objects.equals(image_3, My.url)) {
                                // 两张图片
                                ImageView image_l_1 = findViewById(R.id.image_1);
                                ImageView image_l_2 = findViewById(R.id.image_2);

                                IMAGE_LIST.add(image_1);
                                IMAGE_LIST.add(image_2);

                                // Two images: the first is cropped, the second is made visible,
                                // and both are resized to the two-image square.
                                image_l_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                image_l_2.setVisibility(View.VISIBLE);

                                setImage(image_l_1, TWO_IMAGE_SIZE, image_1);
                                setImage(image_l_2, TWO_IMAGE_SIZE, image_2);

                            } else if (!Objects.equals(image_3, My.url)) {
                                // 三张图片
                                ImageView image_l_1 = findViewById(R.id.image_1);
                                ImageView image_l_2 = findViewById(R.id.image_2);
                                ImageView image_l_3 = findViewById(R.id.image_3);

                                IMAGE_LIST.add(image_1);
                                IMAGE_LIST.add(image_2);
                                IMAGE_LIST.add(image_3);

                                image_l_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                image_l_2.setVisibility(View.VISIBLE);
                                image_l_3.setVisibility(View.VISIBLE);

                                setImage(image_l_1, THREE_IMAGE_SIZE, image_1);
                                setImage(image_l_2, THREE_IMAGE_SIZE, image_2);
                                setImage(image_l_3, THREE_IMAGE_SIZE, image_3);

                                image_l_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                image_l_2.setVisibility(View.VISIBLE);
                                image_l_3.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // On a network error the error view's action reruns loadData; no image was
                    // added on this path, so IMAGE_LIST is still empty for the retry.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), ApiForumCheckQuery.this::loadData));
                } catch (JSONException e) {
                    // A JSON error gets an error view whose action is empty, so it cannot reload
                    // the post, along with the json_error message.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                    }, false, getResources().getString(R.string.json_error)));
                }
                // Hidden after every attempt and queued behind the tasks posted above.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    // 设置图片大小
    private void setImage(ImageView image, int size, String path) {
        // Forces a square of the given size before loading, with Glide caching both the source and
        // the transformed image on disk.
        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        image.setLayoutParams(layoutParams);
        Glide.with(context).load(path)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(image);
    }

    // 加载图片
    public void image1(View v) {
        // Indices 0, 1 and 2 match the order in which image_1 to image_3 were added to IMAGE_LIST.
        loadImage(0);
    }

    public void image2(View v) {
        loadImage(1);
    }

    public void image3(View v) {
        loadImage(2);
    }

    // 加载图片
    private void loadImage(int position) {
        Module.loadImage(instance, IMAGE_LIST, position, rv);
    }

    // 删除按钮
    public void deleteForum(View v) {
        // The request only starts from the dialog's confirm action. On code 1 the result is
        // RESULT_OK with an empty intent, which the list screen treats the same as a pass; any
        // other code just shows msg and the screen stays open.
        Module.dialog(this, "确定要删除该帖子？", () -> new Thread() {
            @Override
            public void run() {
                // 删除帖子
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "forum_delete")
                            .add("id", forumId)
                            .build();
                    String back = Module.http(api, body);
                    JSONObject object = new JSONObject(back);
                    int code = object.getInt("code");
                    String msg = object.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        }.start(), "删除");
    }

    // 通过按钮
    public void check(View v) {
        // Unlike deleteForum, passing sends forum_check at once with no confirm dialog; success
        // finishes with RESULT_OK in the same way.
        new Thread() {
            @Override
            public void run() {
                // 审核通过帖子
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "forum_check")
                            .add("id", forumId)
                            .build();
                    String back = Module.http(api, body);
                    JSONObject object = new JSONObject(back);
                    int code = object.getInt("code");
                    String msg = object.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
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

    // 退出
    public void end(View v) {
        // Leaving without setResult returns RESULT_CANCELED, so the list keeps this row.
        finish();
    }
}
