/*
 * Shows and changes forum settings: three on/off switches and a check policy. loadData fetches
 * "plate_config" at start and fills the switches and policy label; each switch tap or policy
 * choice calls saveData with "config_set", a key and the new value. The three boolean fields and
 * policy hold the last value the server accepted, and the switches are reset from them after every
 * save, so a rejected or failed save puts a switch back. The policy sheet and the about dialog are
 * tracked by flags that the back button checks.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.Amin;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiPlateConfig extends AppCompatActivity {

	private Activity instance;

	/**
	 * Last accepted states; the tap handlers send their opposite, and only a successful saveData
	 * changes them.
	 */
	private boolean isOpen;
	private boolean forumIssue;
	private boolean mailOpen;

	/**
	 * Holds the server's policy text, except that an empty policy is stored as the label "无策略";
	 * the policy handlers compare against this stored value.
	 */
	private String policy = "";

	private boolean isAbout = false;

	private boolean isOperate = false;

	private final String URL = My.url + "main/backend/forum/AdminPlate.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api_plate_config);

		instance = this;

		GifImageView gifImageView = findViewById(R.id.load);
		gifImageView.setImageResource(R.drawable.load);

		TextView aboutPolicy = findViewById(R.id.aboutPolicy);
		aboutPolicy.setText("?");

		loadData();
	}

	private void loadData() {
		// Shown before the request starts and hidden at the end of the thread after success or
		// either caught exception.
		RelativeLayout loadSpace = findViewById(R.id.loadSpace);
		loadSpace.setVisibility(View.VISIBLE);
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "plate_config").build();
					String body = Module.http(URL, requestBody);

					JSONObject json = new JSONObject(body);
					int code = json.getInt("code");
					if (code == 1) {
						String data = json.getString("data");
						JSONObject json_data = new JSONObject(data);

						// forum_check and check_mail are read as ints while forum_issue is read as
						// a string equal to "1"; a missing key throws JSONException and shows the
						// json_error view.
						isOpen = json_data.getInt("forum_check") == 1;
						mailOpen = json_data.getInt("check_mail") == 1;
						forumIssue = json_data.getString("forum_issue").equals("1");
						policy = json_data.getString("forum_check_policy");

						runOnUiThread(() -> {
							Switch checkOpen = findViewById(R.id.checkOpen);
							checkOpen.setChecked(isOpen);

							Switch mailOpen = findViewById(R.id.mailOpen);
							mailOpen.setChecked(ApiPlateConfig.this.mailOpen);

							Switch forumIssue_ = findViewById(R.id.forumIssue);
							forumIssue_.setChecked(forumIssue);

							TextView policy_ = findViewById(R.id.policy);
							// An empty policy becomes the grey label "无策略"; any other value is
							// shown in light blue as received.
							if (policy.equals("")) {
								policy = "无策略";
								policy_.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_grey_2));
							} else {
								policy_.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.light_blue));
							}
							policy_.setText(policy);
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
						// A network failure offers a retry that runs loadData again; a parse
						// failure offers a retry that does nothing.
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


				runOnUiThread(() -> {
					loadSpace.setVisibility(View.GONE);
				});
			}

		};
		thread.start();
	}

	/**
	 * Sends the inverse of the last accepted value, not the switch's own state: with isOpen true,
	 * "0" is sent.
	 */
	public void checkOpen(View v) {
		saveData("forum_check", isOpen ? "0" : "1");
	}

	public void mailOpen(View v) {
		saveData("check_mail", mailOpen ? "0" : "1");
	}

	public void forumIssue(View v) {
		saveData("forum_issue", forumIssue ? "0" : "1");
	}

	/**
	 * Closes the sheet and, unless the policy is already shown as none, sends an empty value;
	 * saveData turns that back into "无策略".
	 */
	public void nonePolicy(View v) {
		operateEnd(null);
		if (!policy.equals("无策略")) {
			saveData("forum_check_policy", "");
		}
	}

	/**
	 * Like the other policy choices, this closes the sheet and sends nothing when the chosen
	 * policy is already the current one.
	 */
	public void deter(View v) {
		operateEnd(null);
		if (!policy.equals("阻止")) {
			saveData("forum_check_policy", "阻止");
		}
	}

	public void shield(View v) {
		operateEnd(null);
		if (!policy.equals("屏蔽")) {
			saveData("forum_check_policy", "屏蔽");
		}
	}

	public void harmony(View v) {
		operateEnd(null);
		if (!policy.equals("和谐")) {
			saveData("forum_check_policy", "和谐");
		}
	}

	/**
	 * Writes one config key. On success it updates the matching flag, or the policy and its
	 * label. After every answer the switches are set from their flags. Only a policy change
	 * shows a success toast, and a key with no case changes nothing locally.
	 */
	private void saveData(String key, String value) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					RequestBody requestBody = new HttpBody()
							.add("user", My.user)
							.add("command", "config_set")
							.add("key", key)
							.add("value", value)
							.build();
					String body = Module.http(URL, requestBody);

					JSONObject json = new JSONObject(body);
					int code = json.getInt("code");
					if (code == 1) {
						runOnUiThread(() -> {
							// Flags are taken from the value that was sent, not from the response.
							switch (key) {
								case "forum_check":
									isOpen = value.equals("1");
									break;
								case "check_mail":
									mailOpen = value.equals("1");
									break;
								case "forum_issue":
									forumIssue = value.equals("1");
									break;
								case "forum_check_policy":
									policy = value;

									TextView policy_ = findViewById(R.id.policy);
									// Example: value "" becomes policy "无策略" in grey, while "阻止"
									// is kept and shown in light blue.
									if (policy.equals("")) {
										policy = "无策略";
										policy_.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_grey_2));
									} else {
										policy_.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.light_blue));
									}
									policy_.setText(policy);

									Module.ta(instance, "修改成功");
									break;
							}
						});
					} else {
						String msg = json.getString("msg");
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

				// Posted after the success block, so it sees updated flags. Example: isOpen false,
				// tap turns the switch on, server rejects, isOpen stays false, switch is set off
				// again.
				runOnUiThread(() -> {
					((Switch) findViewById(R.id.checkOpen)).setChecked(isOpen);
					((Switch) findViewById(R.id.mailOpen)).setChecked(mailOpen);
					((Switch) findViewById(R.id.forumIssue)).setChecked(forumIssue);
				});
			}
		};
		thread.start();
	}

	/**
	 * Opens the bottom policy sheet; isOperate lets the back button close it.
	 */
	public void policy(View v) {
		isOperate = true;
		RelativeLayout operateSpace = findViewById(R.id.operateSpace);
		LinearLayout operateLayout = findViewById(R.id.operateLayout);
		Amin.bottomStart(operateSpace, operateLayout);
	}

	public void operateEnd(View v) {
		isOperate = false;
		RelativeLayout operateSpace = findViewById(R.id.operateSpace);
		LinearLayout operateLayout = findViewById(R.id.operateLayout);
		Amin.bottomEnd(operateSpace, operateLayout);
	}

	/**
	 * Fades the about dialog in; isAbout lets the back button fade it out.
	 */
	public void about(View v) {
		isAbout = true;
		Amin.fade((RelativeLayout) findViewById(R.id.dialogSpace));
	}

	public void dialogEnd(View v) {
		isAbout = false;
		Amin.fadeOut((RelativeLayout) findViewById(R.id.dialogSpace));
	}

	public void policyQuery(View v) {
		startActivity(new Intent(instance, ApiPolicy.class));
	}

	public void forumCheck(View v) {
		startActivity(new Intent(instance, ApiForumCheck.class));
	}

	/**
	 * Back closes the policy sheet first, then the about dialog, and only then leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (isOperate) {
			operateEnd(null);
		} else if (isAbout) {
			dialogEnd(null);
		} else {
			finish();
		}
	}

	public void end(View v) {
		finish();
	}

}
