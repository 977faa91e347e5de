/*
 * Shows the paged member list of one group, taken from the intent's "id" extra, and lets the user
 * search it and run member actions against the same backend script. loadData and loadSearchData
 * each post a command with an offset on a background thread, then fill or extend their own
 * RecyclerView on the UI thread. Scrolling to the bottom of the NestedScrollView asks for the next
 * page of whichever list is active. The offsets num and searchNum, the two load-more gates, and
 * the public fields user, position and searchPosition are shared between the loaders, the action
 * menus and updateListItem. A member action needs user, and position or searchPosition, to be set
 * before it runs; within this class user and searchPosition are only read.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiGroupMemberAdapter;
import com.BrariLin.project.ApiGroupMemberBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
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

/**
 * Each request runs on its own Thread, and every view change is posted back with runOnUiThread.
 * Fields written on a worker thread, such as num and memberNum, are then read on the UI thread.
 */
public class ApiGroupMember extends AppCompatActivity {
    /**
     * Field lookups and listener setup come before loadData(false), because the first response
     * uses list, emptySpace and loadSpace.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.api_group_member);

        //固定变量
        instance = this;
        // The application context serves Glide and colour lookups. instance, the activity itself,
        // serves toasts, layout managers and adapters, which need an activity.
        context = this.getApplicationContext();

        // The group id is sent as the "id" parameter on every request made by this class.
        id_2 = this.getIntent().getStringExtra("id");

        //操作按钮
        ImageView operate = findViewById(R.id.operate);

        // The operate icon comes from the server under My.url, using the shared request and
        // cross-fade options from My.
        Glide.with(context)
                .load(My.url+"file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);

        //加载动画
        GifImageView iv = findViewById(R.id.load);
        iv.setImageResource(R.drawable.load);

        //滑动事件
        loadSpace = findViewById(R.id.loadSpace);
        list = findViewById(R.id.list);
        searchList = findViewById(R.id.searchList);
        emptySpace = findViewById(R.id.emptySpace);
        editText = findViewById(R.id.searchEdit);
        search = findViewById(R.id.search);

        NestedScrollView bs = findViewById(R.id.scroll);

        // A bottom is reached when scrollY equals the child's measured height minus the viewport
        // height. For example, a child 3000 px tall in a 1800 px viewport fires at scrollY 1200.
        bs.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            //边界检测
            if ((scrollY == (v.getChildAt(0).getMeasuredHeight()) - v.getMeasuredHeight())) {
              
                if(isSearch)
                {
                    // The gate is cleared before the request starts, so repeated scroll events at
                    // the bottom cannot queue duplicate pages. The response sets it again only
                    // after a full page or a failed later page.
                    if(isSearchLoadMore)
                    {
                        isSearchLoadMore = false;

                        loadSearchData(true);
                    }
                }
                else
                {
                    if(isLoadMore)
                    {
                        isLoadMore = false;

                        loadData(true);
                    }
                }
            }
        });

        // Both text listeners are attached before the first load, so clearing the search box
        // always restores the main list.
        updateText();
        editOperate();

        loadData(false);
    }

    /**
     * Offset into the full member list, sent as "num". It grows by each page size, and
     * updateListItem lowers it on delete. loadSearchData refuses to run while it is zero.
     */
    private int num = 0;

    /**
     * Total member count, read from the "nums" field of a non-empty first page and lowered by one
     * on each successful delete.
     */
    private int memberNum = 0;

    /**
     * Gate for paging the main list: true only after the last response returned exactly PAGE_NUM
     * rows, or after a later page failed.
     */
    private boolean isLoadMore = false;

    /**
     * Offset for the current search term, reset to 0 by search() and lowered by updateListItem
     * when a search row is deleted.
     */
    private int searchNum = 0;

    /**
     * Same role as isLoadMore, but for the search list.
     */
    private boolean isSearchLoadMore = false;

    /**
     * The parameter shadows the field of the same name. Inside the thread, a bare isLoadMore means
     * "this call appends a page", and the gate field is written as ApiGroupMember.this.isLoadMore.
     */
    private void loadData(boolean isLoadMore)
    {
        // Only a fresh load swaps which list is visible. An appended page keeps the current
        // layout.
        if(!isLoadMore)
        {
            searchList.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }

        // Module.http returns the response body as a String and can throw IOException, so the call
        // is kept off the main thread.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","group_member")
                            .add("num", String.valueOf(num))
                            .add("id", id_2)
                            .build();

                    String result = Module.http(URL, requestBody);

                    JSONObject jsonObject = new JSONObject(result);

                    int code = jsonObject.getInt("code");

                    if (code == 1)
                    {
                        List<ApiGroupMemberBean> data = new ArrayList<>();

                        String dateStr = jsonObject.getString("data");

                        Gson gson = new Gson();

                        // The "data" field holds a JSON array encoded as a string, and each
                        // element is read as a flat map of strings.
                        List<Map<String, String>> orderList =  gson.fromJson(dateStr, new TypeToken<List<Map<String,String>>>(){}.getType());

                        int nums = orderList.size();

                        // With PAGE_NUM 15, a reply of 15 rows reopens paging. A reply of 7 rows
                        // ends it, so later scrolls to the bottom do nothing.
                        ApiGroupMember.this.isLoadMore = nums == PAGE_NUM;

                        // After two full pages num is 30, and that value is sent as the offset of
                        // the third request.
                        num = num + nums;


                        // The empty-state view is handled only on a first page. An empty later
                        // page leaves it hidden.
                        if(nums == 0 && !isLoadMore)
                        {
                            runOnUiThread(()->{
                                emptySpace.setVisibility(View.VISIBLE);
                            });
                        }
                        else if(nums > 0 && !isLoadMore)
                        {
                            // memberNum is set only from a non-empty first page, so appended pages
                            // never change the shown total.
                            memberNum = jsonObject.getInt("nums");

                            runOnUiThread(()->{
                                emptySpace.setVisibility(View.GONE);

                                TextView memberNum_TextView = findViewById(R.id.memberNum);

                                memberNum_TextView.setText(String.valueOf(memberNum));
                            });
                        }

                        // A short page, or an empty later page, means the list is complete, so the
                        // bottom marker is shown. A first page that is empty or full hides it. A
                        // later full page leaves it as it is.
                        if(nums < PAGE_NUM && (nums > 0 || isLoadMore))
                        {
                            runOnUiThread(()->{
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);

                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        }
                        else if(!isLoadMore)
                        {
                            runOnUiThread(()->{
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);

                                bottomSpace.setVisibility(View.GONE);
                            });
                        }

                        // The server's "identity" field becomes the bean's title. head is passed
                        // through Module.filter, while the other fields are copied as they are.
                        for(Map<String, String> order : orderList)
                        {
                            ApiGroupMemberBean orderBean = new ApiGroupMemberBean();

                            orderBean.head = Module.filter(order.get("head"));
                            orderBean.name = order.get("name");
                            orderBean.user = order.get("user");
                            orderBean.title = order.get("identity");

                            data.add(orderBean);
                        }

                        // A first page builds a new adapter and layout manager and scrolls to the
                        // top, replacing any rows from before. A later page is appended to the
                        // existing adapter.
                        runOnUiThread(()->{

                            if(isLoadMore)
                            {
                                myListAdapter.addData(data);
                            }
                            else
                            {
                                //线性布局管理器
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(instance);

                                list.setLayoutManager(linearLayoutManager);

                                myListAdapter = new ApiGroupMemberAdapter(data, instance, "member");

                                list.setAdapter(myListAdapter);

                                NestedScrollView bs = findViewById(R.id.scroll);

                                bs.smoothScrollTo(0, 0);
                            }

                        });
                    }
                    else
                    {
                        // A non-success code shows the server's message. On a later page the gate
                        // is reopened so the next scroll retries the same offset, because num was
                        // not advanced.
                        String message = jsonObject.getString("msg");

                        runOnUiThread(()->{
                            Module.ta(instance,message);
                            if(isLoadMore)
                            {
                                ApiGroupMember.this.isLoadMore = true;
                            }
                        });
                    }

                }catch (IOException ignored)
                {
                    // A network failure on a later page shows a toast and reopens paging. On a
                    // first page the content area is replaced by an error view whose action calls
                    // loadData(false) again.
                    runOnUiThread(()->{
                        if(isLoadMore)
                        {
                            Module.ta(instance,"加载失败，请重试");

                            ApiGroupMember.this.isLoadMore = true;
                        }
                        else
                        {
                            RelativeLayout contentSpace = findViewById(R.id.contentSpace);

                            Module.requestErrorView(contentSpace,()->{
                                loadData(false);
                            });
                        }

                    });
                } catch (JSONException ignored)
                {
                    // A parse failure on a first page shows the json_error text with a no-op
                    // action, so no retry is offered from that view.
                    runOnUiThread(()->{
                        if(isLoadMore)
                        {
                            Module.ta(instance,"数据解析失败，请重试");

                            ApiGroupMember.this.isLoadMore = true;
                        }
                        else
                        {
                            RelativeLayout contentSpace = findViewById(R.id.contentSpace);

                            Module.requestErrorView(contentSpace,()->{

                            }, false, getResources().getString(R.string.json_error));
                        }

                    });
                }


                // This runs after success or after either caught failure, so the loading overlay
                // is hidden in those cases.
                runOnUiThread(()->{
                    loadSpace.setVisibility(View.GONE);
                });
            }
        }.start();
    }

    /**
     * Like loadData, the parameter shadows the field, and the gate field is written through
     * ApiGroupMember.this.isSearchLoadMore.
     */
    private void loadSearchData(boolean isLoadMore)
    {
        // When no members are loaded, searching is refused with a toast. No request is sent, and
        // the visibility of the lists does not change.
        if(num == 0)
        {
            Module.ta(instance,"暂无可搜索的用户");
            return;
        }

        // A fresh search shows the loading overlay, which loadData never shows on its own, and
        // hides the main list behind the search list.
        if(!isLoadMore)
        {
            list.setVisibility(View.GONE);
            loadSpace.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.VISIBLE);
        }

        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // content is the term captured when the search was submitted, not the live
                    // text, so later pages use the same term even if the box was edited.
                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","member_search")
                            .add("num", String.valueOf(searchNum))
                            .add("content", content)
                            .add("id", id_2)
                            .build();

                    String result = Module.http(URL, requestBody);

                    JSONObject jsonObject = new JSONObject(result);

                    int code = jsonObject.getInt("code");

                    if (code == 1)
                    {
                        List<ApiGroupMemberBean> data = new ArrayList<>();

                        String dateStr = jsonObject.getString("data");

                        Gson gson = new Gson();

                        List<Map<String, String>> orderList =  gson.fromJson(dateStr, new TypeToken<List<Map<String,String>>>(){}.getType());

                        int nums = orderList.size();

                        // The page rules match loadData: exactly PAGE_NUM rows reopens paging, and
                        // searchNum advances by the rows received. Searching never touches
                        // memberNum.
                        ApiGroupMember.this.isSearchLoadMore = nums == PAGE_NUM;

                        searchNum = searchNum + nums;


                        if(nums == 0 && !isLoadMore)
                        {
                            runOnUiThread(()->{
                                emptySpace.setVisibility(View.VISIBLE);
                            });
                        }
                        else if(nums > 0 && !isLoadMore)
                        {
                            runOnUiThread(()->{
                                emptySpace.setVisibility(View.GONE);
                            });
                        }

                        if(nums < PAGE_NUM && (nums > 0 || isLoadMore))
                        {
                            runOnUiThread(()->{
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);

                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        }
                        else if(!isLoadMore)
                        {
                            runOnUiThread(()->{
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);

                                bottomSpace.setVisibility(View.GONE);
                            });
                        }

                        for(Map<String, String> order : orderList)
                        {
                            ApiGroupMemberBean orderBean = new ApiGroupMemberBean();

                            orderBean.head = Module.filter(order.get("head"));
                            orderBean.name = order.get("name");
                            orderBean.user = order.get("user");
                            orderBean.title = order.get("identity");

                            data.add(orderBean);
                        }

                        // A fresh search replaces mySearchListAdapter, so the rows of an earlier
                        // term are dropped.
                        runOnUiThread(()->{

                            if(isLoadMore)
                            {
                                mySearchListAdapter.addData(data);
                            }
                            else
                            {
                                //线性布局管理器
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(instance);

                                searchList.setLayoutManager(linearLayoutManager);

                                mySearchListAdapter = new ApiGroupMemberAdapter(data, instance, "member");

                                searchList.setAdapter(mySearchListAdapter);

                                NestedScrollView bs = findViewById(R.id.scroll);

                                bs.smoothScrollTo(0, 0);
                            }

                        });
                    }
                    else
                    {
                        String message = jsonObject.getString("msg");

                        runOnUiThread(()->{
                            Module.ta(instance,message);
                            if(isLoadMore)
                            {
                                ApiGroupMember.this.isSearchLoadMore = true;
                            }
                        });
                    }

                }catch (IOException ignored)
                {
                    // Search failures only show a toast, with no error view. A failed later page
                    // reopens paging so that scrolling can retry.
                    runOnUiThread(()->{
                        Module.ta(instance,"请检查网络连接");
                        if(isLoadMore)
                        {
                            ApiGroupMember.this.isSearchLoadMore = true;
                        }
                    });
                } catch (JSONException ignored)
                {
                    runOnUiThread(()->{
                        Module.ta(instance,"请求数据加载失败");
                        if(isLoadMore)
                        {
                            ApiGroupMember.this.isSearchLoadMore = true;
                        }
                    });
                }


                // As in loadData, the overlay is hidden after success or after either caught
                // failure.
                runOnUiThread(()->{
                    loadSpace.setVisibility(View.GONE);
                });
            }
        }.start();
    }

    /**
     * Set while the per-member action sheet is open, so that back closes it.
     */
    private boolean isOperate1;

    /**
     * Set while the top operate sheet is open. onBackPressed checks it first.
     */
    private boolean isOperate;

    /**
     * Set while the add-member dialog is open.
     */
    private boolean isDialog;

    private String id_2;

    private LinearLayout emptySpace;

    private RelativeLayout loadSpace;

    private RecyclerView list;

    /**
     * Public and read by the scroll listener to choose which list to page. search() sets it, and
     * clearing the box or adding a member clears it.
     */
    public boolean isSearch = false;

    private RecyclerView searchList;

    private ApiGroupMemberAdapter myListAdapter;

    private ApiGroupMemberAdapter mySearchListAdapter;

    private Context context;

    private Activity instance;

    /**
     * Page size that the server's row count is compared against. It is never sent in a request.
     */
    private final int PAGE_NUM = 15;

    private EditText editText;

    /**
     * The search term frozen at submit time and reused for every later search page.
     */
    private String content;

    private  final String type = "member";

    /**
     * Every command in this class goes to this single endpoint, told apart only by the "command"
     * parameter.
     */
    private final String URL = My.url + "main/backend/group/Admin.php";

    /**
     * Typing does not start a search. A non-empty box only recolours the search button. Clearing
     * the box leaves search mode and shows the main list again without a reload.
     */
    private void updateText()
    {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This local shadows the field, so editing the box never changes the term used to
                // page the current search results.
                String content = String.valueOf(editText.getText());

                if(content.equals(""))
                {
                    isSearch = false;

                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));

                    searchList.setVisibility(View.GONE);

                    // With no loaded members the main list stays hidden, and emptySpace is left as
                    // it is so the empty state can remain.
                    if(num != 0)
                    {
                        list.setVisibility(View.VISIBLE);

                        emptySpace.setVisibility(View.GONE);
                    }
                    else
                    {
                        list.setVisibility(View.GONE);
                    }
                }
                else
                {
                    search.setTextColor(ContextCompat.getColor(context, R.color.black));
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void editOperate()
    {
        // The keyboard's search key goes through the same path as the search button. Returning
        // true consumes the action, and other actions fall through.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(null);
                return true;
            }
            return false;
        });
    }

    private TextView search;

    /**
     * Blank input is ignored. Otherwise searchNum is reset so the new term starts at offset 0, and
     * the keyboard is hidden after the request starts.
     */
    public void search(View view)
    {
        content = editText.getText().toString();

        if(!content.equals(""))
        {
            isSearch = true;
            searchNum = 0;

            loadSearchData(false);

            Module.endInput(editText);
        }
    }

    //打开操作菜单
    public void operateStart1()
    {
        // Opens the per-member action sheet. The actions in it act on the current user and
        // position fields.
        isOperate1 = true;

        LinearLayout operateLayout = findViewById(R.id.operateLayout1);

        RelativeLayout body = findViewById(R.id.operateSpace1);

        Module.bottomStart(body, operateLayout);
    }

    //关闭操作菜单
    public void operateEnd1(View view)
    {
        // Closes the member sheet. Each successful member action calls this, as does back when the
        // top sheet is not open.
        isOperate1 = false;

        LinearLayout operateLayout = findViewById(R.id.operateLayout1);

        RelativeLayout body = findViewById(R.id.operateSpace1);

        Module.bottomEnd(body, operateLayout);
    }

    /**
     * user is copied into userc at click time, so the request targets that member even if the
     * field changes while the request is in flight. A successful gag only closes the sheet and
     * changes no row.
     */
    public void gagUser(View view)
    {
        String userc = user;

        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","gag_add")
                            .add("to_user", userc)
                            .add("id", id_2)
                            .build();

                    String result = Module.http(URL, requestBody);

                    JSONObject jsonObject = new JSONObject(result);

                    int code = jsonObject.getInt("code");

                    String message = jsonObject.getString("msg");

                    runOnUiThread(()->{
                        Module.ta(instance,message);

                        if (code == 1)
                        {
                            // This already runs on the UI thread, where Activity.runOnUiThread
                            // runs the action at once, so the sheet closes right after the toast.
                            runOnUiThread(()->{
                                operateEnd1(null);
                            });
                        }
                    });

                }catch (IOException ignored)
                {
                    runOnUiThread(()->{
                        Module.ta(instance,"请检查网络连接");
                    });
                } catch (JSONException ignored)
                {
                    runOnUiThread(()->{
                        Module.ta(instance,"请求数据加载失败");
                    });
                }

            }
        }.start();
    }

    /**
     * On success the admin label is applied to the matching rows. Outside search mode position is
     * trusted as the main-list index.
     */
    public void setAdmin(View view)
    {
        String userc = user;

        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","admin_add")
                            .add("to_user", userc)
                            .add("id", id_2)
                            .build();

                    String result = Module.http(URL, requestBody);

                    JSONObject jsonObject = new JSONObject(result);

                    int code = jsonObject.getInt("code");

                    String message = jsonObject.getString("msg");

                    runOnUiThread(()->{
                        Module.ta(instance,message);

                        if (code == 1)
                        {
                            if(isSearch)
                            {
                                // In search mode the tapped row's index belongs to the search
                                // list, so the main-list index is found again by matching user.
                                // That overwrites position, and it becomes -1 when the member is
                                // not among the loaded rows.
                                position = searchListPosition(userc, myListAdapter);

                                updateListItem(myListAdapter, "admin", position);

                                updateListItem(mySearchListAdapter, "admin", searchPosition);
                            }
                            else
                            {
                                updateListItem(myListAdapter, "admin", position);
                            }

                            operateEnd1(null);
                        }
                    });

                }catch (IOException ignored)
                {
                    runOnUiThread(()->{
                        Module.ta(instance,"请检查网络连接");
                    });
                } catch (JSONException ignored)
                {
                    runOnUiThread(()->{
                        Module.ta(instance,"请求数据加载失败");
                    });
                }

            }
        }.start();
    }

    /**
     * Deletion follows the same index handling as setAdmin and also lowers the shown total.
     */
    public void delete(View view)
    {
        String userc = user;

        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","member_delete")
                            .add("to_user", userc)
                            .add("id", id_2)
                            .build();

                    String result = Module.http(URL, requestBody);

                    JSONObject jsonObject = new JSONObject(result);

                    int code = jsonObject.getInt("code");

                    String message = jsonObject.getString("msg");

                    runOnUiThread(()->{
                        Module.ta(instance,message);

                        if (code == 1)
                        {
                            if(isSearch)
                            {
                                position = searchListPosition(userc, myListAdapter);

                                updateListItem(myListAdapter, "delete", position);

                                updateListItem(mySearchListAdapter, "delete", searchPosition);
                            }
                            else
                            {
                                updateListItem(myListAdapter, "delete", position);
                            }

                            // The total drops even when the member was not among the loaded
                            // main-list rows, because it counts the whole group rather than the
                            // loaded rows.
                            memberNum--;

                            TextView memberNum_TextView = findViewById(R.id.memberNum);

                            memberNum_TextView.setText(String.valueOf(memberNum));

                            operateEnd1(null);
                        }
                    });

                }catch (IOException ignored)
                {
                    runOnUiThread(()->{
                        Module.ta(instance,"请检查网络连接");
                    });
                } catch (JSONException ignored)
                {
                    runOnUiThread(()->{
                        Module.ta(instance,"请求数据加载失败");
                    });
                }

            }
        }.start();
    }

    //打开操作菜单
    public void operateStart(View view)
    {
        isOperate = true;

        LinearLayout operateLayout = findViewById(R.id.operateLayout);

        RelativeLayout body = findViewById(R.id.operateSpace);

        Module.bottomStart(body, operateLayout);
    }

    //关闭操作菜单
    public void operateEnd(View view)
    {
        isOperate = false;

        LinearLayout operateLayout = findViewById(R.id.operateLayout);

        RelativeLayout body = findViewById(R.id.operateSpace);

        Module.bottomEnd(body, operateLayout);
    }

    /**
     * Opens the add-member dialog and closes the top operate sheet behind it.
     */
    public void addMember(View view)
    {
        isDialog = true;

        RelativeLayout Dialog = findViewById(R.id.dialogSpace);

        Module.cardStart(Dialog);

        operateEnd(null);
    }


    //关闭提示框
    public void dialogEnd(View view)
    {
        isDialog = false;

        RelativeLayout Dialog = findViewById(R.id.dialogSpace);

        Module.cardEnd(Dialog);

        // The keyboard is dismissed through the search EditText, whichever field had focus.
        Module.endInput(editText);
    }

    /**
     * The local user shadows the public field of that name, so adding a member does not change the
     * target of the member actions.
     */
    public void add(View view)
    {
        EditText userEdit = findViewById(R.id.userEdit);

        String user = userEdit.getText().toString();

        if(!user.equals(""))
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        RequestBody requestBody = new HttpBody()
                                .add("user",My.user)
                                .add("command","member_add")
                                .add("to_user", user)
                                .add("id", id_2)
                                .build();

                        String result = Module.http(URL, requestBody);

                        JSONObject jsonObject = new JSONObject(result);

                        int code = jsonObject.getInt("code");

                        String message = jsonObject.getString("msg");

                        runOnUiThread(()->{
                            Module.ta(instance,message);

                            // After a successful add the whole main list is reloaded from offset
                            // 0, replacing its adapter, and search mode is left.
                            if (code == 1)
                            {
                                userEdit.setText("");
                                dialogEnd(null);
                                num = 0;
                                loadData(false);
                                isSearch = false;
                            }
                        });

                    }catch (IOException ignored)
                    {
                        runOnUiThread(()->{
                            Module.ta(instance,"请检查网络连接");
                        });
                    } catch (JSONException ignored)
                    {
                        runOnUiThread(()->{
                            Module.ta(instance,"请求数据加载失败");
                        });
                    }

                }
            }.start();
        }
        else
        {
            // An empty user field shows a toast and sends nothing.
            Module.ta(instance, "请输入完整");
        }
    }

    //返回键监听
    @Override
    public void onBackPressed()
    {
        // Back closes only the topmost open layer, checked in this order: top sheet, member sheet,
        // dialog. It leaves the screen only when none of them is open.
        if(isOperate)
        {
            operateEnd(null);
        }
        else if(isOperate1)
        {
            operateEnd1(null);
        }
        else if(isDialog)
        {
            dialogEnd(null);
        }else
        {
            finish();
        }
    }

    /**
     * Username that gag, admin and delete send as "to_user".
     */
    public String user;

    /**
     * Row index in the main list that setAdmin and delete update. In search mode they overwrite it
     * by lookup.
     */
    public int position;

    /**
     * Row index in the search list, used when an action succeeds in search mode.
     */
    public int searchPosition;

    /**
     * Linear scan that returns the first row whose user equals the given name, or -1 when none
     * does or the adapter is empty. With loaded users [a, b, c] and "c" it returns 2.
     */
    private int searchListPosition(String user, ApiGroupMemberAdapter mAdapter)
    {
        int position;

        for(int i = 0; i < mAdapter.data.size(); i++)
        {
            position = i;

            String atUser = mAdapter.data.get(position).user;

            if (atUser.equals(user))
            {
                return position;
            }
        }

        return -1;
    }

    /**
     * The adapter passed in chooses which offset is lowered. Comparing it with mySearchListAdapter
     * by identity is what separates search rows from main rows.
     */
    private void updateListItem(ApiGroupMemberAdapter mAdapter, String type, int position)
    {
        // A member that is not in the loaded rows (-1) is neither removed nor changed.
        if(position == -1)
        {
            return;
        }

        if(type.equals("delete"))
        {
            if(mAdapter == mySearchListAdapter)
            {
                // Lowering the offset keeps it equal to the rows still held. For example, after
                // one delete out of 15 loaded rows, the next page asks from 14 instead of 15.
                searchNum = searchNum - 1;

                if(searchNum == 0)
                {
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                num = num - 1;

                // When the last loaded main row is removed, the empty state is shown and the
                // bottom marker is hidden.
                if (num == 0)
                {
                    emptySpace.setVisibility(View.VISIBLE);

                    RelativeLayout operateSpace = findViewById(R.id.bottomSpace);

                    operateSpace.setVisibility(View.GONE);
                }
            }

            mAdapter.removeItem(position);
        }
        else
        {
            // Any type other than "delete" only redraws the row. "admin" also sets the title to
            // the fixed admin label first.
            ApiGroupMemberBean bean = mAdapter.data.get(position);

     
            if(type.equals("admin"))
            {
                bean.title = "管理员";
            }

            mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Leaves the screen directly, without closing any open sheet or dialog first.
     */
    public void end(View view)
    {
        finish();
    }
}
