/*
 * Shows the members of one group, fetched from the server, and removes a member on request.
 * onCreate reads the group id from the launching intent and calls loadData. loadData runs the
 * request on a worker thread, turns the JSON reply into beans, and installs a new adapter on the
 * UI thread. delete sends a removal request for one user and updates the adapter at the given
 * position, so it needs loadData to have built the adapter first. Both methods share memberNum to
 * decide when the empty view replaces the list.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiGroupAdminAdapter;
import com.BrariLin.project.ApiGroupAdminBean;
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

import static com.BrariLin.assist.Module.filter;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.ta;

public class ApiGroupAdmin extends AppCompatActivity {
	private Activity instance;
	private String groupId;
	
	private RelativeLayout loadSpace;
	private LinearLayout emptySpace;
	private RecyclerView list;
	/**
	 * Set to the number of loaded members and lowered by one on each successful delete. When it
	 * reaches 0, emptySpace is shown and bottomSpace is hidden. loadData writes it on the worker
	 * thread; delete writes it on the UI thread.
	 */
	private int memberNum = 0;
	
	/**
	 * Both requests post to this endpoint and differ only in their "command" field.
	 */
	private final String api = My.url + "main/backend/group/Admin.php";
	private ApiGroupAdminAdapter myListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.api_group_admin);
		
		// Kept so the anonymous Thread and lambdas can pass the activity where an Activity or
		// Context is needed.
		instance = this;
		
		Intent intent = getIntent();
		groupId = intent.getStringExtra("id");
		
		GifImageView load = findViewById(R.id.load);
		load.setImageResource(R.drawable.load);
		
		loadSpace = findViewById(R.id.loadSpace);
		list = findViewById(R.id.list);
		emptySpace = findViewById(R.id.emptySpace);
		
		loadData();
	}
	
	/**
	 * 向服务器请求对应群聊下的群员信息
	 */
	private void loadData() {
		// The overlay is hidden by the last step of the worker, which runs after success, a server
		// error, or either caught exception.
		loadSpace.setVisibility(View.VISIBLE);
		
		new Thread() {
			@Override
			public void run() {
				try {
					RequestBody body = new HttpBody()
							.add("user", My.user)
							.add("command", "group_admin")
							.add("id", groupId)
							.build();
					String data = http(api, body);
					JSONObject jsonObject = new JSONObject(data);
					// Only code 1 is a success. Any other code shows the server's "msg" text
					// instead.
					if (jsonObject.getInt("code") == 1) {
						List<ApiGroupAdminBean> dataList = new ArrayList<>();
						data = jsonObject.getString("data");
						Gson gson = new Gson();
						// "data" arrives as a JSON array of string maps, for example
						// [{"head":…,"name":…,"user":…}]. Each map becomes one ApiGroupAdminBean.
						List<Map<String, String>> item = gson.fromJson(data, new TypeToken<List<Map<String, String>>>() {
						}.getType());
						
						int length = item.size();
						memberNum = length;
						// An empty result shows emptySpace and leaves bottomSpace untouched. Any
						// result with rows hides emptySpace and reveals bottomSpace.
						if (length == 0) {
							runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
						} else {
							runOnUiThread(() -> {
								emptySpace.setVisibility(View.GONE);
								RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
								bottomSpace.setVisibility(View.VISIBLE);
							});
						}
						
						for (Map<String, String> value : item) {
							ApiGroupAdminBean listData = new ApiGroupAdminBean();
							listData.head = filter(value.get("head"));
							listData.name = value.get("name");
							listData.user = value.get("user");
							dataList.add(listData);
						}
						
						// Every successful load builds a fresh layout manager and adapter,
						// replacing the earlier one. delete relies on this field.
						runOnUiThread(() -> {
							LinearLayoutManager manager = new LinearLayoutManager(instance);
							list.setLayoutManager(manager);
							myListAdapter = new ApiGroupAdminAdapter(dataList, instance);
							list.setAdapter(myListAdapter);
						});
					} else {
						String msg = jsonObject.getString("msg");
						runOnUiThread(() -> ta(instance, msg));
					}
				} catch (IOException e) {
					runOnUiThread(() -> {
						RelativeLayout relativeLayout = findViewById(R.id.contentSpace);
						// A network failure gets an error view whose retry action calls loadData
						// again.
						requestErrorView(relativeLayout, () -> loadData());
					});
				} catch (JSONException e) {
					runOnUiThread(() -> {
						RelativeLayout relativeLayout = findViewById(R.id.contentSpace);
						// A parse failure gets the JSON error text and an empty callback, so it
						// offers no retry.
						requestErrorView(relativeLayout, () -> {
						}, false, getResources().getString(R.string.json_error));
					});
				}
				runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
			}
		}.start();
	}
	
	/**
	 * 删除群员
	 *
	 * @param user 被删用户
	 */
	public void delete(String user, int position) {
		new Thread() {
			@Override
			public void run() {
				try {
					RequestBody body = new HttpBody()
							.add("user", My.user)
							.add("command", "admin_delete")
							.add("id", groupId)
							.add("to_user", user)
							.build();
					String data = http(api, body);
					JSONObject jsonObject = new JSONObject(data);
					// A code other than 1 shows the server's message.
					if (jsonObject.getInt("code") == 1) {
						runOnUiThread(() -> {
							memberNum--;
							myListAdapter.removeItem(position);
							
							if (memberNum == 0) {
								emptySpace.setVisibility(View.VISIBLE);
								RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
								bottomSpace.setVisibility(View.GONE);
							}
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
				
				// Runs after every outcome, including failures, with the same position index.
				runOnUiThread(() -> myListAdapter.updateItem(position));
			}
		}.start();
	}
	
	/**
	 * 结束页面
	 */
	public void end(View view) {
		finish();
	}
}
