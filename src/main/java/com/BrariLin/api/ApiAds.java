/*
 * Shows the list of ads held by the backend and lets the user search them, open one for editing,
 * add a new one or view its image. Each network call runs on a new worker thread and posts its
 * view changes back with runOnUiThread. The full list and the search results sit in two
 * RecyclerViews with their own adapters, and num and searchNum hold their sizes. isSearch says
 * which list is active. ApiAdsQuery and ApiAdsAdd are started for a result, and onActivityResult
 * then patches or removes the affected rows in one or both adapters, or reloads the whole list
 * after an add.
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
import com.BrariLin.adapter.ApiAdsAdapter;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiAdsBean;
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

public class ApiAds extends AppCompatActivity {
    private Activity instance;
    private Context context;

    private EditText editText;
    private TextView search;
    private LinearLayout emptySpace;
    private RecyclerView list, searchList;
    private RelativeLayout loadSpace;

    /**
     * Indexes of the tapped ad in the search list and in the full list. They must be set before
     * adsQuery is called, because onActivityResult reads them to find the row and does not read
     * the id from the returned extras.
     */
    public int searchPosition;
    public int position;
    private ApiAdsAdapter myListAdapter, mySearchListAdapter;
    /**
     * Becomes true only when a non-empty query is submitted, and false again once the search box
     * is cleared. It decides whether an edit result updates both lists or only the full one.
     */
    public boolean isSearch = false;
    /**
     * Tracks whether the bottom operate panel is open, so that back closes the panel instead of
     * finishing the activity.
     */
    private boolean isOperate;
    /**
     * The last submitted query. loadSearchData sends it as the content field.
     */
    private String content;

    /**
     * Size of the full list from the last loadData, lowered by one on each delete. While it is
     * zero, loadSearchData refuses to search, and clearing the box keeps the full list hidden.
     */
    private int num;
    private int searchNum = 0;

    /**
     * Request codes that let onActivityResult tell an edit or delete from ApiAdsQuery apart from
     * an add from ApiAdsAdd.
     */
    private final int UPDATE_ADS_CODE = 1;
    private final int ADD_ADS_CODE = 2;

    private final String URL = My.url + "main/backend/ads/Admin.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_ads);
        instance = this;
        context = getApplicationContext();
        ImageView operate = findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url + "file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(operate);
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        loadSpace = findViewById(R.id.loadSpace);
        list = findViewById(R.id.list);
        searchList = findViewById(R.id.searchList);
        emptySpace = findViewById(R.id.emptySpace);

        editText = findViewById(R.id.searchEdit);
        search = findViewById(R.id.search);
        // Listeners are attached before the first load, so typing during the fetch already
        // switches views.
        updateText();
        editOperate();
        loadData();
    }

    /**
     * Fetches the full list with command ads_list and always swaps the search list out first. On
     * code 1 it rebuilds the adapter from scratch; on any other code it only shows the server's
     * msg. It is also used as the retry action after a network error and to refresh after an add.
     */
    private void loadData() {
        searchList.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "ads_list")
                            .build();
                    // Module.http blocks, which is why this runs on the worker thread and not the
                    // UI thread.
                    String data = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        List<ApiAdsBean> list = new ArrayList<>();
                        data = jsonObject.getString("data");
                        // The data field is itself a JSON string, so Gson parses it a second time
                        // as an array of string maps. Each map supplies name, link, image,
                        // is_web_view and id, and a missing key leaves that bean field null.
                        List<Map<String, String>> mapList = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        num = mapList.size();
                        // emptySpace shows only when there are no ads, and bottomSpace shows only
                        // when there is at least one. For example, 3 ads hide emptySpace and show
                        // bottomSpace, while 0 ads do the reverse.
                        if (num == 0) {
                            runOnUiThread(() -> {
                                emptySpace.setVisibility(View.VISIBLE);
                            });
                        } else {
                            runOnUiThread(() -> {
                                emptySpace.setVisibility(View.GONE);
                            });
                        }
                        if (num > 0) {
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.VISIBLE);
                            });
                        } else {
                            runOnUiThread(() -> {
                                RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                bottomSpace.setVisibility(View.GONE);
                            });
                        }
                        for (Map<String, String> item : mapList) {
                            ApiAdsBean apiAdsBean = new ApiAdsBean();
                            apiAdsBean.name = item.get("name");
                            apiAdsBean.link = item.get("link");
                            apiAdsBean.image = item.get("image");
                            apiAdsBean.isWebView = item.get("is_web_view");
                            apiAdsBean.id = item.get("id");
                            list.add(apiAdsBean);
                        }
                        // Each load builds a new adapter instead of updating the old one.
                        // ApiAds.this.list is needed because the local variable list shadows the
                        // RecyclerView field.
                        runOnUiThread(() -> {
                            LinearLayoutManager mLayoutManager = new LinearLayoutManager(instance);
                            ApiAds.this.list.setLayoutManager(mLayoutManager);
                            myListAdapter = new ApiAdsAdapter(list, instance);
                            ApiAds.this.list.setAdapter(myListAdapter);
                            NestedScrollView scroll = findViewById(R.id.scroll);
                            scroll.smoothScrollTo(0, 0);
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                        });
                    }
                } catch (IOException e) {
                    // On a network failure the error view gets a callback that calls loadData
                    // again, so the user can retry.
                    runOnUiThread(() -> {
                        Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                            loadData();
                        });
                    });
                } catch (JSONException e) {
                    // A malformed response gets an error view with an empty callback and the
                    // json_error text, so there is nothing to retry.
                    runOnUiThread(() -> {
                        Module.requestErrorView(findViewById(R.id.contentSpace), () -> {

                        }, false, getResources().getString(R.string.json_error));
                    });
                }
                // Runs after success or after either caught failure, so the loading overlay does
                // not stay up.
                runOnUiThread(() -> {
                    loadSpace.setVisibility(View.GONE);
                });
            }
        }.start();
    }

    /**
     * Runs the same fetch-and-parse flow as loadData with command ads_search and the saved
     * content. It fills searchList and searchNum instead of the full list. Failures here only pass
     * a message to Module.ta, with no retry view.
     */
    private void loadSearchData() {
        if (num == 0) {
            Module.ta(instance, "暂无可搜索的广告");
        } else {
            // The full list is hidden and the overlay shown before the thread starts, so the old
            // rows are not visible while results load.
            list.setVisibility(View.GONE);
            loadSpace.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.VISIBLE);
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody()
                                .add("user", My.user)
                                .add("command", "ads_search")
                                .add("content", content)
                                .build();
                        String data = Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            List<ApiAdsBean> list = new ArrayList<>();
                            data = jsonObject.getString("data");
                            List<Map<String, String>> mapList = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
                            }.getType());
                            // searchNum drives emptySpace and bottomSpace here just as num does in
                            // loadData. A search with no hits therefore shows the empty state even
                            // though the full list has ads.
                            searchNum = mapList.size();
                            if (searchNum == 0) {
                                runOnUiThread(() -> {
                                    emptySpace.setVisibility(View.VISIBLE);
                                });
                            } else {
                                runOnUiThread(() -> {
                                    emptySpace.setVisibility(View.GONE);
                                });
                            }
                            if (searchNum > 0) {
                                runOnUiThread(() -> {
                                    RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.VISIBLE);
                                });
                            } else {
                                runOnUiThread(() -> {
                                    RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
                                    bottomSpace.setVisibility(View.GONE);
                                });
                            }
                            for (Map<String, String> item : mapList) {
                                ApiAdsBean apiAdsBean = new ApiAdsBean();
                                apiAdsBean.name = item.get("name");
                                apiAdsBean.link = item.get("link");
                                apiAdsBean.image = item.get("image");
                                apiAdsBean.isWebView = item.get("is_web_view");
                                apiAdsBean.id = item.get("id");
                                list.add(apiAdsBean);
                            }
                            runOnUiThread(() -> {
                                LinearLayoutManager mLayoutManager = new LinearLayoutManager(instance);
                                searchList.setLayoutManager(mLayoutManager);
                                // A new search adapter replaces the previous one on every search.
                                // onActivityResult tells the two apart by comparing references, so
                                // mySearchListAdapter must always point to the adapter currently
                                // shown.
                                mySearchListAdapter = new ApiAdsAdapter(list, instance);
                                searchList.setAdapter(mySearchListAdapter);
                                NestedScrollView scroll = findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            });
                        } else {
                            String msg = jsonObject.getString("msg");
                            runOnUiThread(() -> {
                                Module.ta(instance, msg);
                            });
                        }
                    } catch (IOException e) {
                        runOnUiThread(() -> {
                            Module.ta(instance, "请检查网络连接");
                        });
                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            Module.ta(instance, "请求数据加载失败");
                        });
                    }
                    // Hides the overlay after success or after either caught failure, matching
                    // loadData.
                    runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
                }
            }.start();
        }
    }

    /**
     * Clearing the box leaves search mode at once: isSearch goes false, the search label turns
     * grey, and the full list returns if it has ads. Typing only darkens the label, and no search
     * runs until it is submitted.
     */
    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = String.valueOf(editText.getText());
                if (content.equals("")) {
                    isSearch = false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    if (num != 0) {
                        list.setVisibility(View.VISIBLE);
                        // emptySpace is hidden here because a search with no hits may have left it
                        // showing over the full list.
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
        // The keyboard's search key goes through the same path as the search button, and returning
        // true consumes the action. Any other editor action returns false and falls through to the
        // default handling.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(null);
                return true;
            }
            return false;
        });
    }

    /**
     * Takes a View so it can serve as a layout click handler; editOperate passes null. An empty
     * query is ignored, so isSearch only becomes true when there is text to search for.
     */
    public void search(View view) {
        content = editText.getText().toString();
        if (!content.equals("")) {
            isSearch = true;
            loadSearchData();
            Module.endInput(editText);
        }
    }

    public void operateStart(View view) {
        isOperate = true;
        Module.bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    public void operateEnd(View view) {
        isOperate = false;
        Module.bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    /**
     * Passes the bean's fields to ApiAdsQuery. isWebView is turned into a boolean that is true
     * only for the string "1". The edit or delete comes back through onActivityResult under
     * UPDATE_ADS_CODE.
     */
    public void adsQuery(ApiAdsBean apiAdsBean) {
        Intent intent = new Intent(instance, ApiAdsQuery.class);
        intent.putExtra("id", apiAdsBean.id);
        intent.putExtra("name", apiAdsBean.name);
        intent.putExtra("link", apiAdsBean.link);
        intent.putExtra("isWebView", apiAdsBean.isWebView.equals("1"));
        intent.putExtra("image", apiAdsBean.image);
        startActivityForResult(intent, UPDATE_ADS_CODE);
    }

    public void addAds(View view) {
        // The operate panel is closed first, so it is not still open when the user returns from
        // the add screen.
        operateEnd(null);
        Intent intent = new Intent(this, ApiAdsAdd.class);
        startActivityForResult(intent, ADD_ADS_CODE);
    }

    /**
     * Wraps the single image in a one-item list and starts the viewer at index 0.
     */
    public void image(String image) {
        ArrayList<String> images = new ArrayList<>();
        images.add(image);
        Module.loadImage(this, images, 0, findViewById(R.id.rv));
    }

    /**
     * Linear scan of the adapter's data by id that returns the index of the first match, or -1 if
     * there is none. For example, ids 5, 9, 12 with id "9" return 1.
     */
    private int searchListPosition(String id, ApiAdsAdapter apiAdsAdapter) {
        for (int i = 0; i < apiAdsAdapter.data.size(); i++) {
            ApiAdsBean bean = apiAdsAdapter.data.get(i);
            if (bean.id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A delete lowers the counter of whichever list this adapter belongs to, shows the empty state
     * when it reaches zero, and removes the row at pos. Otherwise, when pos is not -1, only the
     * fields whose set flag is true are copied from the extras before the row is redrawn.
     */
    private void updateListItem(ApiAdsAdapter apiAdsAdapter, Intent data, int pos) {
        if (data.getBooleanExtra("delete", false)) {
            // Compares references to decide whether searchNum or num is lowered.
            if (apiAdsAdapter == mySearchListAdapter) {
                searchNum--;
                if (searchNum == 0) {
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            } else {
                num--;
                if (num == 0) {
                    emptySpace.setVisibility(View.VISIBLE);
                    // bottomSpace is hidden only when the full list empties, not when the search
                    // results do.
                    findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                }
            }
            apiAdsAdapter.removeItem(pos);
        } else if (pos != -1) {
            ApiAdsBean bean = apiAdsAdapter.data.get(pos);
            if (data.getBooleanExtra("setName", false))
                bean.name = data.getStringExtra("name");
            if (data.getBooleanExtra("setImage", false))
                bean.image = data.getStringExtra("image");
            if (data.getBooleanExtra("setLink", false))
                bean.link = data.getStringExtra("link");
            if (data.getBooleanExtra("setWeb", false))
                bean.isWebView = data.getStringExtra("isWebView");
            apiAdsAdapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理返回数据
        if (resultCode == RESULT_OK) {
            if (requestCode == UPDATE_ADS_CODE) {
                if (isSearch) {
                    // The opened ad is the search row at searchPosition, and its id is matched in
                    // the full list. This is done before updating the search adapter, because a
                    // delete removes that row and the id could no longer be read. For an edit, a
                    // result of -1 skips the full-list update.
                    position = searchListPosition(mySearchListAdapter.data.get(searchPosition).id, myListAdapter);
                    updateListItem(myListAdapter, data, position);
                    updateListItem(mySearchListAdapter, data, searchPosition);
                } else {
                    updateListItem(myListAdapter, data, position);
                }
            } else if (requestCode == ADD_ADS_CODE) {
                // ApiAdsAdd returns an empty Intent with no ad data, so the whole list is fetched
                // again instead of inserting a row.
                num = 0;
                loadData();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the operate panel is open, back only closes the panel.
        if (isOperate) {
            operateEnd(null);
        } else {
            finish();
        }
    }

    public void end(View view) {
        finish();
    }
}
