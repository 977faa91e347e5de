/*
 * Shows a paged list of teaching entries for one category passed in the intent, filling a
 * RecyclerView from server responses. loadTeach fetches the page numbered by num on a worker
 * thread and turns each JSON map into a TeachBean. It either builds the adapter on the first load
 * or appends to it for later pages. Reaching the bottom of the NestedScrollView triggers the next
 * page, gated by isLoadMore. That flag is cleared before each follow-up request and set again only
 * by a full page of ten or by a failed follow-up. Failures on the first load replace the content
 * with an error view, while failures on later pages show a message and re-enable loading.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.TeachAdapter;
import com.BrariLin.project.TeachBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class Teach extends AppCompatActivity {
    private Activity instance;

    private RecyclerView list;

    private TeachAdapter myListAdapter;

    /**
     * Page index sent to the server. It starts at 0 and rises by one only after a successful
     * response, so a failed request asks for the same page again.
     */
    private int num = 0; //第几个请求
    private String type;  //请求分类

    /**
     * Becomes true only after a page of exactly 10 items or after a failed follow-up load. It is
     * cleared before each follow-up request, so repeated scroll events at the bottom start just
     * one request.
     */
    private boolean isLoadMore; //用来判断是否允许加载更多

    private NestedScrollView nestedScrollView;
    private RelativeLayout loadSpace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teach);
        instance = this;

        Intent intent = getIntent(); //获取标题
        String title = intent.getStringExtra("title");
        type = intent.getStringExtra("type");

        list = findViewById(R.id.list);

        nestedScrollView = findViewById(R.id.ggg);
        loadSpace = findViewById(R.id.loadSpace);

        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load); //设置加载动画

        TextView textView = findViewById(R.id.title);
        textView.setText(title); //把标题传递过来

        nestedScrollView.setOnScrollChangeListener( (NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            View view = v.getChildAt(0);
            // The scroll view is at the bottom when the scroll offset equals the child's height
            // minus the viewport height.
            if (scrollY == view.getMeasuredHeight() - v.getMeasuredHeight()) {
                if (isLoadMore) {
                    isLoadMore = false;
                    loadTeach(true);
                }
            }
        });

        loadTeach(false);
    }

    /**
     * isNewList is false for the first load, which creates the adapter and handles empty results
     * and error views. True means a follow-up page appended to myListAdapter, which must already
     * exist from a successful first load.
     */
    private void loadTeach(boolean isNewList) {
        new Thread() {
            @Override
            public void run() {
                try {
                    //连接到网络
                    String result = Module.http(My.url + "main/teach/Teach.php",
                            new HttpBody().add("user",My.user)
                                    .add("command","teach_list")
                                    .add("num",String.valueOf(num))
                                    .add("type",type)
                                    .build());

                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");

                    // A code other than 1 shows msg. For a follow-up page it re-enables loading so
                    // that scrolling can retry; a failed first load leaves the list empty.
                    if (code != 1) {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (isNewList) {
                                Teach.this.isLoadMore = true;
                            }
                        });
                    } else {
                        List<TeachBean> newData = new ArrayList<>();

                        //解析json数据
                        String dat = jsonObject.getString("data");
                        Gson gson = new Gson();
                        // data is expected to be a JSON array of objects whose values are all read
                        // as strings.
                        List<Map<String,String>> list = gson.fromJson(dat, new TypeToken<List<Map<String, String>>>() {}.getType());
                        int len = list.size();

                        // A page of exactly 10 keeps loading enabled, and any other count stops
                        // it; num advances either way.
                        isLoadMore = len == 10; //当前是否回显满了
                        num++; //添加一个请求

                        // Only the first load toggles the scroll view: it is hidden when the
                        // category is empty and shown when it has items.
                        if (len == 0 && !isNewList) {
                            runOnUiThread(() -> nestedScrollView.setVisibility(View.GONE));
                        } else if (len > 0 && !isNewList) {
                            runOnUiThread(() -> nestedScrollView.setVisibility(View.VISIBLE));
                        }

                        // Shows the bottom marker when the last page arrives: for 1 to 9 items on
                        // any load, or for any count other than 10 on a follow-up load. For
                        // example, 7 items on the first load show it at once, while 10 followed by
                        // 0 show it after the second request; an empty first load shows none.
                        if (len > 0 && len < 10) {
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        } else if (isNewList && len != 10) {
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        }

                        // Each image value is passed through Module.filter, content fills both
                        // content fields, and vip must be an integer string.
                        for (Map<String,String> map : list) {
                            String id = map.get("image");
                            //处理id
                            String image = Module.filter(id);

                            String title = map.get("name");
                            String watch = map.get("watch");
                            String content2 = map.get("content");

                            TeachBean teachBean = new TeachBean();
                            teachBean.image = image;
                            teachBean.name = title;
                            teachBean.content = content2;
                            teachBean.content2 = content2;
                            teachBean.watch = watch;
                            teachBean.vip = Integer.parseInt(map.get("vip"));
                            teachBean.id = map.get("id");

                            newData.add(teachBean);
                        }

                        runOnUiThread(() -> {
                            // The adapter is only ever created here on the UI thread, so the first
                            // load also sets the layout manager, just once.
                            if (isNewList) {
                                myListAdapter.addData(newData);
                            } else {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                Teach.this.list.setLayoutManager(layoutManager);

                                myListAdapter = new TeachAdapter(newData, instance);
                                Teach.this.list.setAdapter(myListAdapter);
                            }
                        });
                    }
                } catch (IOException e) {
                    // An I/O failure on the first load puts a retry view in contentSpace that runs
                    // the first load again; on later pages it only shows a message and re-enables
                    // scrolling.
                    runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "加载失败，请重试");
                            Teach.this.isLoadMore = true;
                        } else {
                            RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                            Module.requestErrorView(contentSpace,() ->loadTeach(false));
                        }
                    });
                } catch (JSONException e) {
                    // A parse failure on the first load shows the json_error text with an empty
                    // retry action.
                    runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "数据解析失败，请重试");
                            Teach.this.isLoadMore = true;
                        } else {
                            RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                            Module.requestErrorView(contentSpace,() -> {},false,getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Runs after success and after any caught failure, so the loading area is hidden
                // in each of these outcomes.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    public void end(View view) {
        finish();
    }
}
