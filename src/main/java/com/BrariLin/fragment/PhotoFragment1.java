/*
 * Shows the user's files from a server as a paged two-column grid, with a separate grid for search
 * results in the same scroll view. onCreateView inflates the layout and calls loadData(), which
 * binds the views, installs the scroll, text and editor listeners, then requests the first page.
 * Each network request runs on its own Thread and posts every view change back through
 * activity.runOnUiThread. The offsets num and searchNum, the gates isLoadMore and
 * isSearchLoadMore, and the isSearch mode flag are shared between the listeners, the request
 * threads and updateData. updateData relies on position and searchPosition already holding the
 * index of the item that was acted on.
 */
package com.BrariLin.fragment;

import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.ta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.BrariLin.R;
import com.BrariLin.api.Photo;
import com.BrariLin.assist.HttpBody;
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

public class PhotoFragment1 extends Fragment {
    public RelativeLayout loadSpace, bottomSpace;
    public View view;
    public RecyclerView list, searchList;
    public LinearLayout emptySpace;
    public PhotoAdapter myListAdapter, mySearchListAdapter;
    /**
     * Both the file list and the search post to this one endpoint; the "command" field picks which
     * operation runs.
     */
    private final String URL = My.url + "main/photo/Admin.php";
    private Context context;
    public int num = 0;                     //保存当前获取到的照片数量，用于下一次点击加载
    /**
     * Offset into the search results, sent as "num" on the next search request; search() resets it
     * to 0 for each new query.
     */
    public int searchNum = 0;
    /**
     * Each of these holds only the page from the latest response, not the whole list; it is
     * rebuilt per response and then handed to the adapter.
     */
    private List<PhotoBean> data, searchData;
    public int position;                    //当前操作的列表项位置
    /**
     * Index of the acted-on item inside the search adapter; updateData maps it to the main list by
     * id.
     */
    public int searchPosition;
    private EditText editText;
    private TextView search;
    /**
     * Query text captured when search() runs, so later pages of the same search use it even if the
     * box is edited meanwhile.
     */
    private String content;
    private Photo activity;
    private boolean isLoadMore;             //加载更多状态，为true时可以加载更多，避免重复加载
    /**
     * Same gate as isLoadMore, but for search pages; loadSearchData sets it true only after a full
     * page.
     */
    private boolean isSearchLoadMore = false;
    /**
     * A page of exactly this many items means more may exist; a shorter page ends paging. For
     * example, 20 items re-arms the gate and 13 leaves it false.
     */
    private final int PAGE_NUM = 20;
    /**
     * Chooses which list the bottom-of-scroll listener pages and which adapters updateData edits.
     */
    public boolean isSearch = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.photo_fragment, container, false);
        context = view.getContext();
        // The host activity must be a Photo, or this cast throws ClassCastException; its dialogs
        // and bottomData are called from the request threads.
        activity = (Photo) view.getContext();
        GifImageView load = view.findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        loadData();
        return view;
    }

    public void loadData() {
        loadSpace = view.findViewById(R.id.loadSpace);      //加载图标
        list = view.findViewById(R.id.list);                //列表
        emptySpace = view.findViewById(R.id.emptySpace);    //空列表提示
        bottomSpace = view.findViewById(R.id.bottomSpace);  //列表到底以后
        editText = view.findViewById(R.id.searchEdit);      //搜索框
        searchList = view.findViewById(R.id.searchList);    //搜索结果列表
        search = view.findViewById(R.id.search);            //搜索按钮

        search.setOnClickListener(this::search);

        //滑动到底部加载更多数据
        NestedScrollView scroll = view.findViewById(R.id.scroll);
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // True only when scrolled exactly to the bottom: child height minus viewport height.
            // With a 3000px child and a 1200px viewport it fires at scrollY 1800.
            if (scrollY == view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight()) {
                if (isSearch) {
                    if (isSearchLoadMore) {
                        // The gate is cleared before the request so repeated scroll events at the
                        // bottom cannot start duplicate requests; the response or error handler
                        // re-arms it.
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
        // First page: the isLoadMore argument is false, so the adapter is built fresh instead of
        // appended to.
        loadData(false);
    }

    public void loadData(boolean isLoadMore) {
        // The main grid is always shown for a list load, even if search results were visible.
        searchList.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        new Thread() {

            @Override
            public void run() {
                try {
                    // num is the server offset, so a load-more asks for the items after those
                    // already shown.
                    RequestBody body = new HttpBody().add("user", My.user)
                            .add("command", "file_list")
                            .add("num", String.valueOf(num)).build();

                    String result = com.BrariLin.assist.Module.http(URL, body);

                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    if (code == 1) {

                        data = new ArrayList<>();
                        // This local String shadows the data field, which is why the field is
                        // reached through PhotoFragment1.this below.
                        String data = object.getString("data");
                        List<Map<String, String>> list = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        int size = list.size();
                        // Sets the field, not the parameter; the unqualified isLoadMore below is
                        // the argument and means "this call is a load-more".
                        PhotoFragment1.this.isLoadMore = size == PAGE_NUM;
                        // Advances the offset by what arrived, e.g. 0 → 20 → 35 after pages of 20
                        // and 15.
                        num = num + size;

                        // The empty-list hint changes only on a first load, so an empty load-more
                        // page never hides existing items.
                        if (size == 0 && !isLoadMore) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        } else if (size > 0 && !isLoadMore) {
                            activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        }

                        // A partial page, or an empty load-more page, shows the end-of-list footer.
                        // A full page leaves it unchanged during load-more and hides it on a first
                        // load.
                        if (size < PAGE_NUM && (size > 0 || isLoadMore)) {
                            activity.runOnUiThread(() -> view.findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        } else if (!isLoadMore) {
                            activity.runOnUiThread(() -> view.findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        }

                        // Passes the whole response to the activity, on first loads only.
                        if (!isLoadMore) activity.bottomData(object);

                        for (Map<String, String> map : list) {
                            PhotoBean photoBean = new PhotoBean();

                            String type = map.get("type");
                            // Directories get no size or time; their PhotoBean keeps those fields
                            // unset.
                            if (type != null && !type.equals("dir")) {
                                int size1 = Integer.parseInt(map.get("file_size"));
                                // 2048000 bytes is over 1024000, giving 2048000/1048576 =
                                // "1.95MB"; 1500 gives 1500/1024 = "1.46KB"; 900 gives "900B".
                                photoBean.size = size1 > 1024000 ? String.format("%.2f", size1 / 1024.0 / 1024.0) + "MB" : size1 > 1000 ? String.format("%.2f", size1 / 1024.0) + "KB" : size1 + "B";
                                photoBean.time = map.get("time");
                            }

                            // The share link is built from the item's query_key under My.useUrl.
                            String url = My.useUrl + "a?" + map.get("query_key");

                            photoBean.name = map.get("file_name");
                            photoBean.type = map.get("type");
                            // file_path is relative and is joined to My.url to form the image
                            // address.
                            photoBean.image = My.url + map.get("file_path");
                            photoBean.link = url;
                            // Only the exact string "1" counts as open; a missing or other value
                            // gives false.
                            photoBean.isQuery = Objects.equals(map.get("query_open"), "1");
                            photoBean.id = map.get("id");
                            PhotoFragment1.this.data.add(photoBean);
                        }

                        boolean finalIsLoadMore = isLoadMore;
                        // A load-more appends the page to the existing adapter; a first load
                        // installs a new two-column staggered layout and adapter, replacing
                        // whatever was shown.
                        activity.runOnUiThread(() -> {
                            if (finalIsLoadMore) {
                                myListAdapter.addData(PhotoFragment1.this.data);
                            } else {
                                PhotoFragment1.this.list.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                                myListAdapter = new PhotoAdapter(PhotoFragment1.this.data, context);
                                PhotoFragment1.this.list.setAdapter(myListAdapter);
                            }
                        });
                    } else if (code == -2) {
                        // Codes -2 and -3 only open activity dialogs; the list, the offset and the
                        // gate stay as they were.
                        activity.runOnUiThread(() -> activity.vipDialog());
                    } else if (code == -3) {
                        activity.runOnUiThread(() -> activity.openDialog());
                    } else {
                        // Any other code shows the server message; for a load-more the gate is
                        // re-armed so scrolling to the bottom again retries.
                        String msg = object.getString("msg");
                        activity.runOnUiThread(() -> {
                            ta(activity, msg);
                            if (isLoadMore) {
                                PhotoFragment1.this.isLoadMore = true;
                            }
                        });
                    }
                } catch (IOException e) {
                    // Network failure: a load-more shows a toast and re-arms the gate; a first
                    // load swaps the content for an error view whose retry calls loadData(false).
                    boolean finalIsLoadMore = isLoadMore;
                    activity.runOnUiThread(() -> {
                        if (finalIsLoadMore) {
                            ta(activity, "加载失败，请重试");
                            PhotoFragment1.this.isLoadMore = true;
                        } else {
                            requestErrorView(view.findViewById(R.id.contentSpace), () -> {
                                loadData(false);
                            });
                        }
                    });
                } catch (JSONException e) {
                    // Parse failure gets the same split, but the first-load error view shows the
                    // json_error text and its retry action does nothing.
                    boolean finalIsLoadMore1 = isLoadMore;
                    activity.runOnUiThread(() -> {
                        if (finalIsLoadMore1) {
                            ta(activity, "数据解析失败，请重试");
                            PhotoFragment1.this.isLoadMore = true;
                        } else {
                            requestErrorView(view.findViewById(R.id.contentSpace), () -> {
                            }, false, context.getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Runs after success or either caught exception, so the spinner is hidden in each
                // of those outcomes.
                activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    //加载搜索列表,isLoadMore为是否加载更多
    private void loadSearchData(boolean isLoadMore) {
        // Searching is refused while the main list has loaded nothing; this check runs on the
        // caller's thread before any request.
        if (num == 0) {
            ta(activity, "暂无可搜索的文件");
        } else {
            list.setVisibility(View.GONE);
            // Search switches the grids before the request and shows the spinner, which the thread
            // hides when it finishes.
            loadSpace.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.VISIBLE);

            new Thread() {

                @Override
                public void run() {
                    try {
                        // Sends searchNum as the offset and the saved content as the query.
                        RequestBody body = new HttpBody().add("user", My.user)
                                .add("command", "file_search")
                                .add("num", String.valueOf(searchNum))
                                .add("content", content).build();

                        String result = com.BrariLin.assist.Module.http(URL, body);

                        JSONObject object = new JSONObject(result);
                        int code = object.getInt("code");
                        if (code == 1) {

                            searchData = new ArrayList<>();
                            String data = object.getString("data");
                            List<Map<String, String>> list = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
                            }.getType());
                            int size = list.size();
                            // A full page re-arms search paging; searchNum then advances by the
                            // page size, as num does for the main list.
                            isSearchLoadMore = size == PAGE_NUM;
                            searchNum = searchNum + size;

                            // Same empty-hint and footer rules as the main list, applied to the
                            // search page.
                            if (size == 0 && !isLoadMore) {
                                activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                            } else if (size > 0 && !isLoadMore) {
                                activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                            }

                            if (size < PAGE_NUM && (size > 0 || isLoadMore)) {
                                activity.runOnUiThread(() -> view.findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                            } else if (!isLoadMore) {
                                activity.runOnUiThread(() -> view.findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                            }

                            for (Map<String, String> map : list) {
                                PhotoBean photoBean = new PhotoBean();

                                String type = map.get("type");
                                if (type != null && !type.equals("dir")) {
                                    int size1 = Integer.parseInt(map.get("file_size"));
                                    photoBean.size = size1 > 1024000 ? String.format("%.2f", size1 / 1024.0 / 1024.0) + "MB" : size1 > 1000 ? String.format("%.2f", size1 / 1024.0) + "KB" : size1 + "B";
                                    photoBean.time = map.get("time");
                                }

                                String url = My.useUrl + "a?" + map.get("query_key");
                                photoBean.name = map.get("file_name");
                                photoBean.type = map.get("type");
                                photoBean.image = My.url + map.get("file_path");
                                photoBean.link = url;
                                photoBean.isQuery = Objects.equals(map.get("query_open"), "1");
                                photoBean.id = map.get("id");
                                searchData.add(photoBean);
                            }

                            // A first search page gets a new adapter and scrolls the view to the
                            // top so results start visible; later pages are appended.
                            activity.runOnUiThread(() -> {
                                        if (isLoadMore) {
                                            mySearchListAdapter.addData(searchData);
                                        } else {
                                            searchList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                                            mySearchListAdapter = new PhotoAdapter(searchData, context);
                                            searchList.setAdapter(mySearchListAdapter);

                                            //将滚动条置顶
                                            NestedScrollView scroll = view.findViewById(R.id.scroll);
                                            scroll.smoothScrollTo(0, 0);
                                        }
                                    }
                            );
                        } else {
                            // Unlike the main list, every non-1 code is shown as a message here;
                            // no dialog is opened for -2 or -3.
                            String msg = object.getString("msg");
                            activity.runOnUiThread(() -> {
                                ta(activity, msg);
                                if (isLoadMore) {
                                    PhotoFragment1.this.isSearchLoadMore = true;
                                }
                            });
                        }

                    } catch (IOException e) {
                        activity.runOnUiThread(() -> {
                            if (isLoadMore) {
                                ta(activity, "加载失败，请重试");
                                PhotoFragment1.this.isSearchLoadMore = true;
                            } else {
                                // Retry reruns the first page with the same query and the current
                                // searchNum.
                                requestErrorView(view.findViewById(R.id.contentSpace), () -> {
                                    loadSearchData(false);
                                });
                            }
                        });
                    } catch (JSONException e) {
                        activity.runOnUiThread(() -> {
                            if (isLoadMore) {
                                ta(activity, "数据解析失败，请重试");
                                PhotoFragment1.this.isSearchLoadMore = true;
                            } else {
                                // Dismissing the parse-error view leaves search mode and brings
                                // the main grid back.
                                requestErrorView(view.findViewById(R.id.contentSpace), () -> {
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
    }

    //搜索框输入监听，用于回到初始状态
    private void updateText() {
        // Clearing the box is the only way shown to leave search mode once results appear.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Emptying the box drops search mode, dims the search button and hides the results
                // grid.
                if (String.valueOf(editText.getText()).equals("")) {
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    // The empty hint is hidden only when the main list has items; with num at 0
                    // the grid stays hidden and the hint is left as it is.
                    if (num != 0) {
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    } else {
                        list.setVisibility(View.GONE);
                    }
                } else {
                    // Any non-empty text darkens the search button; searching itself waits for a
                    // tap or the keyboard action.
                    search.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    //按下虚拟键盘上的搜索按钮后等同于点击搜索按钮操作
    private void editOperate() {
        editText.setOnEditorActionListener((view, keyCode, keyEvent) -> {
            // Action id 3 is EditorInfo.IME_ACTION_SEARCH, so the keyboard's search key runs the
            // same path as the button.
            if (keyCode == 3) {
                // search() never reads its View argument, so null is fine here.
                search(null);
                return true;
            } else {
                return false;
            }
        });
    }

    //搜索按钮点击监听
    public void search(View view) {
        content = editText.getText().toString();
        // An empty query does nothing; otherwise paging starts over at offset 0 and the keyboard
        // is hidden after the request starts.
        if (!content.equals("")) {
            isSearch = true;
            searchNum = 0;
            loadSearchData(false);
            InputMethodManager manager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    //搜索返回的结果列表与初始列表做映射
    private int searchListPosition(String searchId, PhotoAdapter adapter) {
        // Linear scan matching by id, because search and main list order differ; returns -1 when
        // the item is not loaded in that adapter.
        for (int i = 0; i < adapter.data.size(); i++) {
            if (adapter.data.get(i).id.equals(searchId)) {
                return i;
            }
        }
        return -1;
    }

    //更新列表单个对象
    private void updateListItem(PhotoAdapter adapter, Intent intent, int position) {
        // A delete lowers the count of the list the adapter belongs to, so later page offsets stay
        // aligned with the server after the removal.
        if (intent.getBooleanExtra("delete", false)) {
            if (adapter == mySearchListAdapter) {
                searchNum = searchNum - 1;
                // The last search result removed hides the search grid and shows the empty hint.
                if (searchNum == 0) {
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            } else {
                num = num - 1;
                // The last main item removed shows the empty hint and hides the end-of-list
                // footer.
                if (num == 0) {
                    emptySpace.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                }
            }
            adapter.removeItem(position);
        } else {
            // Edits are skipped when the item was not found, which happens when a search hit is
            // not in the loaded main pages.
            if (position != -1) {
                PhotoBean photoBean = adapter.data.get(position);
                // Only fields the intent marks as changed are copied, e.g. setName true with name
                // "a.jpg" renames the item and leaves isQuery untouched.
                if (intent.getBooleanExtra("setName", false)) photoBean.name = intent.getStringExtra("name");
                if (intent.getBooleanExtra("setQuery", false)) photoBean.isQuery = intent.getBooleanExtra("query", false);
                // Only the changed cell is redrawn, not the whole grid.
                adapter.notifyItemChanged(position);
            }
        }
    }

    //根据Intent更新列表项
    public void updateData(Intent intent) {
        // In search mode the item is looked up in the main list by id, e.g. search index 0 may be
        // main index 7, and both copies are updated so the two grids agree.
        if (isSearch) {
            position = searchListPosition(mySearchListAdapter.data.get(searchPosition).id, myListAdapter);
            // The main list is edited only when the item is loaded there; a delete found there
            // also lowers num.
            if (position != -1) updateListItem(myListAdapter, intent, position);
            updateListItem(mySearchListAdapter, intent, searchPosition);
        } else {
            // Outside search mode position must already be the main-list index of the acted-on
            // item.
            updateListItem(myListAdapter, intent, position);
        }
    }
}
