/*
 * Shows a paged list of documents fetched from the document admin endpoint, with a separate paged
 * search list, an add-document dialog, and links to a detail screen and a settings screen. Each
 * page request runs on a worker thread and posts an offset counter (num or searchNum). The counter
 * then grows by the number of rows received. Scrolling to the bottom asks for the next page only
 * when the last page was full. The isSearch flag decides which list the scroll listener and the
 * detail-screen results act on; during a search, a returned change is applied to both lists.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.BrariLin.project.ApiDocumentAdapter;
import com.BrariLin.project.ApiDocumentBean;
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

public class ApiDocument extends AppCompatActivity {
    private Activity instance;
    /**
     * Row indexes used by onActivityResult: position indexes myListAdapter and searchPosition
     * indexes mySearchListAdapter; during a search, position is recomputed by looking the document
     * up by id.
     */
    public int position, searchPosition;
    private Context context;
    /**
     * Rows loaded so far in each list; each is sent as the num offset of the next page and grows
     * by that page's length, e.g. two full pages make num 30.
     */
    private int num = 0, searchNum = 0;
    /**
     * A page shorter than PAGE_NUM means the server has no further rows; UPDATE_DOCUMENT_CODE tags
     * the detail-screen request so its result can be recognised.
     */
    private final int PAGE_NUM = 15, UPDATE_DOCUMENT_CODE = 1;
    /**
     * isLoadMore and isSearchLoadMore let the scroll listener fetch a page; they are true only
     * after a full page. isOperate and isDialog let back close an open panel before leaving.
     */
    private boolean isOperate, isLoadMore = false, isSearchLoadMore = false, isDialog;
    private final String URL = My.url + "main/backend/document/Admin.php";
    private RelativeLayout loadSpace;
    private LinearLayout emptySpace;
    private RecyclerView list, searchList;
    private ApiDocumentAdapter myListAdapter, mySearchListAdapter;
    private EditText editText;
    private TextView search;
    /**
     * Text of the last submitted search; appended search pages reuse it, so typing without
     * submitting does not change what later pages match.
     */
    private String content;
    /**
     * True while search results are shown; the scroll listener and onActivityResult use it to
     * choose the list.
     */
    public boolean isSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_document);
        instance = this;
        // The application context serves Glide and colour lookups, while instance, the activity,
        // is used for adapters, toasts and intents.
        context = getApplicationContext();
        ImageView operate = findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url + "file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);
        GifImageView loadImage = findViewById(R.id.load);
        loadImage.setImageResource(R.drawable.load);
        loadSpace = findViewById(R.id.loadSpace);
        list = findViewById(R.id.list);
        searchList = findViewById(R.id.searchList);
        emptySpace = findViewById(R.id.emptySpace);
        editText = findViewById(R.id.searchEdit);
        search = findViewById(R.id.search);
        NestedScrollView scroll = findViewById(R.id.scroll);
        //滚动到底部加载
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, x, y, oldX, oldY) -> {
            //滚到底时 准备加载数据
            if(y == ((v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()))) {
                if (isSearch) {
                    if (isSearchLoadMore) {
                        // The flag is cleared before the call so further scroll events at the same
                        // position cannot start a second request; the load sets it again from the
                        // page length or on failure.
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
        // The first load passes false, which creates myListAdapter; appends call addData on it and
        // can only be triggered after a successful load has set isLoadMore.
        updateText();
        editOperate();
        loadData(false);
    }

    /**
     * When isNewList is true the page is appended to myListAdapter; when false a fresh adapter is
     * built from the page and the view scrolls to the top. The main list is shown and the search
     * list hidden before the request starts.
     */
    private void loadData(boolean isNewList) {
        searchList.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                        .add("user", My.user)
                        .add("command", "document_list")
                        .add("num", String.valueOf(num))
                        .build();
                    // The request runs on this worker thread; each view change below is posted
                    // through runOnUiThread.
                    String data = Module.http(URL, requestBody);
                    JSONObject object = new JSONObject(data);
                    int code = object.getInt("code");
                    if(code == 1) {
                        List<ApiDocumentBean> bean = new ArrayList<>();
                        String jsonData = object.getString("data");
                        Gson gson = new Gson();
                        // The data field is itself a JSON string holding an array of flat string
                        // maps; each map yields one bean with name, time and id.
                        List<Map<String, String>> allData = gson.fromJson(jsonData, new TypeToken<List<Map<String, String>>>(){}.getType());
                        int length = allData.size();
                        // E.g. 15 rows means more may follow and num advances by 15; 6 rows means
                        // no further scroll loads.
                        isLoadMore = length == PAGE_NUM;
                        num += length;
                        // The empty placeholder is only decided when isNewList is false; appended
                        // pages leave it as it is.
                        if(length == 0 && !isNewList) runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        else if(length > 0 && !isNewList) runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        // The end-of-list footer appears after a short, non-empty page or an empty
                        // appended page. A first load that is full or empty hides it.
                        if(length < PAGE_NUM && (length > 0 || isNewList)) runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        else if(!isNewList) runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        for (Map<String, String> i : allData) {
                            ApiDocumentBean newData = new ApiDocumentBean();
                            newData.name = i.get("name");
                            newData.time = i.get("time");
                            newData.id = i.get("id");
                            bean.add(newData);
                        }
                        runOnUiThread(() -> {
                            if(isNewList) {
                                myListAdapter.addData(bean);
                            } else {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                list.setLayoutManager(layoutManager);
                                myListAdapter = new ApiDocumentAdapter(bean, instance);
                                list.setAdapter(myListAdapter);
                                ((NestedScrollView) findViewById(R.id.scroll)).smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // A rejected appended page re-arms the scroll trigger, so scrolling to
                            // the bottom again retries it.
                            if (isNewList) ApiDocument.this.isLoadMore = true;
                        });
                    }
                } catch (IOException e) {
                    // If an appended page fails, a toast is shown and the trigger is re-armed; if
                    // the first load fails, the content area shows an error view whose retry
                    // reloads the list with isNewList false.
                    runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "加载失败，请重试");
                            ApiDocument.this.isLoadMore = true;
                        }
                        else {
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> ApiDocument.this.loadData(false));
                        }
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "数据解析失败，请重试");
                            ApiDocument.this.isLoadMore = true;
                        }
                        else {
                            // A parse failure on the first load shows the json_error text with a
                            // retry that does nothing.
                            Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                            }, false, getResources().getString(R.string.json_error));
                        }
                    });
                }
                // Reached after success or a caught IO or JSON failure, hiding the loading
                // overlay.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        };
        th.start();
    }

    /**
     * The isLoadMore parameter shadows the field: true appends to mySearchListAdapter, false
     * rebuilds it. The search is refused while the main list holds no rows (num is 0).
     */
    private void loadSearchData(boolean isLoadMore) {
        if(num == 0){
            Module.ta(instance, "暂无可搜索的文档");
            return;
        }
        list.setVisibility(View.GONE);
        // Unlike loadData, this method shows the loading overlay itself before each search page.
        loadSpace.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.VISIBLE);
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                        .add("user", My.user)
                        .add("command", "document_search")
                        .add("num", String.valueOf(searchNum))
                        .add("content", content)
                        .build();
                    String data = Module.http(URL, requestBody);
                    JSONObject object = new JSONObject(data);
                    int code = object.getInt("code");
                    if(code == 1) {
                        List<ApiDocumentBean> bean = new ArrayList<>();
                        String jsonData = object.getString("data");
                        Gson gson = new Gson();
                        List<Map<String, String>> allData = gson.fromJson(jsonData, new TypeToken<List<Map<String, String>>>(){}.getType());
                        int length = allData.size();
                        // Same paging rule as loadData, tracked with searchNum and
                        // isSearchLoadMore, e.g. 15 hits allow one more page from offset 15.
                        isSearchLoadMore = length == PAGE_NUM;
                        searchNum += length;
                        if(length == 0 && !isLoadMore) runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
                        else if(length > 0 && !isLoadMore) runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
                        // Same end-of-list footer rule as the main list, keyed on the isLoadMore
                        // parameter.
                        if(length < PAGE_NUM && (length > 0 || isLoadMore)) runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
                        else if(!isLoadMore) runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
                        for (Map<String, String> i : allData) {
                            ApiDocumentBean newData = new ApiDocumentBean();
                            newData.name = i.get("name");
                            newData.time = i.get("time");
                            newData.id = i.get("id");
                            bean.add(newData);
                        }
                        runOnUiThread(() -> {
                            if(isLoadMore) {
                                mySearchListAdapter.addData(bean);
                            } else {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                searchList.setLayoutManager(layoutManager);
                                mySearchListAdapter = new ApiDocumentAdapter(bean, instance);
                                searchList.setAdapter(mySearchListAdapter);
                                ((NestedScrollView) findViewById(R.id.scroll)).smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // A rejected appended search page re-arms the scroll trigger so it can
                            // be retried.
                            if(isLoadMore) isSearchLoadMore = true;
                        });
                    }
                } catch (IOException e) {
                    // A failed search page shows a message. A failed appended page sets
                    // isSearchLoadMore again, so the next scroll retries it.
                    runOnUiThread(() -> {
                        Module.ta(instance, "请检查网络连接");
                        if(isLoadMore) isSearchLoadMore = true;
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        Module.ta(instance, "请求数据加载失败");
                        if(isLoadMore) isSearchLoadMore = true;
                    });
                }
                // Clears the overlay this call showed, whatever the outcome of the caught cases.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        };
        th.start();
    }

    /**
     * Clearing the search box leaves search mode: the search list is hidden, the main list is
     * shown when it holds rows, and the search button is dimmed. Non-empty text only darkens the
     * button; no search starts until it is submitted.
     */
    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(String.valueOf(editText.getText()).equals("")) {
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    if(num != 0) {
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
            public void afterTextChanged(Editable s) {}
        });
    }

    private void editOperate() {
        // The keyboard's search action takes the same path as tapping the search button.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(null);
                return true;
            }
            return false;
        });
    }

    /**
     * Starts a new search from offset 0 with the current box text; empty text is ignored and the
     * current mode is kept.
     */
    public void search(View v) {
        content = editText.getText().toString();
        if(!content.equals("")) {
            isSearch = true;
            searchNum = 0;
            loadSearchData(false);
            Module.endInput(editText);
        }
    }

    /**
     * Sets isOperate so that the back key closes this panel first.
     */
    public void operateStart(View v) {
        isOperate = true;
        Module.bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    public void operateEnd(View v) {
        isOperate = false;
        Module.bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    /**
     * Opens the detail screen for one document id; its result returns through onActivityResult
     * under UPDATE_DOCUMENT_CODE.
     */
    public void documentQuery(String id) {
        Intent intent = new Intent(instance, ApiDocumentQuery.class);
        intent.putExtra("id", id);
        startActivityForResult(intent, UPDATE_DOCUMENT_CODE);
    }

    /**
     * Closes the operation panel while opening the add dialog, so only isDialog remains set.
     */
    public void addDocument(View v) {
        isDialog = true;
        Module.cardStart(findViewById(R.id.dialogSpace));
        operateEnd(null);
    }

    public void dialogEnd(View v) {
        isDialog = false;
        Module.cardEnd(findViewById(R.id.dialogSpace));
        Module.endInput(editText);
    }

    /**
     * A name is required, but the content may be empty. On success the fields are cleared, the
     * main list is rebuilt from its first page, the dialog closes and search mode ends.
     */
    public void add(View v) {
        EditText nameEdit = findViewById(R.id.nameEdit);
        EditText contentEdit = findViewById(R.id.contentEdit);
        String name = nameEdit.getText().toString();
        String content = contentEdit.getText().toString();
        if (name.equals("")) return;
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                        .add("user", My.user)
                        .add("command", "document_add")
                        .add("name", name)
                        .add("content", content)
                        .build();
                    String data = Module.http(URL, requestBody);
                    JSONObject object = new JSONObject(data);
                    int code = object.getInt("code");
                    String msg = object.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if(code == 1) {
                            nameEdit.setText("");
                            contentEdit.setText("");
                            // Resetting num first makes the reload request start at offset 0
                            // rather than after the rows already shown.
                            num = 0;
                            loadData(false);
                            dialogEnd(null);
                            ((NestedScrollView) findViewById(R.id.scroll)).smoothScrollTo(0, 0);
                            isSearch = false;
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
            }
        };
        th.start();
    }

    /**
     * Opens the settings screen; no result is read back from it.
     */
    public void documentConfig(View v) {
        Intent intent = new Intent(instance, ApiDocumentConfig.class);
        startActivity(intent);
        operateEnd(null);
    }

    //自定义更新文档目录的列表
    private void updateListItem(ApiDocumentAdapter adapter, Intent intent, int position) {
        // Applies one detail-screen result to one adapter row; -1 means the document is not in
        // that list, so nothing changes.
        if(position == -1) return;
        // A deletion lowers that list's row counter, which is also its next-page offset, so the
        // following page request starts one row earlier; at 0 the empty placeholder is shown.
        if(intent.getBooleanExtra("delete", false)) {
            if(adapter == mySearchListAdapter) {
                searchNum--;
                if(searchNum == 0) {
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            } else {
                num--;
                if(num == 0) {
                    emptySpace.setVisibility(View.VISIBLE);
                    findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                }
            }
            adapter.removeItem(position);
        } else {
            // Without the delete flag the row is redrawn, taking the new name only when setName is
            // set.
            ApiDocumentBean item = adapter.data.get(position);
            if(intent.getBooleanExtra("setName", false)) {
                item.name = intent.getStringExtra("name");
            }
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Linear scan by id; returns the first matching index, or -1 if none matches.
     */
    private int searchListPosition(String id, ApiDocumentAdapter adapter) {
        for(int i = 0; i < adapter.data.size(); i ++) {
            if(adapter.data.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理 ApiDocumentQuery 返回的数据
        if(resultCode == RESULT_OK) {
            if(requestCode == UPDATE_DOCUMENT_CODE) {
                if(isSearch) {
                    // The id is read before either list changes, because a deletion removes the
                    // row at searchPosition. The same document is then found in the main list by
                    // id, since its index there can differ.
                    String id = mySearchListAdapter.data.get(searchPosition).id;
                    this.position = searchListPosition(id, myListAdapter);
                    updateListItem(myListAdapter, data, this.position);
                    updateListItem(mySearchListAdapter, data, searchPosition);
                } else {
                    updateListItem(myListAdapter, data, position);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the operation panel first, then the add dialog, and only then finishes the
        // activity.
        if(isOperate) operateEnd(null);
        else if(isDialog) dialogEnd(null);
        else finish();
    }

    public void end(View v) { finish(); }
}
