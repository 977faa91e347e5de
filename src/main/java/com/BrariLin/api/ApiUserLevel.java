/*
 * Shows user levels fetched page by page from the level backend, and lets the user add, edit and
 * delete them through overlay panels. loadData posts a level_list request on a worker thread and
 * applies the result through runOnUiThread; the scroll listener asks for the next page when the
 * scroll view reaches the bottom and isLoadMore is set. num is both the count of loaded rows and
 * the offset sent to the server, and loadGen tags each full reload so late pages are dropped. sort
 * and a successful add reset num and reload, set patches one adapter row in place, and delete
 * removes a row and lowers num. isAdd and isSet decide what the back key closes.
 */
package com.BrariLin.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.adapter.ApiUserLevelAdapter;
import com.BrariLin.assist.Amin;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiUserLevelBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

//用户等级页面
public class ApiUserLevel extends AppCompatActivity {
    /**
     * Kept because inside the anonymous Thread classes below, this refers to the Thread, not the
     * activity; toasts and layout managers need the activity as Context.
     */
    private Activity instance; //本页面的this;
    private RecyclerView list;
    private ApiUserLevelAdapter myListAdapter;

    private LinearLayout emptySpace; //列表为空空间

    //上拉加载
    private int num = 0;
    /**
     * A page that comes back with exactly 20 rows means more may follow; fewer means the end of
     * the list was reached.
     */
    private final int PAGE_NUM = 20;
    /**
     * Cleared before each load-more request so repeated scroll events at the bottom do not fire
     * duplicate requests; failure paths set it back to true so the user can scroll again to retry.
     */
    private boolean isLoadMore = false;
    /**
     * A full reload increments this, and a load-more reuses the current value. The UI callback
     * drops any result whose captured generation no longer matches. For example, if a page-2
     * request captured 3 and the user then taps sort, loadGen becomes 4 and the old page is
     * discarded instead of being appended to the re-sorted list.
     */
    private int loadGen = 0; //列表重新加载的代数，只在主线程中修改

    /**
     * Read by onBackPressed so the back key closes the add panel instead of the page.
     */
    private boolean isAdd = false; //是否正在编辑添加功能

    /**
     * Same role as isAdd for the edit panel, and it takes priority over it in onBackPressed.
     */
    private boolean isSet = false; //是否正在制定功能

    /**
     * Sent as the sort parameter of level_list, and toggled between ASC and DESC by sort().
     */
    private String sort = "ASC"; //正序

    /**
     * One endpoint serves level_list, level_add, level_set and level_delete; the command field
     * selects the action.
     */
    private final String URL = My.url+"main/backend/user/AdminLevel.php"; //请求连接

    /**
     * Saved by setLevel and read by set() to pick the adapter row it updates after a successful
     * edit.
     */
    private int position; //传递给修改框的位置
    /**
     * Saved by setLevel and sent as id in the level_set request.
     */
    private String levelId; //传递给修改框的id

    //onCreate方法
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //页面设置
        setContentView(R.layout.api_user_level);

        instance = this;

        //加载动画设置
        ((GifImageView)findViewById(R.id.load)).setImageResource(R.drawable.load);

        emptySpace = findViewById(R.id.emptySpace);

        //列表设置
        list = findViewById(R.id.list);

        //滚动事件设置
        ((NestedScrollView)findViewById(R.id.scroll)).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, i, i1, i2, i3) -> {
            // i1 is the new scrollY. It equals the content height minus the viewport height only
            // at the very bottom; for example, 3000 minus 1800 gives 1200. The match is exact, so
            // near-bottom positions do not trigger.
            if(i1 == (view.getChildAt(0).getMeasuredHeight()-view.getMeasuredHeight())) {
                if(isLoadMore) {
                    //执行加载更多动作
                    isLoadMore = false;
                    loadData(true);
                }
            }
        });

        //加载列表
        loadData(false);
    }

    //加载数据方法
    @SuppressLint("NotifyDataSetChanged")
    private void loadData(boolean isListLoadMore) {
        // Captured before the thread starts so the UI callback can compare it with loadGen after
        // the network round trip.
        final int gen = isListLoadMore ? loadGen : ++loadGen;
        //启用异步线程
        new Thread() {
            @Override
            public void run() {
                try {
                    //发起网络请求
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("num",String.valueOf(num))
                            .add("command","level_list")
                            .add("sort", sort)
                            .build();
                    // Blocking network call, made on this worker thread. An IOException jumps to
                    // the network-failure branch.
                    String http = Module.http(URL, requestBody);

                    //解析请求响应
                    JSONObject jsonObject = new JSONObject(http);
                    //请求成功
                    if (jsonObject.getInt("code") == 1) {
                        List<ApiUserLevelBean> userList = new ArrayList<>();
                        String data = jsonObject.getString("data");
                        Gson gson = new Gson();
                        // The data field is a JSON string holding an array of objects; Gson turns
                        // it into one string map per level row.
                        List<Map<String,String>> dataList = gson.fromJson(data, new TypeToken<List<Map<String,String>>>() {}.getType());
                        // The empty-state view is only touched on full reloads, so a load-more
                        // returning nothing keeps the current list. The bottom line shows when a
                        // page is short and there is something above it. For example, a first load
                        // of 7 rows shows it, a first load of 0 hides it, and a load-more of 20
                        // leaves it unchanged.
                        int size = dataList.size();
                        //显示或隐藏空白布局
                        if(size==0&&!isListLoadMore) runOnUiThread(() -> {
                            list.setVisibility(View.GONE);
                            emptySpace.setVisibility(View.VISIBLE);
                        });
                        else if(size>0&&!isListLoadMore) runOnUiThread(() -> {
                            list.setVisibility(View.VISIBLE);
                            emptySpace.setVisibility(View.GONE);
                        });
                        //显示或隐藏底部横线
                        if(size<PAGE_NUM&&(size>0||isListLoadMore)) runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        else if(!isListLoadMore)    runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));

                        //数据添加
                        for(Map<String,String> e:dataList) {
                            ApiUserLevelBean apiUserLevelBean = new ApiUserLevelBean();

                            // Values are copied as strings; a key missing from a row leaves that
                            // field null.
                            apiUserLevelBean.id = e.get("id");
                            apiUserLevelBean.title = e.get("title");
                            apiUserLevelBean.level = e.get("level");
                            apiUserLevelBean.experience = e.get("experience");

                            userList.add(apiUserLevelBean);
                        }
                        runOnUiThread(() -> {
                            // Drops a response from an older reload so it cannot change num,
                            // isLoadMore or the adapter.
                            if(gen != loadGen) return;
                            // Set on the UI thread, after the stale check, so a discarded page
                            // cannot re-enable loading.
                            isLoadMore = size == PAGE_NUM; //设置上拉加载更多
                            // Becomes the next request's offset. For example, two full pages of 20
                            // give num 40, so the third request asks from 40.
                            num += size; //累加列表已加载数量
                            //判断是否是加载更多模式
                            if(isListLoadMore) {
                                //加载更多
                                myListAdapter.addData(userList);
                            } else {
                                //创建列表设置
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                // A full reload builds a fresh layout manager and adapter,
                                // replacing the old list rather than merging into it.
                                list.setLayoutManager(layoutManager);

                                //适配器设置
                                myListAdapter = new ApiUserLevelAdapter(userList,instance);
                                list.setAdapter(myListAdapter);

                                //将滚动控件回归顶部
                                ((NestedScrollView)findViewById(R.id.scroll)).smoothScrollTo(0,0);
                            }
                        });
                    }
                    //请求失败
                    else {
                        //获取错误信息并显示
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            // The server's own message is shown. On a load-more, isLoadMore is
                            // restored so the same page can be retried by scrolling.
                            Module.ta(instance,msg);
                            if(isListLoadMore) isLoadMore = true;
                        });
                    }
                } catch (IOException e) {      //网络请求失败
                    runOnUiThread(() -> {
                        //更多请求反馈提示
                        if(isListLoadMore) {
                            // This branch runs only on load-more; a failed full reload instead
                            // replaces the content with an error view whose retry reloads from the
                            // start.
                            Module.ta(instance,"加载失败，请重试");
                            //一旦请求失败运行重新上拉加载
                            isLoadMore = true;
                        } else {
                            //默认请求方式
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                                //重新刷新列表
                                loadData(false);
                            });
                        }
                    });
                } catch (JSONException e) {       //解析失败
                    runOnUiThread(() -> {
                        //更多请求反馈提示
                        if(isListLoadMore) {
                            // A JSON failure on a full reload shows an error view with an empty
                            // retry action, unlike the network case.
                            Module.ta(instance,"数据解析失败，请重试");
                            //一旦请求失败运行重新上拉加载
                            isLoadMore = true;
                        } else {
                            //默认请求方式
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error));
                        }
                    });
                }

                //判断是否是上拉加载更多
                if(!isListLoadMore) {
                    //隐藏提前设置好的visible载入布局
                    RelativeLayout view = findViewById(R.id.loadSpace);
                    // Runs after every outcome of a full reload, success or failure, so the
                    // loading overlay shown by sort() never stays up.
                    runOnUiThread(() -> view.setVisibility(View.GONE));
                }
            }
        }.start(); //启动多线程请求数据
    }

    //正逆序效果
    public void sort(View v) {
        // Flips the order, updates the label, shows the loading overlay, and restarts from offset
        // 0.
        TextView textView = findViewById(R.id.sort);

        //根据当前正逆序选择逆或正
        if (sort.equals("ASC")) {
            sort = "DESC";
            textView.setText("倒序");
        } else {
            sort = "ASC";
            textView.setText("正序");
        }
        //重新加载列表
        findViewById(R.id.loadSpace).setVisibility(View.VISIBLE); //显示提前设置好的visible载入布局
        // Resetting num makes the request start at the first row; loadData(false) also bumps
        // loadGen so pages still in flight under the old order are ignored.
        num = 0;
        loadData(false);
    }

    //添加功能
    public void addLevel(View v) {
        // Raised before showing the add panel so the back key closes it.
        isAdd = true;
        Amin.fade(findViewById(R.id.addSpace));
    }

    //添加返回事件
    public void addEnd(View v) {
        // Also called with null from add() on success and from onBackPressed; v is not used.
        isAdd = false;
        Amin.fadeOut(findViewById(R.id.addSpace));

        //隐藏输入
        Module.endInput(findViewById(R.id.levelEdit));
    }

    //添加等级
    public void add(View v) {
        // Inputs are read on the UI thread before the worker starts, and the thread captures these
        // strings.
        EditText levelEdit = findViewById(R.id.levelEdit);
        String level = levelEdit.getText().toString();

        EditText experienceEdit = findViewById(R.id.experienceEdit);
        String experience = experienceEdit.getText().toString();

        EditText titleEdit = findViewById(R.id.titleEdit);
        String title = titleEdit.getText().toString();

        //判断等级与经验是否为空
        if(level.equals("")||experience.equals("")) {
            // Level and experience are required, while an empty title is allowed and sent as an
            // empty string.
            Module.ta(this,"等级或经验不能为空");
            return;
        }

        //显示进度框
        Module.loadDialog(this);

        //隐藏键盘
        Module.endInput(levelEdit);

        //启动异步请求添加
        new Thread() {
            @Override
            public void run() {
                try {
                    //执行请求
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command","level_add")
                            .add("level",level)
                            .add("experience",experience)
                            .add("title",title)
                            .build();
                    // The server decides whether the add succeeded; code 1 is treated as success
                    // below.
                    String http = Module.http(URL, body);

                    //解析请求结果
                    JSONObject jsonObject = new JSONObject(http);

                    //获取结果
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    //显示提示
                    runOnUiThread(() -> {
                        // The server message is shown on both success and failure. Only code 1
                        // closes the panel, clears the fields and reloads the list from offset 0
                        // so the new level appears in its sorted place.
                        Module.ta(instance,msg);

                        if(code==1) {
                            //关闭添加功能
                            addEnd(null);

                            //清空输入
                            levelEdit.setText("");
                            experienceEdit.setText("");
                            titleEdit.setText("");

                            //重新刷新列表
                            num = 0;
                            loadData(false);
                        }
                    });
                } catch (IOException e) {       //网络连接错误
                    // On network or parse errors the panel stays open with its input kept, so the
                    // user can resend.
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                } catch (JSONException e) {       //解析错误
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }
                //隐藏进度框
                Module.endDialog();
            }
        }.start();
    }

    //等级制定功能
    public void setLevel(int position, String id, String level, String experience, String title) {
        // Receives the row's position, id and current values, stores the first two for set(), and
        // pre-fills the edit fields.
        this.position = position;
        levelId = id;

        //输入框设置
        EditText levelEdit = findViewById(R.id.setLevelEdit);
        EditText experienceEdit = findViewById(R.id.setExperienceEdit);
        EditText titleEdit = findViewById(R.id.setTitleEdit);

        //原始数据设置
        levelEdit.setText(level);
        experienceEdit.setText(experience);
        titleEdit.setText(title);

        // Raised so the back key closes the edit panel first.
        isSet = true;
        Amin.fade(findViewById(R.id.setSpace));
    }

    //设置返回事件
    public void setEnd(View v) {
        // Also called with null after a successful edit and from onBackPressed.
        isSet = false;
        Amin.fadeOut(findViewById(R.id.setSpace));

        //隐藏输入
        Module.endInput(findViewById(R.id.setLevelEdit));
    }

    //制定等级
    public void set(View v) {
        // Uses the edit panel's own fields, separate from the add panel's.
        EditText levelEdit = findViewById(R.id.setLevelEdit);
        EditText experienceEdit = findViewById(R.id.setExperienceEdit);
        EditText titleEdit = findViewById(R.id.setTitleEdit);

        String level = levelEdit.getText().toString();
        String experience = experienceEdit.getText().toString();
        String title = titleEdit.getText().toString();

        //判断等级与经验是否为空
        if(level.equals("")||experience.equals("")) {
            // The same required-field rule as add(); the title may be empty.
            Module.ta(this,"等级或经验不能为空");
            return;
        }

        //显示进度框
        Module.loadDialog(this);

        //隐藏键盘
        Module.endInput(levelEdit);

        //启动异步请求修改
        new Thread() {
            @Override
            public void run() {
                try {
                    //执行请求
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command","level_set")
                            .add("level",level)
                            .add("experience",experience)
                            .add("title",title)
                            .add("id", levelId)
                            .build();
                    // The request carries levelId saved by setLevel, so it targets the row that
                    // opened the panel.
                    String http = Module.http(URL, body);

                    //解析请求结果
                    JSONObject jsonObject = new JSONObject(http);

                    //获取结果
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    //显示提示
                    runOnUiThread(() -> {
                        Module.ta(instance,msg);

                        // On code 1 the panel closes and the fields are cleared. The list is not
                        // reloaded; only the local row is patched.
                        if(code==1) {
                            //关闭制定功能
                            setEnd(null);

                            //清空输入
                            levelEdit.setText("");
                            experienceEdit.setText("");
                            titleEdit.setText("");

                            //更新列表项目
                            myListAdapter.data.get(position).level = level;
                            myListAdapter.data.get(position).experience = experience;
                            myListAdapter.data.get(position).title = title;
                            myListAdapter.notifyItemChanged(position);
                        }
                    });
                } catch (IOException e) {       //网络连接错误
                    // On failure the panel stays open with its input kept.
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                } catch (JSONException e) {       //解析错误
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }
                //隐藏进度框
                Module.endDialog();
            }
        }.start();
    }

    //删除功能
    public void delete(String id, int position) {
        // The request runs only after the user confirms in Module.dialog.
        Module.dialog(this, "确定要删除该等级吗？", () -> {
            Module.loadDialog(ApiUserLevel.this);

            //启动异步加载请求删除
            new Thread() {
                @Override
                public void run() {
                    try {
                        //执行请求
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command","level_delete")
                                .add("id",id)
                                .build();
                        // Sends only the id; the server result decides whether the row is removed
                        // locally.
                        String http = Module.http(URL, body);

                        //解析请求结果
                        JSONObject jsonObject = new JSONObject(http);

                        //获取结果
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");

                        //显示提示
                        runOnUiThread(() -> {
                            Module.ta(instance,msg);

                            // On success num drops by one so the next page offset matches the rows
                            // the server still has. For example, with 20 loaded, deleting one
                            // makes the next request ask from 19 and not skip a row.
                            if(code==1) {
                                //删除列表数据并重新刷新列表
                                //刷新列表总数
                                num--;
                                //移除项目
                                myListAdapter.removeItem(position);
                                //判断是否为空
                                if(num==0) {
                                    // When num reaches 0 the list is hidden and the empty-state
                                    // view shown, matching what a full reload with no rows would
                                    // show.
                                    list.setVisibility(View.GONE);
                                    emptySpace.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (IOException e) {       //网络连接错误
                        runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                    } catch (JSONException e) {       //解析错误
                        runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                    }
                    //隐藏进度框
                    Module.endDialog();
                }
            }.start();
        });
    }

    //当点击返回键时触发
    @Override
    public void onBackPressed() {
        // Back closes the edit panel first, then the add panel, and only then the page.
        if(isSet) {
            //关闭布局
            setEnd(null);
        } else if(isAdd) {
            //关闭布局
            addEnd(null);
        } else {
            //关闭该页面
            end(null);
        }
    }

    //返回事件
    public void end(View v) {
        // Closes the activity; also the target of the page's back control, so v is unused.
        finish();
    }
}
