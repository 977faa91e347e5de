/*
 * Shows one group's chat messages, loaded 20 at a time from the server, with the first page
 * scrolled to its last row. Scrolling back to the top fetches the next page. It also offers admin
 * actions: delete one message, clear all messages, delete the group, and open ApiGroupQuery. num
 * counts the messages loaded and doubles as the paging offset sent to the server. isLoadMore gates
 * the next page request. deleteStart must run before delete(View), because it stores the target id
 * and position. Changes reported by ApiGroupQuery are gathered into the intent field and returned
 * to this activity's caller.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.Amin;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiGroupChatAdapter;
import com.BrariLin.project.ApiGroupChatBean;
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

import static com.BrariLin.assist.Module.bottomEnd;
import static com.BrariLin.assist.Module.bottomStart;
import static com.BrariLin.assist.Module.breakUp;
import static com.BrariLin.assist.Module.dialog;
import static com.BrariLin.assist.Module.filter;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.ta;

public class ApiGroupChat extends AppCompatActivity {
	private Activity instance;
	private Context context;
	private String groupId;
	private LinearLayout emptySpace;
	private RecyclerView list;
	/**
	 * True only when the last page came back full (PAGE_NUM rows). It is cleared before a page
	 * request so that repeated idle scroll events cannot start duplicate loads. A failed page
	 * request sets it back to true, so a later scroll retries.
	 */
	private boolean isLoadMore = false;
	/**
	 * Messages loaded so far, sent as the "num" offset. It drops by one on a single delete and
	 * resets to 0 after clearing all messages. deleteEvery skips the request when it is 0.
	 */
	public int num = 0;
	private final int PAGE_NUM = 20;
	private int firstVisibleItemPosition;
	/**
	 * Maximum name length passed to breakUp. For example, a width of 1080 gives 10 and 900 gives
	 * 7. A width of 1400 or more leaves it at 0.
	 */
	private int nameLength = 0;
	/**
	 * Result intent built up across onActivityResult calls, so several edits from ApiGroupQuery
	 * reach the caller together.
	 */
	private Intent intent;
	/**
	 * Set by deleteStart and read later by delete(View).
	 */
	private String operateId;
	/**
	 * isDelete and isOperate record which bottom panel is open, for onBackPressed.
	 */
	private boolean isDelete;
	private boolean isOperate;
	private int position;
	private ApiGroupChatAdapter myListAdapter;
	private final int UPDATE_CHAT_GROUP_CODE = 1;
	private final String URL = My.url + "main/backend/group/Admin.php";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.api_group_chat);
		
		instance = this;
		context = this;
		
		// This local variable hides the field. The field is given a separate, empty result intent
		// just below.
		Intent intent = getIntent();
		groupId = intent.getStringExtra("id");
		this.intent = new Intent();
		
		String title = intent.getStringExtra("name");
		
		TextView groupName = findViewById(R.id.groupName);
		groupName.setText(title);
		
		ImageView operate = findViewById(R.id.operate);
		Glide.with(context)
				.load(My.url + "file/public/" + "operate.png")
				.apply(My.requestOptions)
				.transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
				.into(operate);
		
		GifImageView load = findViewById(R.id.load);
		load.setImageResource(R.drawable.load);
		
		list = findViewById(R.id.list);
		emptySpace = findViewById(R.id.emptySpace);
		
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// When scrolling stops with row 0 visible and another page is available, the next
				// page is loaded. isLoadMore is cleared first.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
					if (firstVisibleItemPosition == 0 && isLoadMore) {
						isLoadMore = false;
						loadChat(true);
					}
				}
				
				// Glide is paused during scrolling and resumed once the list is idle.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					Glide.with(context).resumeRequests();
				} else {
					Glide.with(context).pauseRequests();
				}
			}
		});
		
		if (My.width < 1000)
			nameLength = 7;
		else if (My.width < 1400)
			nameLength = 10;
		
		loadChat(false);
	}
	
	/**
	 * 请求服务器接口获取对应群聊群员的群聊内容
	 */
	private void loadChat(boolean isNewList) {
		RelativeLayout loadSpace = findViewById(R.id.loadSpace);
		// The full loading overlay appears only on the first load, not when paging.
		if (!isNewList)
			loadSpace.setVisibility(View.VISIBLE);
		
		new Thread() {
			@Override
			public void run() {
				try {
					RequestBody body = new HttpBody()
							.add("user", My.user)
							.add("command", "group_chat")
							.add("num", String.valueOf(num))
							.add("id", groupId)
							.build();
					String data = http(URL, body);
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject.getInt("code") == 1) {
						List<ApiGroupChatBean> dataList = new ArrayList<>();
						
						data = jsonObject.getString("data");
						Gson gson = new Gson();
						List<Map<String, String>> item = gson.fromJson(data, new TypeToken<List<Map<String, String>>>() {
						}.getType());
						final int length = item.size();
						
						// Example: num is 0 and a page returns 20 rows, so isLoadMore becomes true
						// and num becomes 20. The next page returns 7 rows, so isLoadMore becomes
						// false and num becomes 27. Either way num grows by the number of rows
						// received.
						isLoadMore = length == PAGE_NUM;
						if (isLoadMore)
							num += PAGE_NUM;
						else
							num += length;
						
						// The empty view is hidden only on the first load, and only when at least
						// one message arrived.
						if (!isNewList && num > 0) {
							LinearLayout emptyLayout = findViewById(R.id.emptySpace);
							runOnUiThread(() -> emptyLayout.setVisibility(View.GONE));
						}
						
						for (Map<String, String> value : item) {
							ApiGroupChatBean chatBean = new ApiGroupChatBean();
							
							chatBean.head = filter(value.get("head"));
							chatBean.name = breakUp(value.get("name"), nameLength);
							chatBean.user = value.get("user");
							chatBean.content = value.get("content");
							chatBean.time = value.get("time");
							chatBean.title = value.get("title");
							chatBean.id = value.get("id");
							
							dataList.add(chatBean);
						}
						
						runOnUiThread(() -> {
							// On paging, new rows go to the existing adapter and the list scrolls
							// to index length, the count of rows just fetched. On the first load,
							// a new adapter is built and the list scrolls to its last row.
							if (isNewList) {
								myListAdapter.addData(dataList);
								list.getLayoutManager().scrollToPosition(length);
							} else {
								LinearLayoutManager linearLayoutManager = new LinearLayoutManager(instance);
								list.setLayoutManager(linearLayoutManager);
								myListAdapter = new ApiGroupChatAdapter(dataList, instance);
								list.setAdapter(myListAdapter);
								
								int lastPosition = myListAdapter.getItemCount();
								if (lastPosition > 0) {
									list.smoothScrollToPosition(lastPosition - 1);
									myListAdapter.notifyDataSetChanged();
								}
							}
						});
					} else {
						String msg = jsonObject.getString("msg");
						runOnUiThread(() -> {
							ta(instance, msg);
							// A server error during paging sets isLoadMore back to true so the
							// next scroll to the top tries again.
							if (isNewList) {
								isLoadMore = true;
							}
						});
					}
				} catch (IOException e) {
					// A failed page request only shows a toast. A failed first load replaces the
					// content with an error view; a network failure offers a retry, but a parse
					// failure does not.
					runOnUiThread(() -> {
						if (isNewList) {
							ta(instance, "加载失败，请重试");
							isLoadMore = true;
						} else {
							RelativeLayout relativeLayout = findViewById(R.id.contentSpace);
							requestErrorView(relativeLayout, () -> loadChat(false));
						}
					});
				} catch (JSONException e) {
					runOnUiThread(() -> {
						if (isNewList) {
							ta(instance, "数据解析失败，请重试");
							isLoadMore = true;
						} else {
							RelativeLayout relativeLayout = findViewById(R.id.contentSpace);
							requestErrorView(relativeLayout, () -> {
							}, false, getResources().getString(R.string.json_error));
						}
					});
				}
				// Runs after every outcome. The adapter is refreshed only if it exists, and it
				// stays null when the first load failed.
				runOnUiThread(() -> {
					loadSpace.setVisibility(View.GONE);
					
					if (myListAdapter != null) {
						Glide.with(context).resumeRequests();
						myListAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}
	
	/**
	 * @param id       删除的聊天id
	 * @param position 删除对应position条聊天
	 */
	public void deleteStart(String id, int position) {
		// Stores the target message and its row, then opens the delete panel, which delete(View)
		// or deleteEnd closes.
		operateId = id;
		this.position = position;
		isDelete = true;
		bottomStart((RelativeLayout) findViewById(R.id.deleteSpace), (LinearLayout) findViewById(R.id.deleteLayout));
	}
	
	/**
	 * 取消删除
	 */
	public void deleteEnd(View view) {
		isDelete = false;
		bottomEnd((RelativeLayout) findViewById(R.id.deleteSpace), (LinearLayout) findViewById(R.id.deleteLayout));
	}
	
	/**
	 * 删除对应条聊天
	 */
	public void delete(View view) {
		// On success, the panel closes, num drops and the row at the stored position is removed.
		// On a server error or exception, only a toast appears and the panel stays open.
		new Thread() {
			@Override
			public void run() {
				try {
					RequestBody body = new HttpBody()
							.add("user", My.user)
							.add("command", "chat_delete")
							.add("id", operateId)
							.build();
					String data = http(URL, body);
					JSONObject jsonObject = new JSONObject(data);
					if (jsonObject.getInt("code") == 1) {
						runOnUiThread(() -> {
							deleteEnd(null);
							num--;
							myListAdapter.removeItem(position);
						});
					} else {
						String msg = jsonObject.getString("msg");
						runOnUiThread(() -> ta(instance, msg));
					}
				} catch (IOException e) {
					runOnUiThread(() -> ta(instance, "请检查网络连接"));
				} catch (JSONException e) {
					runOnUiThread(() -> ta(instance, "请求数据加载失败"));
				}
			}
		}.start();
	}
	
	/**
	 * 展开管理面板
	 */
	public void operateStart(View view) {
		isOperate = true;
		Amin.bottomStart((RelativeLayout) findViewById(R.id.operateSpace), (LinearLayout) findViewById(R.id.operateLayout));
	}
	
	/**
	 * 关闭管理面板
	 */
	public void operateEnd(View view) {
		isOperate = false;
		Amin.bottomEnd((RelativeLayout) findViewById(R.id.operateSpace), (LinearLayout) findViewById(R.id.operateLayout));
	}
	
	/**
	 * 清空本群所有聊天消息
	 */
	public void deleteEvery(View view) {
		// With nothing loaded, a toast is shown and no request is sent. Otherwise the operate
		// panel closes and the request runs only after the dialog is confirmed.
		if (num == 0)
			ta(instance, "暂无可清空的消息");
		else {
			operateEnd(null);
			dialog(this, "是否确定要清空群聊消息？", () -> new Thread() {
				@Override
				public void run() {
					try {
						RequestBody body = new HttpBody()
								.add("user", My.user)
								.add("command", "delete_every")
								.add("id", groupId)
								.build();
						String data = http(URL, body);
						JSONObject jsonObject = new JSONObject(data);
						int code = jsonObject.getInt("code");
						String msg = jsonObject.getString("msg");
						runOnUiThread(() -> {
							ta(instance, msg);
							// The server message is always shown. Only code 1 swaps the list for
							// the empty view and resets num.
							if (code == 1) {
								list.setVisibility(View.GONE);
								emptySpace.setVisibility(View.VISIBLE);
								num = 0;
							}
						});
					} catch (IOException e) {
						runOnUiThread(() -> ta(instance, "请检查网络连接"));
					} catch (JSONException e) {
						runOnUiThread(() -> ta(instance, "请求数据加载失败"));
					}
				}
			}.start(), "清空");
		}
	}
	
	/**
	 * 删除群聊
	 */
	public void deleteGroup(View view) {
		operateEnd(null);
		// After confirmation and a code 1 reply, the caller receives "delete" = true with
		// RESULT_OK instead of the gathered edits, and the activity finishes.
		dialog(this, "是否确定要删除群聊？", () -> new Thread() {
			@Override
			public void run() {
				try {
					RequestBody body = new HttpBody()
							.add("user", My.user)
							.add("command", "group_delete")
							.add("id", groupId)
							.build();
					String data = http(URL, body);
					JSONObject jsonObject = new JSONObject(data);
					int code = jsonObject.getInt("code");
					String msg = jsonObject.getString("msg");
					runOnUiThread(() -> {
						ta(instance, msg);
						if (code == 1) {
							Intent intent = new Intent();
							intent.putExtra("delete", true);
							setResult(RESULT_OK, intent);
							finish();
						}
					});
				} catch (IOException e) {
					runOnUiThread(() -> ta(instance, "请检查网络连接"));
				} catch (JSONException e) {
					runOnUiThread(() -> ta(instance, "请求数据加载失败"));
				}
			}
		}.start(), "删除");
	}
	
	/**
	 * 转跳到群聊信息页面
	 */
	public void groupQuery(View view) {
		// The request code lets onActivityResult tell this reply apart. The operate panel closes
		// after launching.
		Intent intent = new Intent(instance, ApiGroupQuery.class);
		intent.putExtra("id", groupId);
		startActivityForResult(intent, UPDATE_CHAT_GROUP_CODE);
		operateEnd(null);
	}
	
	/**
	 * 处理群聊信息页面返回的修改结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each changed field is copied into the shared result intent, and setResult is called
		// again each time. For example, a rename followed later by a state change returns both
		// setName and setState.
		if (resultCode == RESULT_OK) {
			if (requestCode == UPDATE_CHAT_GROUP_CODE) {
				if (data.getBooleanExtra("setName", false)) {
					intent.putExtra("setName", true);
					intent.putExtra("name", data.getStringExtra("name"));
					TextView groupName = findViewById(R.id.groupName);
					groupName.setText(data.getStringExtra("name"));
				}
				if (data.getBooleanExtra("setContent", false)) {
					intent.putExtra("setContent", true);
					intent.putExtra("content", data.getStringExtra("content"));
				}
				if (data.getBooleanExtra("setState", false)) {
					intent.putExtra("setState", true);
					intent.putExtra("state", data.getIntExtra("state", 0));
				}
				if (data.getBooleanExtra("setUser", false)) {
					intent.putExtra("setUser", true);
					intent.putExtra("user", data.getStringExtra("user"));
				}
				
				setResult(RESULT_OK, intent);
			}
		}
	}
	
	/**
	 * 点击返回按钮的处理
	 */
	@Override
	public void onBackPressed() {
		// Back closes the operate panel first, then the delete panel, and only finishes when
		// neither is open.
		if (isOperate)
			operateEnd(null);
		else if (isDelete)
			deleteEnd(null);
		else
			finish();
	}
	
	/**
	 * 结束页面
	 */
	public void end(View view) {
		finish();
	}
}
