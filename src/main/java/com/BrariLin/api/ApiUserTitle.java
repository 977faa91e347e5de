/*
 * Shows the titles belonging to the account passed in the "user" extra and lets the operator mark
 * one as in use, rename it, delete it or add one, all through one backend endpoint chosen by a
 * "command" field. Every request runs on a new Thread and posts its view changes back with
 * runOnUiThread. loadData pages through the list using num as the offset, either rebuilding the
 * adapter or appending to it. operateTitle must run first to store position and id, which
 * useTitle, setTitle, set and deleteTitle then read. The isOperate, isSet and isAdd flags record
 * which panel is open so that onBackPressed can close it.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.adapter.ApiUserTitleAdapter;
import com.BrariLin.assist.Amin;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiUserTitleBean;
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

public class ApiUserTitle extends AppCompatActivity{
	
	private Activity instance;
	/**
	 * Account whose titles are managed; it is sent as "api_user", while My.user goes out
	 * separately as "user".
	 */
	private String user;
    /**
     * Number of titles received so far, sent as the paging offset; it grows by each page's length,
     * drops by one per delete and is reset to 0 before a rebuild after an add.
     */
    private int num = 0;
    /**
     * A page of exactly this size means more rows may exist; a shorter page ends paging.
     */
    private final int PAGE_NUM = 20;
    private final String URL = My.url + "main/backend/user/AdminTitle.php";
    /**
     * Lets the scroll listener start only one append at a time; it is cleared before the request
     * and set again after a full page or a failed append.
     */
    private boolean isLoadMore = false;
	private RecyclerView list;
	private LinearLayout emptySpace;
	private ApiUserTitleAdapter myListAdapter;
	/**
	 * This flag, isSet and isAdd are read by onBackPressed to decide which panel to close.
	 */
	private boolean isOperate = false;
    /**
     * Adapter row and server id of the title picked in operateTitle, used by the operate-panel
     * actions.
     */
    private int position;
	private String id;
	private boolean isSet = false;
	private boolean isAdd = false;

	@Override
    protected void onCreate(Bundle saved) {
	    super.onCreate(saved);
		setContentView(R.layout.api_user_title);
		instance = ApiUserTitle.this;
		// The extra is read once here; every request in this class reuses it.
		user = getIntent().getStringExtra("user");
		
		GifImageView load = findViewById(R.id.load);
		load.setImageResource(R.drawable.load);
		
		emptySpace = findViewById(R.id.emptySpace);
		list = findViewById(R.id.list);

		NestedScrollView scroll = findViewById(R.id.scroll);
		scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // The bottom is reached when scrollY equals the content height minus the viewport
            // height, e.g. 1800 - 1200 = 600.
            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                if (isLoadMore) {
                    // Clearing the flag before the request stops repeated scroll events at the
                    // bottom from starting parallel appends of the same offset.
                    isLoadMore = false;
                    loadData(true);
                }
            }
        });
		
		// The first load rebuilds, which creates myListAdapter; appends depend on it already
		// existing.
		loadData(false);
    }
	
	/**
	 * isNewList true appends the next page to the existing adapter; false builds a fresh adapter
	 * from the rows at offset num, so callers reset num to 0 first.
	 */
	private void loadData(final boolean isNewList) {
		new Thread(){
			public void run() {
				try {
					RequestBody body = new HttpBody().add("user", My.user).add("api_user", user).add("num", String.valueOf(num)).add("command", "title_list").build();
					String result = Module.http(URL,body);
					final JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					if (code == 1) {
                        final List<ApiUserTitleBean> data = new ArrayList<>();
						String arr = json.getString("data");
						Gson gson = new Gson();
						List<Map<String, String>> newData = gson.fromJson(arr, new TypeToken<List<Map<String, String>>>(){}.getType());
						int arrLength = newData.size();
						// For example, 20 rows set it true and allow another append, while 7 rows
						// set it false, which ends paging.
						isLoadMore = arrLength == PAGE_NUM;
						num += arrLength;
						// The list and empty views are switched only on a rebuild, so an empty
						// page during an append leaves the list showing.
						if (arrLength == 0 && !isNewList) {
							runOnUiThread(() -> {
							    list.setVisibility(View.GONE);
							    emptySpace.setVisibility(View.VISIBLE);
                            });
						} else if (arrLength > 0 && !isNewList) {
							runOnUiThread(() -> {
							    list.setVisibility(View.VISIBLE);
							    emptySpace.setVisibility(View.GONE);
                            });
						}
						// The end-of-list footer shows after any short page that is non-empty or
						// appended. It is hidden only on a first load, so it stays visible once
						// shown while appending.
						if (arrLength < PAGE_NUM && (arrLength > 0 || isNewList)) {
							runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
						} else if (!isNewList) {
							runOnUiThread(() -> findViewById(R.id.bottomSpace).setVisibility(View.GONE));
						}
						// A row counts as in use only when "is_use" is exactly "1"; a missing key
						// gives false because Objects.equals accepts null.
						for (Map<String, String> map : newData) {
                            ApiUserTitleBean bean = new ApiUserTitleBean();
                            bean.id = map.get("id");
                            bean.title = map.get("title");
                            bean.time = map.get("time");
                            bean.isUse = Objects.equals(map.get("is_use"), "1");
                            data.add(bean);
                        }
						// A rebuild replaces the layout manager and adapter and scrolls to the
						// top; an append just adds the rows to the current adapter.
						runOnUiThread(() -> {
						    if (isNewList) {
						        myListAdapter.addData(data);
                            } else {
                                LinearLayoutManager Manager= new LinearLayoutManager(instance);
                                list.setLayoutManager(Manager);
                                myListAdapter = new ApiUserTitleAdapter(data, instance);
                                list.setAdapter(myListAdapter);
                                ((NestedScrollView) findViewById(R.id.scroll)).smoothScrollTo(0, 0);
                            }
                        });
					} else {
                        final String msg = json.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // A failed append restores the flag so the next scroll to the bottom
                            // retries the same offset.
                            if (isNewList) {
                                isLoadMore = true;
                            }
                        });
					}
				} catch (IOException e) {
					runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "加载失败，请重试");
                            isLoadMore = true;
                        } else {
                            // The error view's retry action starts a rebuild.
                            Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> loadData(false));
                        }
                    });
				} catch (JSONException e) {
					runOnUiThread(() -> {
                        if (isNewList) {
                            Module.ta(instance, "数据解析失败，请重试");
                            isLoadMore = true;
                        } else {
                            // A parse failure on a rebuild gets an error view whose action does
                            // nothing, with the JSON error text.
                            Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> {}, false, getResources().getString(R.string.json_error));
                        }
                    });
				}
                // The loading overlay is hidden after every rebuild attempt, whether it succeeded
                // or failed.
                if (!isNewList) {
                    final RelativeLayout loadSpace = findViewById(R.id.loadSpace);
                    runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
                }
			}
		}.start();
	}

	/**
	 * Sends "title_use" for the stored id; on success it moves the in-use mark to the stored
	 * position and returns that title to the calling activity with RESULT_OK.
	 */
	public void useTitle(View v) {
		Module.loadDialog(instance);
		new Thread(){
			public void run() {
				try {
					RequestBody body = new HttpBody().add("user", My.user).add("command", "title_use").add("api_user", user).add("id", id).build();
					final String result = Module.http(URL,body);
					JSONObject json = new JSONObject(result);
					final int code = json.getInt("code");
					final String msg = json.getString("msg");
					runOnUiThread(() -> {
					    Module.ta(instance, msg);
					    if (code == 1) {
					        operateEnd(null);
					        // Only the first row marked in use is cleared before the loop breaks,
					        // because at most one row is expected to carry the mark.
					        for (int i = 0; i < myListAdapter.data.size(); i++) {
					            if (myListAdapter.data.get(i).isUse) {
					                myListAdapter.data.get(i).isUse = false;
					                myListAdapter.notifyItemChanged(i);
					                break;
                                }
                            }
					        myListAdapter.data.get(position).isUse = true;
					        myListAdapter.notifyItemChanged(position);
                            Intent intent = new Intent();
					        intent.putExtra("title", myListAdapter.data.get(position).title);
					        setResult(AppCompatActivity.RESULT_OK, intent);
                        }
                    });
				} catch (IOException e) {
					runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
				} catch (JSONException e) {
					runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
				}
				// The dialog is closed after a success or a caught IO or JSON error, from the
				// worker thread.
				Module.endDialog();
			}
		}.start();
	}

	/**
	 * Closes the operate panel, fills the edit field with the selected title's current text and
	 * shows the rename panel.
	 */
	public void setTitle(View v) {
		operateEnd(null);
		isSet = true;
	    ((EditText) findViewById(R.id.titleEdit)).setText(myListAdapter.data.get(position).title);
		Amin.fade((RelativeLayout) findViewById(R.id.setSpace));
	}

	public void setEnd(View v) {
		isSet = false;
		Amin.fadeOut((RelativeLayout) findViewById(R.id.setSpace));
		Module.endInput((EditText) findViewById(R.id.titleEdit));
	}

	/**
	 * Only an exactly empty string is rejected here; whitespace-only text is sent to the server.
	 */
	public void set(View v) {
	    final EditText edit = findViewById(R.id.titleEdit);
		final String title = edit.getText().toString();
		if (title.equals("")) {
		    Module.ta(instance, "称号不能为空");
        } else {
            Module.loadDialog(instance);
            Module.endInput(edit);
            new Thread(){
                public void run() {
                    try {
                        RequestBody body = new HttpBody().add("user", My.user).add("command", "title_set")
                                .add("api_user", user)
                                .add("title", title)
                                .add("id", id).build();
                        final String result = Module.http(URL,body);
                        JSONObject json = new JSONObject(result);
                        final int code = json.getInt("code");
                        final String msg = json.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (code == 1) {
                                // A successful rename updates the row in place instead of
                                // reloading the list.
                                myListAdapter.data.get(position).title = title;
                                myListAdapter.notifyItemChanged(position);
                                setEnd(null);
                                edit.setText("");
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    Module.endDialog();
                }
            }.start();
        }
	}
	
	/**
	 * Sends "title_delete" for the stored id; on success the row is removed locally and num is
	 * lowered so the next page offset stays in step with the server.
	 */
	public void deleteTitle(View v) {
		Module.loadDialog(instance);
		new Thread() {
			public void run() {
				try {
					RequestBody body = new HttpBody().add("user", My.user).add("command", "title_delete")
							.add("api_user", user).add("id", id).build();
					final String result = Module.http(URL,body);
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					final String msg = json.getString("msg");
					runOnUiThread(() -> {
					    Module.ta(instance, msg);
					    if (code == 1) {
					        operateEnd(null);
					        num--;
					        myListAdapter.removeItem(position);
					        // For example, with one title loaded, deleting it takes num from 1 to
					        // 0 and the empty view is shown.
					        if (num == 0) {
                                list.setVisibility(View.GONE);
                                emptySpace.setVisibility(View.VISIBLE);
                            }
                        }
                    });
				} catch (IOException e) {
					runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
				} catch (JSONException e) {
					runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
				}
				Module.endDialog();
			}
		}.start();
	}

	/**
	 * Opening the add panel sets isAdd so that Back closes the panel instead of the activity.
	 */
	public void addTitle(View v) {
		isAdd = true;
		Amin.fade((RelativeLayout) findViewById(R.id.addSpace));
	}

	public void addEnd(View v) {
		isAdd = false;
		Amin.fadeOut((RelativeLayout) findViewById(R.id.addSpace));
		Module.endInput((EditText) findViewById(R.id.addTitleEdit));
	}

	/**
	 * Empty input is rejected; on success the panel closes and the list is rebuilt from offset 0
	 * so that the new title appears in server order.
	 */
	public void add(View v) {
	    final EditText edit = findViewById(R.id.addTitleEdit);
		final String title = edit.getText().toString();
		if (title.equals("")) {
		    Module.ta(instance, "称号不能为空");
        } else {
            Module.loadDialog(instance);
            Module.endInput(edit);
            new Thread(){
                public void run() {
                    try {
                        RequestBody body = new HttpBody().add("user", My.user).add("command", "title_add")
                                .add("api_user", user)
                                .add("title", title)
                                .add("id", id).build();
                        final String result = Module.http(URL,body);
                        JSONObject json = new JSONObject(result);
                        final int code = json.getInt("code");
                        final String msg = json.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (code == 1) {
                                addEnd(null);
                                edit.setText("");
                                num = 0;
                                loadData(false);
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    Module.endDialog();
                }
            }.start();
        }
	}

	/**
	 * Stores the chosen row and id for the later actions and slides in the operate panel.
	 */
	public void operateTitle(int p, String i) {
		isOperate = true;
		position = p;
		id = i;
		Amin.bottomStart((RelativeLayout) findViewById(R.id.operateSpace), (LinearLayout) findViewById(R.id.operateLayout));
	}

	public void operateEnd(View v) {
		isOperate = false;
		Amin.bottomEnd((RelativeLayout) findViewById(R.id.operateSpace), (LinearLayout) findViewById(R.id.operateLayout));
	}
	
	/**
	 * Back closes the open panel, checking operate, then rename, then add, and leaves the activity
	 * only when none is open.
	 */
	@Override
	public void onBackPressed() {
	    if (isOperate) {
	        operateEnd(null);
        } else if (isSet) {
	        setEnd(null);
        } else if (isAdd) {
	        addEnd(null);
        } else {
            finish();
        }
	}
	
	/**
	 * Button handler that closes the activity without going through onBackPressed.
	 */
	public void end(View v) {
		finish();
	}
}
