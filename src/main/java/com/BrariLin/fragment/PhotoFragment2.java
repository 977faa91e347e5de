/*
 * Shows one directory's files in a two-column staggered grid, pages them in from the server, and
 * runs a separate paged search over the same directory in a second grid. onCreateView binds the
 * views and listeners through loadData(). loadData(false) fetches a first page and loadData(true)
 * appends the next, with loadSearchData mirroring both for the search list. Each request runs on a
 * new thread and posts its view changes back through activity.runOnUiThread. The counters num and
 * searchNum serve as both request offsets and item counts, isLoadMore and isSearchLoadMore gate
 * further paging, and updateData applies an edit or delete result to the main list and, while
 * searching, to the search list too.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.BrariLin.R;
import com.BrariLin.api.Photo;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.PhotoAdapter;
import com.BrariLin.project.PhotoBean;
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

public class PhotoFragment2 extends Fragment {

    /**
     * Both loaders post to this one endpoint; the command field in each body chooses listing or
     * searching.
     */
    private final String URL = My.url + "main/photo/Admin.php";
    /**
     * num counts the real items loaded into the main list and is sent as the offset of its next
     * page; searchNum does the same for the search list and is reset to 0 by each new search.
     * Neither counts the "..." return row.
     */
    public int num = 0, searchNum = 0;
    public View view;
    public RecyclerView list, searchList;
    public PhotoAdapter myListAdapter, mySearchListAdapter;
    /**
     * Adapter indices read by updateData: searchPosition points into the search list, and position
     * into the main list, which updateData overwrites by an id lookup while searching.
     */
    public int position, searchPosition;
    public LinearLayout emptySpace;
    public RelativeLayout loadSpace, bottomSpace;
    private List<PhotoBean> data, searchData;
    /**
     * Set true only after a page comes back full. The scroll listener clears it before requesting
     * so repeated bottom events cannot start a second request, and the failure paths set it back
     * so scrolling down again retries.
     */
    private boolean isLoadMore, isSearchLoadMore = false;
    private EditText editText;
    private TextView search;
    /**
     * Search text captured when a search starts; later pages of the same search reuse it even if
     * the edit box has changed since.
     */
    private String content;
    private Photo activity;
    private Context context;
    /**
     * Chooses which list the scroll listener pages and whether updateData edits one list or both.
     */
    public boolean isSearch = false;

    // 每次请求的数量
    private final int PAGE_NUM = 20;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.photo_fragment, container, false);
        context = view.getContext();
        // The hosting context must be the Photo activity, since its dirName, dialogs and
        // bottomData are used by the requests.
        activity = (Photo) view.getContext();

        GifImageView load = view.findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        loadData();
        return view;
    }

    /**
     * Binds the views to fields and installs the search, scroll and text listeners; it fetches
     * nothing itself. The loaders read these fields, so this must run before any load.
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
        // The content is at its bottom when the scroll offset equals the child's measured height
        // minus the viewport height, e.g. 3000 - 1800 = 1200; only an exact match counts.
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // 判断滚动到底部
            if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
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

        // 文字更新监听
        updateText();
        // 输入框操作
        editOperate();
    }

    /**
     * Fetches one page of the current directory at offset num. With b false it replaces the main
     * adapter with a new one holding a "..." return row plus the page and sets the empty and
     * bottom views. With b true it appends the page to the existing adapter, which must therefore
     * already exist.
     */
    public void loadData(boolean b) {
        searchList.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        // 创建连接并返回结果
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "file_list")
                            .add("num", String.valueOf(num))
                            .add("dir_name", activity.dirName)
                            .build();
                    // The request and the parsing run on the worker thread; only the runOnUiThread
                    // blocks touch views.
                    String content = Module.http(URL, body);
                    JSONObject json = new JSONObject(content);

                    int code = json.getInt("code");
                    if (code == 1) {
                        // A fresh list is built for each page, so an append passes only the new
                        // beans to addData.
                        data = new ArrayList<>();
                        String result = json.getString("data");

                        List<Map<String, String>> list = new Gson().fromJson(result, new TypeToken<List<Map<String, String>>>(){}.getType());
                        int size = list.size();
                        // Example: offset 0 returns 20 items, so num becomes 20 and paging stays
                        // on; the next call sends 20 and gets 7, so num becomes 27, paging stops
                        // and the bottom marker shows.
                        isLoadMore = size == PAGE_NUM;
                        num += size;

                        // 判断空间是否为空
                        if (size == 0 && !b) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (size > 0 && !b) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        // 判断是否到底部
                        if (size < PAGE_NUM && (size > 0 || b)) {
                            activity.runOnUiThread(() -> {
                                RelativeLayout v = view.findViewById(R.id.bottomSpace);
                                v.setVisibility(View.VISIBLE);
                            });
                        } else if (!b) {
                            activity.runOnUiThread(() -> {
                                RelativeLayout v = view.findViewById(R.id.bottomSpace);
                                v.setVisibility(View.GONE);
                            });
                        }

                        // 返回键
                        if (!b) {
                            PhotoBean data1 = new PhotoBean();
                            data1.name = "...";
                            data1.type = "return";
                            data.add(data1);

                            activity.bottomData(json);
                        }

                        // 适配数据
                        for (Map<String, String> map : list) {
                            PhotoBean temp = new PhotoBean();

                            String type = map.get("type");
                            // Folders get no size or time; any other non-null type must carry a
                            // numeric file_size.
                            if (type != null && !type.equals("dir")) {
                                int s = Integer.parseInt(map.get("file_size"));
                                String size1;
                                // Cutoffs are 1000-based while division is 1024-based: 2,097,152
                                // gives "2.00MB", 1500 gives "1.46KB", 1000 gives "1000B", and
                                // 1,024,000 is not above the MB cutoff, so it gives "1000.00KB".
                                // The %.2f format follows the default locale's decimal separator.
                                if (s > 1024 * 1000) {
                                    size1 = String.format("%.2f", (s / (1024D * 1024))) + "MB";
                                } else if (s > 1000) {
                                    size1 = String.format("%.2f", (s / 1024D)) + "KB";
                                } else {
                                    size1 = String.valueOf(s) + "B";
                                }
                                temp.size = size1;
                                temp.time = map.get("time");
                            }

                            String link = My.useUrl + "a?" + map.get("query_key");
                            temp.name = map.get("file_name");
                            temp.type = map.get("type");
                            temp.image = My.url + map.get("file_path");
                            temp.link = link;
                            // True only when query_open is exactly the string "1"; a missing or
                            // any other value gives false.
                            temp.isQuery = Objects.equals(map.get("query_open"), "1");
                            temp.id = map.get("id");

                            data.add(temp);
                        }

                        // On the first page a new layout manager and adapter replace any earlier
                        // ones, so reloading discards rows appended before.
                        activity.runOnUiThread(() -> {
                            if (b) {
                                myListAdapter.addData(data);
                            } else {
                                PhotoFragment2.this.list.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                                myListAdapter = new PhotoAdapter(data, context);
                                PhotoFragment2.this.list.setAdapter(myListAdapter);
                            }
                        });
                    } else if (code == -2) {
                        // Codes -2 and -3 hand control to the activity's own dialogs and show no
                        // message here.
                        activity.runOnUiThread(() -> activity.vipDialog());
                    } else if (code == -3) {
                        activity.runOnUiThread(() -> activity.openDialog());
                    } else {
                        // Any other code shows the server's msg; on an append it also re-enables
                        // paging so scrolling down retries.
                        String msg = json.getString("msg");
                        activity.runOnUiThread(() -> {
                            Module.ta(activity, msg);
                            if (b) {
                                isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // A network failure on an append only re-enables paging; on a first page the
                    // content area gets an error view whose retry reloads the first page.
                    activity.runOnUiThread(() -> {
                        if (b) {
                            Module.ta(activity, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            RelativeLayout contentSpace = view.findViewById(R.id.contentSpace);
                            Module.requestErrorView(contentSpace, () -> loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    // A parse failure on a first page shows the json_error text with an empty
                    // callback, so there is no reload from this view.
                    activity.runOnUiThread(() -> {
                        if (b) {
                            Module.ta(activity, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            RelativeLayout contentSpace = view.findViewById(R.id.contentSpace);
                            Module.requestErrorView(contentSpace, () -> {}, false, context.getResources().getString(R.string.json_error));
                        }
                    });
                }

                // Runs after success or after either caught failure, hiding the loading overlay.
                activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * Same flow as loadData for the search command, using searchNum as offset and content as the
     * query. It refuses while the main list holds no items. It switches lists and shows the
     * loading overlay before starting the worker, so callers must be on the UI thread.
     */
    private void loadSearchData(boolean b) {
        if (num == 0) {
            Module.ta(activity, "暂无可搜索的文件");
            return;
        }

        list.setVisibility(View.GONE);
        loadSpace.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.VISIBLE);

        // 创建连接并返回结果
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "file_search")
                            .add("num", String.valueOf(searchNum))
                            .add("content", content)
                            .add("dir_name", activity.dirName)
                            .build();
                    // This local shadows the content field, which was already read into the
                    // request body above.
                    String content = Module.http(URL, body);
                    JSONObject json = new JSONObject(content);

                    int code = json.getInt("code");
                    if (code == 1) {
                        searchData = new ArrayList<>();
                        String result = json.getString("data");

                        List<Map<String, String>> list = new Gson().fromJson(result, new TypeToken<List<Map<String, String>>>(){}.getType());
                        int size = list.size();
                        // The same 20-item rule decides whether the search list may page further.
                        isSearchLoadMore = size == PAGE_NUM;
                        searchNum += size;

                        // 判断空间是否为空
                        if (size == 0 && !b) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (size > 0 && !b) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        // 判断是否到底部
                        if (size < PAGE_NUM && (size > 0 || b)) {
                            activity.runOnUiThread(() -> {
                                RelativeLayout v = view.findViewById(R.id.bottomSpace);
                                v.setVisibility(View.VISIBLE);
                            });
                        } else if (!b) {
                            // The same end-marker rule as loadData: later pages that are full
                            // leave the marker as it was.
                            activity.runOnUiThread(() -> {
                                RelativeLayout v = view.findViewById(R.id.bottomSpace);
                                v.setVisibility(View.GONE);
                            });
                        }

                        // 返回键
                        if (!b) {
                            PhotoBean data1 = new PhotoBean();
                            data1.name = "...";
                            data1.type = "return";
                            // The search list also begins with a return row, added on its first
                            // page only.
                            searchData.add(data1);
                        }

                        // 适配数据
                        for (Map<String, String> map : list) {
                            PhotoBean temp = new PhotoBean();

                            String type = map.get("type");
                            if (type != null && !type.equals("dir")) {
                                int s = Integer.parseInt(map.get("file_size"));
                                String size1;
                                if (s > 1024 * 1000) {
                                    size1 = String.format("%.2f", (s / (1024D * 1024))) + "MB";
                                } else if (s > 1000) {
                                    size1 = String.format("%.2f", (s / 1024D)) + "KB";
                                } else {
                                    size1 = String.valueOf(s) + "B";
                                }
                                temp.size = size1;
                                temp.time = map.get("time");
                            }

                            // The link is built from My.useUrl here, as in the main list.
                            String link = My.useUrl + "a?" + map.get("query_key");
                            temp.name = map.get("file_name");
                            temp.type = map.get("type");
                            temp.image = My.url + map.get("file_path");
                            temp.link = link;
                            temp.isQuery = Objects.equals(map.get("query_open"), "1");
                            temp.id = map.get("id");

                            searchData.add(temp);
                        }

                        activity.runOnUiThread(() -> {
                            if (b) {
                                mySearchListAdapter.addData(searchData);
                            } else {
                                searchList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                                mySearchListAdapter = new PhotoAdapter(searchData, context);
                                searchList.setAdapter(mySearchListAdapter);

                                // A new search scrolls back to the top, while appended pages keep
                                // the scroll position.
                                NestedScrollView scroll = view.findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        // Unlike the main list, codes -2 and -3 get no dialog here; every code
                        // other than 1 just shows msg.
                        String msg = json.getString("msg");
                        activity.runOnUiThread(() -> {
                            Module.ta(activity, msg);
                            if (b) {
                                isSearchLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    activity.runOnUiThread(() -> {
                        if (b) {
                            Module.ta(activity, "加载失败，请重试");
                            isSearchLoadMore = true;
                        } else {
                            RelativeLayout contentSpace = view.findViewById(R.id.contentSpace);
                            Module.requestErrorView(contentSpace, () -> loadSearchData(false));
                        }
                    });
                } catch (JSONException e) {
                    activity.runOnUiThread(() -> {
                        if (b) {
                            Module.ta(activity, "数据解析失败，请重试");
                            isSearchLoadMore = true;
                        } else {
                            RelativeLayout contentSpace = view.findViewById(R.id.contentSpace);
                            // The callback on this error view leaves search mode and shows the
                            // main list again.
                            Module.requestErrorView(contentSpace, () -> {
                                searchList.setVisibility(View.GONE);
                                list.setVisibility(View.VISIBLE);
                                isSearch = false;
                            }, false, context.getResources().getString(R.string.json_error));
                        }
                    });
                }

                activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    /**
     * 文字更新
     */
    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box leaves search mode at once and recolours the search button. The
                // main list reappears only if it has items; otherwise it stays hidden and
                // emptySpace is left as it was.
                if (String.valueOf(editText.getText()).equals("")) {
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    if (num != 0) {
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    } else {
                        list.setVisibility(View.GONE);
                    }
                } else {
                    // Any text only recolours the button; a search starts only on a tap or on the
                    // keyboard's search action.
                    search.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 输入框操作
     */
    private void editOperate() {
        // 监听回车事件
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the keyboard's search action; other actions fall through to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(null);
                return true;
            }
            return false;
        });
    }

    /**
     * 搜索文件
     */
    public void search(View view) {
        // The view argument is unused, which is why the editor action can pass null. Empty text
        // does nothing and keeps the current mode.
        content = editText.getText().toString();
        if (content.equals("")) {
            return;
        }

        isSearch = true;
        // Resetting the offset makes the first request of a new search start at 0, and the
        // keyboard is hidden only after the request has been started.
        searchNum = 0;
        loadSearchData(false);

        InputMethodManager manager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * 搜索列表中的文件在原始列表中的位置
     * @param id 当前搜索数据的ID
     * @return 在原始列表中的下标
     */
    private int searchListPosition(String id, PhotoAdapter adapter) {
        // Linear scan by id: the first match wins, and -1 comes back when none matches.
        for (int i = 0; i < adapter.data.size(); i++) {
            if (adapter.data.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies one result Intent to one adapter. A delete decrements the matching counter, shows
     * the empty view when that reaches zero, and removes the row. Otherwise the extras
     * setName/name and setQuery/query edit the bean in place and the row is redrawn.
     */
    private void updateListItem(PhotoAdapter listAdapter, Intent data, int position) {
        // -1 means the item was not found in this list, so nothing is removed or edited.
        if (position == -1) {
            return;
        }

        // 判断是否为删除操作
        if (data.getBooleanExtra("delete", false)) {
            // The counter to decrement is chosen by comparing adapter identity with the search
            // adapter.
            if (listAdapter == mySearchListAdapter) {
                searchNum--;
                if (searchNum == 0) {
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            } else {
                // Emptying the main list also hides the bottom marker, which a search list
                // reaching zero does not.
                num--;
                if (num == 0) {
                    emptySpace.setVisibility(View.VISIBLE);

                    RelativeLayout bottom = view.findViewById(R.id.bottomSpace);
                    bottom.setVisibility(View.GONE);
                }
            }

            listAdapter.removeItem(position);
            return;
        }

        // The bean is changed in place, and the change reaches the screen only through
        // notifyItemChanged below.
        PhotoBean p = listAdapter.data.get(position);

        // 设置名字
        if (data.getBooleanExtra("setName", false)) {
            String name = data.getStringExtra("name");
            p.name = name;
        }

        // 设置查询状态
        if (data.getBooleanExtra("setQuery", false)) {
            p.isQuery = data.getBooleanExtra("query", false);
        }

        listAdapter.notifyItemChanged(position);
    }

    /**
     * Routes an activity result to the lists. While searching, the bean at searchPosition is read
     * first to get its id, and the main list is updated before the search list, so the lookup
     * happens before a delete removes the search row. Outside search mode, position must already
     * index the main list.
     */
    public void updateData(Intent data) {
        if (isSearch) {
            PhotoBean bean = mySearchListAdapter.data.get(searchPosition);
            position = searchListPosition(bean.id, myListAdapter);

            // If the item is not loaded in the main list, the lookup gives -1 and only the search
            // list changes.
            updateListItem(myListAdapter, data, position);
            updateListItem(mySearchListAdapter, data, searchPosition);
        } else {
            updateListItem(myListAdapter, data, position);
        }
    }
}
