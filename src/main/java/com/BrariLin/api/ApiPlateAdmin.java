/*
 * Shows and edits the admin list of one plate, whose id arrives as the "id" intent extra. Each
 * network action runs on its own background thread, posts to AdminPlate.php with the current user,
 * a command and the plate id, and hands results back to the UI through runOnUiThread. loadData
 * fills the RecyclerView and toggles the empty and bottom areas, delete removes one row through
 * the adapter, and addAdmin reloads the whole list after a success. The num field counts rows so
 * that deleting the last one can bring back the empty view, and two flags tell the back button
 * which panel to close first.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiPlateAdminAdapter;
import com.BrariLin.project.ApiPlateAdminBean;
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

public class ApiPlateAdmin extends AppCompatActivity {

	/**
	 * Read once in onCreate and sent as "id" with every request; getStringExtra gives null when
	 * the extra is absent.
	 */
	private String plateId;
	private RecyclerView list;
	private ApiPlateAdminAdapter myListAdapter;

	private LinearLayout emptySpace;

	/**
	 * Row count: set by loadData from the server's item count and decremented by each successful
	 * delete; reaching 0 there swaps the bottom area for the empty view.
	 */
	private int num = 0;
	/**
	 * Set while the add dialog is open; onBackPressed checks it after isOperate.
	 */
	private boolean isDialog;
	private Activity instance;
	private boolean isOperate;

	/**
	 * One endpoint serves all three commands: admin_list, admin_delete and admin_add.
	 */
	private final String URL = My.url + "main/backend/forum/AdminPlate.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api_plate_admin);

		instance = this;

		Context context = getApplicationContext();

		Intent intent = getIntent();
		plateId = intent.getStringExtra("id");

		ImageView operateButton = findViewById(R.id.operate);
		Glide.with(context).load(My.url + "file/public/operate.png").apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(operateButton);

		GifImageView gifImageView = findViewById(R.id.load);
		gifImageView.setImageResource(R.drawable.load);

		list = findViewById(R.id.list);

		emptySpace = findViewById(R.id.emptySpace);

		loadData();
	}

	/**
	 * Fetches the admin list and rebuilds the RecyclerView; a code other than 1 only toasts the
	 * server's msg and leaves the current list as it is.
	 */
	private void loadData() {
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					RequestBody requestBody = new HttpBody().add("user", My.user).add("id", plateId).add("command", "admin_list").build();
					String body = Module.http(URL, requestBody);

					JSONObject json = new JSONObject(body);
					int code = json.getInt("code");
					if (code == 1) {
						// This local list shadows the RecyclerView field, which is why the UI
						// block below uses ApiPlateAdmin.this.list.
						List<ApiPlateAdminBean> list = new ArrayList<>();

						String data = json.getString("data");
						List<Map<String, String>> items = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>() {
						}.getType());

						// Written on the worker thread, later read and decremented on the UI
						// thread by delete.
						num = items.size();

						if (num == 0) {
							runOnUiThread(() -> {
								emptySpace.setVisibility(View.VISIBLE);
							});
						} else {
							runOnUiThread(() -> {
								emptySpace.setVisibility(View.GONE);
							});
						}
						// The bottom area is only revealed here; only delete hides it again, when
						// num drops to 0.
						if (num > 0) {
							runOnUiThread(() -> {
								RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
								bottomSpace.setVisibility(View.VISIBLE);
							});
						}

						for (Map<String, String> i : items) {
							ApiPlateAdminBean bean = new ApiPlateAdminBean();
							// Only head goes through Module.filter; user and name are stored as
							// received, and Map.get yields null for a missing key.
							bean.head = Module.filter(i.get("head"));
							bean.user = i.get("user");
							bean.name = i.get("name");
							list.add(bean);
						}

						// A new layout manager and adapter are made on every load, so a reload
						// after addAdmin replaces the adapter; delete relies on myListAdapter
						// having been set here.
						runOnUiThread(() -> {
							LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
							ApiPlateAdmin.this.list.setLayoutManager(layoutManager);
							myListAdapter = new ApiPlateAdminAdapter(list, instance);
							ApiPlateAdmin.this.list.setAdapter(myListAdapter);
						});
					} else {
						String msg = json.getString("msg");
						runOnUiThread(() -> {
							Module.ta(instance, msg);
						});
					}
				} catch (IOException e) {
					runOnUiThread(() -> {
						RelativeLayout rootView = findViewById(R.id.contentSpace);
						// A network failure offers a retry that runs loadData again, while a parse
						// failure shows the json_error text with a retry that does nothing.
						Module.requestErrorView(rootView, () -> {
							loadData();
						});
					});
				} catch (JSONException e) {
					runOnUiThread(() -> {
						RelativeLayout rootView = findViewById(R.id.contentSpace);
						Module.requestErrorView(rootView, () -> {

						}, false, getResources().getString(R.string.json_error));
					});
				}

				// Reached after success and after either caught exception, so the loading card
				// closes in all these cases.
				RelativeLayout loadSpace = findViewById(R.id.loadSpace);
				runOnUiThread(() -> {
					Module.cardEnd(loadSpace);
				});
			}

		};
		thread.start();
	}

	/**
	 * Removes the admin named by user (sent as api_user) and, on code 1, drops adapter row
	 * position; the server's msg is toasted whether or not it succeeded.
	 */
	public void delete(String user, int position) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					RequestBody requestBody = new HttpBody()
							.add("user", My.user)
							.add("command", "admin_delete")
							.add("api_user", user)
							.add("id", plateId)
							.build();
					String body = Module.http(URL, requestBody);

					JSONObject json = new JSONObject(body);
					int code = json.getInt("code");
					String msg = json.getString("msg");

					runOnUiThread(() -> {
						Module.ta(instance, msg);

						if (code == 1) {
							myListAdapter.removeItem(position);

							num--;

							// Example: with 1 row, a successful delete makes num 0, hiding the
							// bottom area and showing the empty view.
							if (num == 0) {
								runOnUiThread(() -> {
									RelativeLayout bottomSpace = findViewById(R.id.bottomSpace);
									bottomSpace.setVisibility(View.GONE);
									emptySpace.setVisibility(View.VISIBLE);
								});
							}
						}
					});
				} catch (IOException e) {
					runOnUiThread(() -> {
						Module.ta(instance, "请检查网络连接");
					});
				} catch (JSONException e) {
					runOnUiThread(() -> {
						Module.ta(instance, "请求数据加载失败");
					});
				}


				// Posted after the result block, so on success it runs after removeItem for the
				// same position; it also runs after a failure or a rejected request.
				runOnUiThread(() -> {
					myListAdapter.updateItem(position);
				});
			}
		};
		thread.start();
	}

	/**
	 * Opens the bottom operate sheet; isOperate lets the back button close it.
	 */
	public void operateStart(View v) {
		isOperate = true;
		RelativeLayout operateSpace = findViewById(R.id.operateSpace);
		LinearLayout operateLayout = findViewById(R.id.operateLayout);
		Module.bottomStart(operateSpace, operateLayout);
	}

	public void operateEnd(View v) {
		isOperate = false;
		RelativeLayout operateSpace = findViewById(R.id.operateSpace);
		LinearLayout operateLayout = findViewById(R.id.operateLayout);
		Module.bottomEnd(operateSpace, operateLayout);
	}

	/**
	 * Opens the add dialog and closes the operate sheet, so the two panels are not left open
	 * together.
	 */
	public void dialogStart(View v) {
		isDialog = true;
		RelativeLayout dialogSpace = findViewById(R.id.dialogSpace);
		Module.cardStart(dialogSpace);
		operateEnd(null);
	}

	public void dialogEnd(View v) {
		isDialog = false;
		RelativeLayout operateSpace = findViewById(R.id.dialogSpace);
		Module.cardEnd(operateSpace);

		// Closing the dialog also ends input on the user field.
		EditText edit = findViewById(R.id.userEdit);
		Module.endInput(edit);
	}

	/**
	 * An empty field sends nothing and shows nothing; the text is not trimmed, so spaces alone are
	 * sent. On success the list reloads, the field clears, the dialog closes and the scroll
	 * returns to the top.
	 */
	public void addAdmin(View v) {
		EditText edit = findViewById(R.id.userEdit);
		String user = edit.getText().toString();
		if (!user.equals("")) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "admin_add").add("id", plateId).add("api_user", user).build();
						String body = Module.http(URL, requestBody);

						JSONObject json = new JSONObject(body);
						int code = json.getInt("code");
						String msg = json.getString("msg");
						runOnUiThread(() -> {
							Module.ta(instance, msg);

							if (code == 1) {
								loadData();
								edit.setText("");
								dialogEnd(null);
								NestedScrollView scroll = findViewById(R.id.scroll);
								scroll.smoothScrollTo(0, 0);
							}
						});
					} catch (IOException e) {
						runOnUiThread(() -> {
							Module.ta(instance, "请检查网络连接");
						});
					} catch (JSONException e) {
						runOnUiThread(() -> {
							Module.ta(instance, "请求数据加载失败");
						});
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Back closes the operate sheet first, then the dialog, and only then leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (isOperate) {
			operateEnd(null);
		} else if (isDialog) {
			dialogEnd(null);
		} else {
			finish();
		}
	}

	public void end(View v) {
		finish();
	}

}
