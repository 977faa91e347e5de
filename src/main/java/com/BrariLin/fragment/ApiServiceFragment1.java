/*
 * Shows a paged list of entries fetched from a backend endpoint and lets the user look up another
 * user by name. loadData posts the current offset num on a background thread, turns the JSON rows
 * into ApiServiceOnlineBean objects and applies every view change through the host activity's UI
 * thread. The first load builds the adapter, and later loads append to it when the scroll view
 * reaches the bottom while isLoadMore is set. search sends a query and passes the reply to the
 * host activity, together with whether that user is already in the list. delete and updateMess act
 * on the row at position, which must be set before they are called.
 */
package com.BrariLin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiService;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiServiceOnlineAdapter;
import com.BrariLin.project.ApiServiceOnlineBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiServiceFragment1 extends Fragment {
    public View view;
    public ApiServiceOnlineAdapter myListAdapter;
    public RelativeLayout bottomSpace,loadSpace;
    /**
     * Index of the row that delete and updateMess act on; -1 means no row, and delete then does
     * nothing.
     */
    public int position;
    public LinearLayout emptySpace;
    public RecyclerView list;
    /**
     * Rows loaded so far minus rows deleted; it is also sent as the offset for the next page.
     */
    public int num = 0;
    public int searchNum = 0;
    private Context context;
    private ApiService activity;
    private EditText editText;
    private TextView search;
    private String content;
    /**
     * Page size: a page of exactly this many rows means more rows may follow.
     */
    private final int PAGE_NUM = 15;
    /**
     * Gate for scroll-triggered loading: cleared before an append starts, set again after a full
     * page or a failed append.
     */
    private boolean isLoadMore = false;
    private final String URL = My.url + "main/backend/service/Admin.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.api_service_online, container, false);
        context = view.getContext();
        // The host must be an ApiService, otherwise this cast throws.
        activity = (ApiService) view.getContext();
        GifImageView load = view.findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        loadSpace = view.findViewById(R.id.loadSpace);
        list = view.findViewById(R.id.list);
        emptySpace = view.findViewById(R.id.emptySpace);
        editText = view.findViewById(R.id.searchEdit);
        search = view.findViewById(R.id.search);
        bottomSpace = view.findViewById(R.id.bottomSpace);
        NestedScrollView scroll = view.findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // The bottom is reached when scrollY equals content height minus viewport height; for
            // example, 2400 and 1600 fire at scrollY 800.
            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                if (isLoadMore) {
                    // Cleared before loading so further scroll events at the bottom don't start a
                    // second request while this one runs.
                    isLoadMore = false;
                    loadData(true);
                }
            }
        });
        search.setOnClickListener(this::search);
        updateText();
        editOperate();
        // First load with isNewList false, which creates the adapter; true means append to it.
        loadData(false);
        return view;
    }

    public void loadData(boolean isNewList) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The server is given num as the offset, so each page starts after the rows
                    // already counted.
                    RequestBody requestBody = new HttpBody().add("user", My.user)
                            .add("command", "mess")
                            .add("num", String.valueOf(num))
                            .build();
                    String s = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(s);
                    int ret = jsonObject.getInt("code");
                    if (ret == 1) {
                        List<ApiServiceOnlineBean> list = new ArrayList<>();
                        String data = jsonObject.getString("data");
                        List<Map<String, String>> map = new Gson().fromJson(data,
                                new TypeToken<List<Map<String, String>>>() {
                                }.getType());
                        int size = map.size();
                        // A full page of 15 keeps scroll loading on; a page of 7 turns it off for
                        // good.
                        isLoadMore = size == PAGE_NUM;
                        num += size;
                        // The empty view is only changed on a first load; an empty appended page
                        // leaves the existing rows shown.
                        if (size == 0 && !isNewList) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (size > 0 && !isNewList) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }
                        // A partial page, or an empty appended page, marks the end of the list.
                        // For example, 7 rows show bottomSpace. On an append, a full page leaves
                        // bottomSpace as it was.
                        if (size < PAGE_NUM && (size > 0 || isNewList)) {
                            activity.runOnUiThread(() -> bottomSpace.setVisibility(View.VISIBLE));
                        } else if (!isNewList) {
                            activity.runOnUiThread(() -> bottomSpace.setVisibility(View.GONE));
                        }
                        for (Map<String, String> value : map) {
                            ApiServiceOnlineBean serviceAdminBean = new ApiServiceOnlineBean();
                            serviceAdminBean.head = Module.filter(value.get("head"));
                            serviceAdminBean.user = value.get("user");
                            serviceAdminBean.name = value.get("name");
                            serviceAdminBean.content = value.get("content");
                            serviceAdminBean.time = value.get("time");
                            // state must be present and numeric; otherwise NullPointerException or
                            // NumberFormatException is thrown, neither is caught here, and the
                            // thread ends without hiding loadSpace.
                            serviceAdminBean.state = Integer.parseInt(Objects.requireNonNull(value.get("state")));
                            list.add(serviceAdminBean);
                        }
                        // Inside this block, list is the local bean list; the RecyclerView field
                        // is reached as ApiServiceFragment1.this.list.
                        activity.runOnUiThread(() -> {
                            if (isNewList) {
                                // Appending relies on myListAdapter having been created by an
                                // earlier first load.
                                myListAdapter.addData(list);
                            } else {
                                LinearLayoutManager verticalManager = new LinearLayoutManager(context);
                                ApiServiceFragment1.this.list.setLayoutManager(verticalManager);
                                // A first load replaces any existing adapter, so a retry starts
                                // the list over from the new rows.
                                myListAdapter = new ApiServiceOnlineAdapter(list, context);
                                ApiServiceFragment1.this.list.setAdapter(myListAdapter);
                                ((NestedScrollView) view.findViewById(R.id.scroll)).smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        activity.runOnUiThread(() -> {
                            Module.ta(context, msg);
                            // Re-arming the gate after a failed append lets the next scroll to the
                            // bottom retry.
                            if (isNewList) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    activity.runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(activity, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            // On a failed first load, the content area is replaced by an error
                            // view whose retry calls loadData(false) again.
                            Module.requestErrorView((RelativeLayout) view.findViewById(R.id.contentSpace), () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    activity.runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(activity, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            // A parse error on a first load shows an error view with an empty
                            // action, so it offers no retry.
                            Module.requestErrorView((RelativeLayout) view.findViewById(R.id.contentSpace), () -> {
                            }, false, context.getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Runs after success and after either caught failure, hiding the loading indicator
                // in each case.
                activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The search button is grey while the field is empty and black once it has text.
                if (String.valueOf(editText.getText()).equals("")) {
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                } else {
                    search.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void editOperate() {//键盘搜索键
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the keyboard's search key; any other action is left to the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(null);
                return true;
            }
            return false;
        });
    }

    public void search(View view) {
        content = editText.getText().toString();
        // Empty input does nothing: no dialog and no request.
        if (!content.equals("")) {
            Module.loadDialog(activity);
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody().add("user", My.user)
                                .add("command", "search")
                                .add("to_user", content)
                                .build();
                        String s = Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(s);
                        int ret = jsonObject.getInt("code");
                        if (ret == 1) {
                            String data = jsonObject.getString("data");
                            // searchUser is called from this background thread, and searchList
                            // reads the adapter's data from it as well.
                            activity.searchUser(content, data, searchList(content));
                        } else {
                            String msg = jsonObject.getString("msg");
                            activity.runOnUiThread(() -> Module.ta(context, msg));
                        }
                    } catch (IOException e) {
                        activity.runOnUiThread(() -> Module.ta(context, "请检查网络连接"));
                    } catch (JSONException e) {
                        activity.runOnUiThread(() -> Module.ta(context, "请求数据加载失败"));
                    }
                    // Reached after success and after either caught failure, so the dialog opened
                    // above is closed in those cases.
                    Module.endDialog();
                }
            }.start();
            // The keyboard is hidden as soon as the request starts, not when the reply arrives.
            Module.endInput(editText);
        }
    }

    public void delete() {
        if (position != -1) {
            // Decrementing num keeps the next page offset and the empty check in step with the
            // removed row.
            num--;
            myListAdapter.removeItem(position);
            // Removing the last loaded row swaps the end marker for the empty view.
            if (num == 0) {
                bottomSpace.setVisibility(View.GONE);
                emptySpace.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateMess(String content, String time) {
        // Changes the row at position in place and redraws only that row.
        myListAdapter.data.get(position).content = content;
        myListAdapter.data.get(position).time = time;
        myListAdapter.notifyItemChanged(position);
    }

    /**
     * Returns false only when a loaded row's user equals the given string exactly; with no adapter
     * yet, or no match, it returns true.
     */
    private boolean searchList(String user) {
        ApiServiceOnlineAdapter adapter = myListAdapter;
        if (adapter == null) {
            return true;
        }
        for (int i = 0; i < adapter.data.size(); i++) {
            if (adapter.data.get(i).user.equals(user)) {
                return false;
            }
        }
        return true;
    }
}
