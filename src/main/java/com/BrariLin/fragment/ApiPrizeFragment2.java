/*
 * Shows a paged list of prize entries of type api_prize_vip fetched from the server, plus a
 * separate search mode with its own list, adapter, offset counter and paging flag. loadData() must
 * run after onCreateView, because it looks up the views, wires the listeners and starts the first
 * page. Each request runs on a new thread and posts its view changes through runOnUiThread on the
 * host ApiPrize activity, which also supplies the URL. Reaching the bottom of the scroll view asks
 * for the next page of whichever list is active. updateData applies an edit or delete result,
 * carried in an Intent, to the main list and, while searching, to the search list too.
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

public class ApiPrizeFragment2 extends Fragment {

    public View view;
    public RelativeLayout loadSpace;
    public RecyclerView list;
    public LinearLayout emptySpace;
    public RelativeLayout bottomSpace;
    /**
     * Count of items in the main list, sent as the offset of the next page and lowered when an
     * item is deleted.
     */
    public int num = 0;
    /**
     * Allows the next bottom scroll to request a page; it is cleared before each appended request
     * so that repeated scroll events cannot start duplicate loads.
     */
    private boolean isLoadMore;
    private final int PAGE_NUM = 15;
    private EditText editText;
    private TextView search;
    public RecyclerView searchList;
    public int searchNum = 0;
    private boolean isSearchLoadMore = false;
    /**
     * Sent as the type field of every request and passed to each adapter.
     */
    private final String type = "api_prize_vip";
    /**
     * Row index in the main list used by updateData; while searching it is recomputed from the
     * search row's id.
     */
    public int position;
    /**
     * Row index in the search list of the item that an incoming result refers to.
     */
    public int searchPosition;
    private String content;
    public boolean isSearch = false;
    public ApiPrizeAdapter myListAdapter;
    public ApiPrizeAdapter mySearchListAdapter;
    private Context context;
    private ApiPrize activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.api_prize_moeny, container, false);
        context = view.getContext();
        // The cast fails with ClassCastException unless the fragment is hosted by ApiPrize.
        activity = (ApiPrize) view.getContext();
        GifImageView gif = view.findViewById(R.id.load);
        gif.setImageResource(R.drawable.load);
        return view;
    }

    public void loadData() {
        loadSpace = view.findViewById(R.id.loadSpace);
        list = view.findViewById(R.id.list);
        emptySpace = view.findViewById(R.id.emptySpace);
        bottomSpace = view.findViewById(R.id.bottomSpace);
        editText = view.findViewById(R.id.searchEdit);
        searchList = view.findViewById(R.id.searchList);
        search = view.findViewById(R.id.search);
        // Tapping the search label and pressing the keyboard search action both end up in
        // search().
        search.setOnClickListener(this::search);
        NestedScrollView scroll = view.findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // This is true only at the very bottom, for example when the content is 2000 px tall
            // and the viewport is 800 px, so scrollY is 1200.
            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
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
        loadData(false);
    }

    /**
     * When switchNewList is true, the page is appended to the existing adapter. When it is false,
     * this is a first load that shows or hides the empty marker, builds a new adapter and scrolls
     * to the top.
     */
    public void loadData(final boolean switchNewList) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // num is read on the worker thread as the offset, so a first load sends
                    // whatever count is already held.
                    RequestBody body = new HttpBody().add("user", My.user).add("command", "prize_list").add("type", type).add("num", String.valueOf(num)).build();
                    String rp = Module.http(activity.URL, body);
                    JSONObject root = new JSONObject(rp);
                    if (root.getInt("code") == 1) {
                        List<ApiPrizeMoneyBean> data = new ArrayList<>();
                        String dataJson = root.getString("data");
                        List<Map<String, String>> array = new Gson().fromJson(dataJson, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        int t = array.size();
                        // Only a full page of 15 allows another load; if exactly 15 items
                        // remained, one more request returns 0 and ends paging.
                        // num counts loaded items and is sent as the offset of the next page.
                        activity.runOnUiThread(() -> {
                            isLoadMore = t == PAGE_NUM;
                            num += t;
                        });
                        // The empty marker is only changed on a first load, so an empty appended
                        // page leaves the filled list in view.
                        if (t == 0 && !switchNewList) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (t > 0 && !switchNewList) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }
                        // The bottom marker appears after any partial page or empty appended page;
                        // a full page hides it only on the first load.
                        if ((t > 0 || switchNewList) && t < PAGE_NUM) {
                            activity.runOnUiThread(() -> bottomSpace.setVisibility(View.VISIBLE));
                        } else if (!switchNewList) {
                            activity.runOnUiThread(() -> bottomSpace.setVisibility(View.GONE));
                        }
                        for (Map<String, String> item : array) {
                            ApiPrizeMoneyBean newData = new ApiPrizeMoneyBean();
                            newData.id = item.get("id");
                            newData.name = item.get("name");
                            // The server value is divided by 100 before storing, for example "250"
                            // becomes 250.0 / 100 and is stored as "2.5".
                            newData.chance = String.valueOf(Double.parseDouble(item.get("chance")) / 100);
                            newData.money = item.get("money");
                            data.add(newData);
                        }
                        activity.runOnUiThread(() -> {
                            if (switchNewList) {
                                // Appending requires myListAdapter from an earlier first load;
                                // only the bottom-scroll path passes true, after a successful load
                                // has set isLoadMore.
                                myListAdapter.addData(data);
                            } else {
                                LinearLayoutManager manager = new LinearLayoutManager(context);
                                list.setLayoutManager(manager);
                                myListAdapter = new ApiPrizeAdapter(data, context, type);
                                list.setAdapter(myListAdapter);
                                NestedScrollView scroll = view.findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        String msg = root.getString("msg");
                        activity.runOnUiThread(() -> {
                            Module.ta(context, msg);
                            // An error code on an appended page re-enables paging, so the next
                            // bottom scroll retries the same offset because num was not advanced.
                            if (switchNewList) isLoadMore = true;
                        });
                    }
                } catch (IOException e) {
                    activity.runOnUiThread(() -> {
                        if (switchNewList) {
                            Module.ta(activity, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            // A failed first load replaces the content area with a retry view that
                            // runs loadData(false) again.
                            Module.requestErrorView(view.findViewById(R.id.contentSpace), () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    activity.runOnUiThread(() -> {
                        if (switchNewList) {
                            Module.ta(activity, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            // A parse failure on the first load shows the error string with a
                            // retry action that does nothing.
                            Module.requestErrorView(view.findViewById(R.id.contentSpace), () -> {}, false, context.getResources().getString(R.string.json_error));
                        }
                    });
                }
                // This runs after every outcome, including both caught failures, so the loading
                // overlay never stays up.
                activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * A search is refused while the main list holds no items. A new search hides the main list and
     * shows the overlay; an appended page only adds to mySearchListAdapter.
     */
    private void loadSearchData(final boolean switchNewSearchList) {
        if (num == 0) {
            Module.ta(context, "暂无可搜索的抽奖");
        } else {
            if (!switchNewSearchList) {
                list.setVisibility(View.GONE);
                loadSpace.setVisibility(View.VISIBLE);
                searchList.setVisibility(View.VISIBLE);
            }
            new Thread() {
                @Override
                public void run() {
                    try {
                        HttpBody builder = new HttpBody();
                        // content holds the text captured by the last search() call, so an
                        // appended page repeats the same query at offset searchNum.
                        RequestBody body = builder
                                .add("user", My.user)
                                .add("num", String.valueOf(searchNum))
                                .add("command", "prize_search")
                                .add("content", content)
                                .add("type", type)
                                .build();
                        String rp = Module.http(activity.URL, body);
                        JSONObject root = new JSONObject(rp);
                        if (root.getInt("code") == 1) {
                            List<ApiPrizeMoneyBean> data = new ArrayList<>();
                            String dataJson = root.getString("data");
                            List<Map<String, String>> array = new Gson().fromJson(dataJson, new TypeToken<List<Map<String, String>>>() {
                            }.getType());
                            int t = array.size();
                            // Unlike loadData, the paging flag and offset are updated directly on
                            // the worker thread.
                            isSearchLoadMore = t == PAGE_NUM;
                            searchNum += t;
                            if (t == 0 && !switchNewSearchList) {
                                activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                            } else if (t > 0 && !switchNewSearchList) {
                                activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                            }
                            if ((t > 0 || switchNewSearchList) && t < PAGE_NUM) {
                                activity.runOnUiThread(() -> bottomSpace.setVisibility(View.VISIBLE));
                            } else if (!switchNewSearchList) {
                                activity.runOnUiThread(() -> bottomSpace.setVisibility(View.GONE));
                            }
                            for (Map<String, String> item : array) {
                                ApiPrizeMoneyBean newData = new ApiPrizeMoneyBean();
                                newData.id = item.get("id");
                                newData.name = item.get("name");
                                newData.chance = String.valueOf(Double.parseDouble(item.get("chance")) / 100);
                                newData.money = item.get("money");
                                data.add(newData);
                            }

                            activity.runOnUiThread(() -> {
                                if (switchNewSearchList) {
                                    // Appends to the adapter created by this search's first page;
                                    // search() resets searchNum but leaves this adapter in place
                                    // until the new first page replaces it.
                                    mySearchListAdapter.addData(data);
                                } else {
                                    LinearLayoutManager manager = new LinearLayoutManager(context);
                                    searchList.setLayoutManager(manager);
                                    mySearchListAdapter = new ApiPrizeAdapter(data, context, type);
                                    searchList.setAdapter(mySearchListAdapter);
                                    NestedScrollView scroll = view.findViewById(R.id.scroll);
                                    scroll.smoothScrollTo(0, 0);
                                }
                            });

                        } else {
                            String msg = root.getString("msg");
                            activity.runOnUiThread(() -> {
                                Module.ta(context, msg);
                                if (switchNewSearchList) isSearchLoadMore = true;
                            });
                        }

                    } catch (IOException e) {
                        // Search failures show a toast; a failed appended page restores
                        // isSearchLoadMore, so the next bottom scroll retries it.
                        activity.runOnUiThread(() -> {
                            Module.ta(context, "请检查网络连接");
                            if (switchNewSearchList) isSearchLoadMore = true;
                        });
                    } catch (JSONException e) {
                        activity.runOnUiThread(() -> {
                            Module.ta(context, "请求数据加载失败");
                            if (switchNewSearchList) isSearchLoadMore = true;
                        });
                    }
                    activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
                }
            }.start();
        }
    }

    /**
     * Emptying the field leaves search mode: the search list is hidden and the main list returns
     * if it holds items. Any other text only recolours the search label.
     */
    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (String.valueOf(editText.getText()).equals("")) {
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    // With num at 0 the main list stays hidden and the empty marker is left as it
                    // is.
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
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void editOperate() {
        editText.setOnEditorActionListener((view, actionId, event) -> {
            // The search action is consumed, and every other action returns false so the editor
            // handles it normally.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(null);
                return true;
            }
            return false;
        });
    }

    public void search(View view) {
        content = editText.getText().toString();
        // Empty text is ignored, so search mode is entered only with a query; resetting searchNum
        // makes the first request start at offset 0.
        if (!content.equals("")) {
            isSearch = true;
            searchNum = 0;
            loadSearchData(false);
            Module.endInput(editText);
        }
    }

    /**
     * Linear scan that returns the index of the first item with a matching id, or -1 when that
     * item is not loaded in this adapter.
     */
    private int searchListPosition(String id, ApiPrizeAdapter adapter) {
        for (int loop = 0; loop < adapter.data.size(); loop++) {
            if (adapter.data.get(loop).id.equals(id)) {
                return loop;
            }
        }
        return -1;
    }

    /**
     * A delete lowers the matching offset counter before the row is removed, so later pages stay
     * aligned. For example, with 15 items loaded, deleting one sends 14 as the next offset.
     */
    private void updateListItem(ApiPrizeAdapter adapter, Intent data, int itemPosition) {
        if (data.getBooleanExtra("delete", false)) {
            // the item may not be loaded in this list
            if (itemPosition == -1) {
                return;
            }
            // The adapter is compared by identity to decide which counter and which empty-state
            // views belong to it.
            if (adapter == mySearchListAdapter) {
                searchNum --;
                if (searchNum == 0) {
                    // When the last search result is deleted, the search list is replaced by the
                    // empty marker.
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            } else {
                num --;
                if (num == 0) {
                    emptySpace.setVisibility(View.VISIBLE);
                    bottomSpace.setVisibility(View.GONE);
                }
            }
            adapter.removeItem(itemPosition);
        } else {
            if (itemPosition != -1) {
                ApiPrizeMoneyBean item = adapter.data.get(itemPosition);
                // Each field is replaced only when its flag extra is set. The chance extra is
                // stored as given and is not divided by 100 like server data.
                if (data.getBooleanExtra("setName", false)) {
                    item.name = data.getStringExtra("name");
                }
                if (data.getBooleanExtra("setMoney", false)) {
                    item.money = data.getStringExtra("money");
                }
                if (data.getBooleanExtra("setChance", false)) {
                    item.chance = data.getStringExtra("chance");
                }
                // Only the changed row is rebound; the row's index is unchanged.
                adapter.notifyItemChanged(itemPosition);
            }
        }
    }

    /**
     * Relies on position or searchPosition already holding the index of the row that the result
     * belongs to.
     */
    public void updateData(Intent data) {
        if (isSearch) {
            //顺序一定是先列表，后搜索
            String searchId = mySearchListAdapter.data.get(searchPosition).id;
            // The same entry can sit at a different index in the main list, or be absent there, in
            // which case -1 makes that update a no-op.
            position = searchListPosition(searchId, myListAdapter);
            updateListItem(myListAdapter, data, position);
            updateListItem(mySearchListAdapter, data, searchPosition);
        } else {
            updateListItem(myListAdapter, data, position);
        }
    }
}
