/*
 * Shows a paged list of money prize entries fetched from the host activity's URL, with a separate
 * search mode that has its own list, adapter and row counter. Each fetch runs on a new background
 * thread, parses the JSON reply into beans and hands UI work back through runOnUiThread. Reaching
 * the bottom of the NestedScrollView requests the next page of whichever mode is active, and a
 * load-more flag is cleared before each page request so that only one is in flight. When a prize
 * is edited or deleted elsewhere, updateData applies the returned Intent to the visible rows,
 * using the position fields set beforehand.
 */
package com.BrariLin.fragment;

import android.content.Context;
import android.content.Intent;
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
import com.BrariLin.api.ApiPrize;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiPrizeAdapter;
import com.BrariLin.project.ApiPrizeMoneyBean;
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

public class ApiPrizeFragment1 extends Fragment {
    /**
     * Same object as activity; kept as a Context for inflating colors, adapters and messages.
     */
    private Context context;
    public RelativeLayout loadSpace, bottomSpace;
    public RecyclerView list, searchList;
    public ApiPrizeAdapter myListAdapter, mySearchListAdapter;
    public View view;
    public int position, searchPosition;
    /**
     * These are also the offsets sent as "num", so a second page request after a full first page
     * of 15 sends "15".
     */
    public int num = 0, searchNum = 0; //请求的数据条数
    private ApiPrize activity;
    public LinearLayout emptySpace;
    private EditText editText;
    private TextView search;
    private String content;
    /**
     * True only after a full page arrived and no page request is pending; the scroll listener
     * clears it before fetching, and failures set it back so a later scroll can retry.
     */
    private boolean isLoadMore, isSearchLoadMore = false;
    /**
     * Chooses which list the bottom-of-scroll listener pages and whether updateData must also fix
     * the search list.
     */
    public boolean isSearch = false;

    /**
     * A reply of exactly this many rows is taken to mean more may follow; fewer marks the end.
     */
    private final int PAGE_NUM = 15;
    /**
     * Sent as the "type" field of both list and search requests and passed to each adapter.
     */
    private final String type = "api_prize_money";

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The cast below fails with ClassCastException unless the hosting activity is ApiPrize,
        // whose URL field is the request endpoint.
        view = layoutInflater.inflate(R.layout.api_prize_moeny, viewGroup, false);
        context = view.getContext();
        activity = (ApiPrize) view.getContext();
        GifImageView load = view.findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        // Binds views and starts the first page fetch before the view is returned.
        loadData();
        return view;
    }

    /**
     * Must run before any paging or search call, since every later method reads the views bound
     * here.
     */
    public void loadData() {
        loadSpace = view.findViewById(R.id.loadSpace);
        list = view.findViewById(R.id.list);
        emptySpace = view.findViewById(R.id.emptySpace);
        bottomSpace = view.findViewById(R.id.bottomSpace);
        editText = view.findViewById(R.id.searchEdit);
        searchList = view.findViewById(R.id.searchList);
        search = view.findViewById(R.id.search);
        search.setOnClickListener(this::search);

        NestedScrollView scroll = view.findViewById(R.id.scroll);
        // Paging is driven by the outer scroll view rather than by the RecyclerView itself.
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // v.getChildAt(0).getMeasuredHeight()：获取控件的完整高度，v.getMeasuredHeight()：获取控件显示区域的高度，只要我们的坐标大于控件的完整高度-控件显示区域的高度，就是达到底部了
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                // Each flag is reset before the request so repeated scroll callbacks at the bottom
                // start only one fetch.
                if (isSearch) {
                    if (isSearchLoadMore) {
                        isSearchLoadMore = false;
                        loadSearchData(true);
                    }
                } else {
                    if (isLoadMore) {
                        isLoadMore = false;
                        loadData(true);
                    }
                }
            }
        });

        updateText();
        editOperate();
        // First page: num is 0 here on a fresh view, so the request asks for rows from the start.
        loadData(false);
    }

    /**
     * 加载数据
     *
     * @param b 是否是加载更多
     */
    public void loadData(boolean b) {
        // Network and parsing run off the UI thread; every view change below is posted back with
        // runOnUiThread.
        new Thread() {
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "prize_list")
                            .add("type", type)
                            .add("num", (num + ""))
                            .build();
                    // Module.http is expected to return the reply body as text; its IOException
                    // and a malformed body are both handled below.
                    String t = Module.http(activity.URL, requestBody);
                    JSONObject jsonObject = new JSONObject(t);
                    int code = jsonObject.getInt("code");
                    // Code 1 means success with a "data" array; any other code carries a "msg"
                    // text instead.
                    if (code == 1) {
                        List<ApiPrizeMoneyBean> lists = new ArrayList<>();
                        String data = jsonObject.getString("data");
                        Gson gson = new Gson();
                        // Each row is read as a map of strings, so numeric fields arrive as text
                        // and are converted below.
                        List<Map<String, String>> listData = gson.fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        isLoadMore = listData.size() == PAGE_NUM;
                        int dataSize = listData.size();
                        // The offset advances by the rows received, so the next page starts after
                        // them.
                        num += dataSize;

                        // The empty state is only decided on a first load; a load-more reply never
                        // changes it.
                        if (dataSize == 0 && !b) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else {
                            if (dataSize > 0 && !b) {
                                activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                            }
                        }

                        // A partial page or an empty load-more page means the end was reached, so
                        // the footer is shown. A full or empty first page hides it, while a full
                        // load-more page leaves it unchanged.
                        if ((dataSize > 0 || b) && dataSize < PAGE_NUM) {
                            activity.runOnUiThread(() -> {
                                RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        } else {
                            if (!b) {
                                activity.runOnUiThread(() -> {
                                    RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.GONE);
                                });
                            }
                        }

                        for (Map<String, String> t2 : listData) {
                            ApiPrizeMoneyBean bean = new ApiPrizeMoneyBean();
                            bean.id = t2.get("id");
                            bean.name = t2.get("name");
                            // The server's chance is divided by 100 for display: "250" becomes 2.5
                            // and is stored as "2.5".
                            double to = Double.parseDouble(t2.get("chance"));
                            double chan = to / 100;
                            bean.chance = chan + "";
                            bean.money = t2.get("money");
                            lists.add(bean);
                        }

                        activity.runOnUiThread(() -> {
                            // Load-more appends to the existing adapter; a first load builds a new
                            // layout manager and adapter, replacing any earlier list, and scrolls
                            // back to the top.
                            if (b) {
                                myListAdapter.addData(lists);
                            } else {
                                LinearLayoutManager manager = new LinearLayoutManager(context);
                                list.setLayoutManager(manager);
                                myListAdapter = new ApiPrizeAdapter(lists, context, type);
                                list.setAdapter(myListAdapter);

                                NestedScrollView scroll = view.findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        activity.runOnUiThread(() -> {
                            // Re-arming the flag lets the user retry a failed page by scrolling to
                            // the bottom again.
                            if (b) isLoadMore = true;
                            Module.ta(context, msg);
                        });
                    }
                } catch (IOException e) {
                    // A failed next page only shows a message, while a failed first page replaces
                    // the content area with an error view whose action reruns loadData(false).
                    activity.runOnUiThread(() -> {
                        if (b) {
                            Module.ta(activity, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            RelativeLayout content = view.findViewById(R.id.contentSpace);
                            Module.requestErrorView(content, () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    // Parse failures on the first load show the error view with an empty action,
                    // false and the json_error text instead of a retry.
                    activity.runOnUiThread(() -> {
                        if (b) {
                            Module.ta(activity, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            RelativeLayout content = view.findViewById(R.id.contentSpace);
                            Module.requestErrorView(content, () -> {
                            }, false, context.getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Reached after success and after either caught failure, so the spinner is hidden
                // in those cases.
                activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * Mirrors loadData(boolean) for the search list, using searchNum, isSearchLoadMore and the
     * typed content.
     */
    private void loadSearchData(boolean b) {
        // With no main-list rows loaded, searching is refused and only a message is shown.
        if (num == 0) {
            Module.ta(context, "暂无可搜索的抽奖");
        } else {
            // Search results replace the main list on screen; the main list and its counter stay
            // intact for when the text is cleared.
            list.setVisibility(View.GONE);
            loadSpace.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.VISIBLE);

            new Thread() {
                @Override
                public void run() {
                    try {
                        // searchNum is the search offset, reset to 0 by search before a new query.
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("num", searchNum + "")
                                .add("command", "prize_search")
                                .add("content", content)
                                .add("type", type)
                                .build();
                        String t = Module.http(activity.URL, requestBody);
                        JSONObject jsonObject = new JSONObject(t);
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            List<ApiPrizeMoneyBean> lists = new ArrayList<>();
                            String data = jsonObject.getString("data");
                            Gson gson = new Gson();
                            List<Map<String, String>> listData = gson.fromJson(data, new TypeToken<List<Map<String, String>>>() {
                            }.getType());
                            isSearchLoadMore = listData.size() == PAGE_NUM;
                            int dataSize = listData.size();
                            searchNum += dataSize;

                            // Empty state and footer follow the same first-load and end-of-data
                            // rules as the main list.
                            if (dataSize == 0 && !b) {
                                activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                            } else {
                                if (dataSize > 0 && !b) {
                                    activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                                }
                            }

                            if ((dataSize > 0 || b) && dataSize < PAGE_NUM) {
                                activity.runOnUiThread(() -> {
                                    RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.VISIBLE);
                                });
                            } else {
                                if (!b) {
                                    activity.runOnUiThread(() -> {
                                        RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                                        bottomSpace.setVisibility(View.GONE);
                                    });
                                }
                            }

                            // Same conversion as the main list: a chance of "50" is stored as
                            // "0.5".
                            for (Map<String, String> t2 : listData) {
                                ApiPrizeMoneyBean bean = new ApiPrizeMoneyBean();
                                bean.id = t2.get("id");
                                bean.name = t2.get("name");
                                double to = Double.parseDouble(t2.get("chance"));
                                double chan = to / 100;
                                bean.chance = chan + "";
                                bean.money = t2.get("money");
                                lists.add(bean);
                            }

                            // A first search page builds a fresh adapter, so a new query discards
                            // the previous results.
                            activity.runOnUiThread(() -> {
                                if (b) {
                                    mySearchListAdapter.addData(lists);
                                } else {
                                    LinearLayoutManager manager = new LinearLayoutManager(context);
                                    searchList.setLayoutManager(manager);
                                    mySearchListAdapter = new ApiPrizeAdapter(lists, context, type);
                                    searchList.setAdapter(mySearchListAdapter);

                                    NestedScrollView scroll = view.findViewById(R.id.scroll);
                                    scroll.smoothScrollTo(0, 0);
                                }
                            });
                        } else {
                            String msg = jsonObject.getString("msg");
                            activity.runOnUiThread(() -> {
                                if (b) isSearchLoadMore = true;
                                Module.ta(context, msg);
                            });
                        }
                    } catch (IOException e) {
                        // Search failures only show a message; no error view replaces the content.
                        activity.runOnUiThread(() -> {
                            if (b) isSearchLoadMore = true;
                            Module.ta(context, "请检查网络连接");
                        });
                    } catch (JSONException e) {
                        activity.runOnUiThread(() -> {
                            if (b) isSearchLoadMore = true;
                            Module.ta(context, "请求数据加载失败");
                        });
                    }
                    activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
                }
            }.start();
        }
    }

    /**
     * Clearing the search box leaves search mode and restores the main list without a new request.
     */
    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The EditText is read directly rather than the charSequence argument; both hold
                // the same text.
                String t = String.valueOf(editText.getText());
                if (t.equals("")) { //没有内容
                    //清空列表
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    // The footer shows only when rows exist and no further page is expected.
                    bottomSpace.setVisibility(num != 0 && !isLoadMore ? View.VISIBLE : View.GONE);
                    // When num is 0 the empty state is left as it was, so an earlier empty-list
                    // view stays visible.
                    if (num != 0) {
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    } else {
                        list.setVisibility(View.GONE);
                    }
                } else {
                    search.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The keyboard's search action runs the same path as tapping the search button.
     */
    private void editOperate() {
        editText.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                search(null);
                return true;
            }
            return false;
        });
    }

    public void search(View view) {
        // Stored in a field so load-more requests repeat the same query even if the box is edited
        // later.
        content = editText.getText().toString();
        if (!content.equals("")) {
            isSearch = true;
            // Starting at 0 makes every new query fetch its first page.
            searchNum = 0;
            loadSearchData(false);
            Module.endInput(editText);
        }
    }

    /**
     * Linear scan matching by id; returns -1 when the row is not in that adapter, for example when
     * it was never paged in.
     */
    private int searchListPosition(String id, ApiPrizeAdapter adapter) {
        for (int i = 0, s = adapter.data.size(); i < s; i++) {
            if (adapter.data.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /**
     * Position -1 means the item is absent here and nothing changes. On delete, the counter of
     * the list that owns this adapter is decremented, and reaching 0 shows the empty state.
     */
    private void updateListItem(ApiPrizeAdapter adapter, Intent intent, int position) {
        if (position == -1) return;
        boolean delete = intent.getBooleanExtra("delete", false);
        if (delete) {
            // The adapter's identity chooses which counter drops, keeping it equal to the rows
            // still held by that list.
            if (adapter == mySearchListAdapter) {
                if (--searchNum == 0) {
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            } else {
                // Decrementing num also keeps the next page offset equal to the rows still shown.
                if (--num == 0) {
                    emptySpace.setVisibility(View.VISIBLE);
                    RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
                    bottomSpace.setVisibility(View.GONE);
                } //删除
            }
            // The row is removed after the counters and empty state are updated.
            adapter.removeItem(position);
        } else {
            // Each field is changed only when its matching set flag is true, and the new value is
            // taken as sent, so a chance here is not divided by 100.
            ApiPrizeMoneyBean bean = adapter.data.get(position);

            if (intent.getBooleanExtra("setName", false)) { //修改名称
                bean.name = intent.getStringExtra("name");
            }
            if (intent.getBooleanExtra("setMoney", false)) { //修改金额
                bean.money = intent.getStringExtra("money");
            }
            if (intent.getBooleanExtra("setChance", false)) { //修改概率
                bean.chance = intent.getStringExtra("chance");
            }
            // Only the changed row is rebound, leaving scroll position and other rows untouched.
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Expects position or searchPosition to already name the edited row, depending on the mode.
     */
    public void updateData(Intent intent) {
        if (isSearch) {
            //搜索状态
            String id = mySearchListAdapter.data.get(searchPosition).id;
            // The main-list index is looked up by id because search results are ordered
            // differently; position is overwritten with the result, possibly -1.
            position = searchListPosition(id, myListAdapter);
            // The main list is updated first, while searchPosition still points at the correct
            // search row.
            updateListItem(myListAdapter, intent, position);
            // On delete both updateListItem calls decrement their counters, so num and searchNum
            // each drop by one.
            updateListItem(mySearchListAdapter, intent, searchPosition);
        } else {
            //普通状态
            updateListItem(myListAdapter, intent, position);
        }
    }

}
