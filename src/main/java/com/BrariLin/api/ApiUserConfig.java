/*
 * Admin screen for the server's user settings. On open it fetches the whole configuration from one
 * endpoint on a worker thread, keeps each value in a field and fills the matching switches and
 * text boxes on the UI thread. Each switch click or save button sends a single key and value back
 * through saveData. The field is updated only when the server answers code 1, so the fields always
 * hold the last confirmed values. Text saves are skipped when the box still matches its field.
 * Picking an avatar uploads the image as a multipart form to the same endpoint.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.interent.GlideEngine;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiUserConfig extends AppCompatActivity {

	/**
	 * The activity itself, used as the host for toasts, dialogs and the photo picker.
	 */
	private Activity instance;
	private Context context;
	/**
	 * Unit currently chosen in the spinner, as a server key ("day", "hour", "min" or "second"). It
	 * is set from the loaded configuration and changed whenever a spinner item is selected.
	 */
	private String unit = "day";

	/**
	 * Each boolean mirrors a server flag that is on when its value is 1. The strings keep the text
	 * last loaded or saved, so the save methods can tell whether a box changed.
	 */
	private boolean isLoginOpen;
	private boolean isRegisterOpen;
	private boolean isRegisterCodeOpen;
	private String userLong;
	private String userShort;
	private String passwordLong;
	private String passwordShort;
	private String nameLong;
	private String nameShort;
	private String ipRegister;
	private String registerMoney;
	private String sigMoney;
	private String sigExperience;
	private boolean isNameMoneyOpen;
	private String setNameMoney;
	private boolean isUserOpen;
	private boolean isVipOpen;
	private String registerVip;
	/**
	 * Unit that goes with registerVip as last confirmed by the server. saveRegisterVip compares it
	 * with unit to detect a change of unit alone.
	 */
	private String registerVipUnit = "day";
	private boolean isLogoutOpen;

	/**
	 * Every request on this screen, load, save and upload, goes to this one endpoint and differs
	 * only in its "command" field.
	 */
	private final String URL = My.url + "main/backend/user/AdminUser.php";


	/**
	 * loadData starts its own thread, so loadSpinner runs before the result arrives. The adapter
	 * is therefore in place when the loaded unit later moves the spinner selection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api_user_config);
		instance = this;
		context=getApplicationContext();
		GifImageView imgLoad = findViewById(R.id.load);
		imgLoad.setImageResource(R.drawable.load);
		Spinner spinner = findViewById(R.id.spinner);
		loadData();
		loadSpinner(spinner);
	}


	//加载数据
	private void loadData() {
		// The loading cover is shown here and hidden by cardEnd once the request has finished,
		// whether it succeeded or failed.
		RelativeLayout loadSpace = findViewById(R.id.loadSpace);
		loadSpace.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				try {
					// The body carries only the admin user and the command. The response is JSON
					// with "code", and with "data" on success or "msg" on failure.
					RequestBody body = new HttpBody().add("user", My.user).add("command", "user_config").build();
					String result = Module.http(URL, body);
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					if (code == 1) {
						JSONObject data = new JSONObject(obj.getString("data"));
						isLoginOpen = data.getInt("login_state") == 1;
						isRegisterOpen = data.getInt("register_state") == 1;
						isRegisterCodeOpen = data.getInt("code_state") == 1;
						userLong = data.getString("user_long");
						userShort = data.getString("user_short");
						passwordLong = data.getString("password_long");
						passwordShort = data.getString("password_short");
						nameLong = data.getString("name_long");
						nameShort = data.getString("name_short");
						ipRegister = data.getString("register_num");
						registerMoney = data.getString("register_money");
						sigMoney = data.getString("sig_money");
						sigExperience = data.getString("sig_experience");
						isNameMoneyOpen = data.getInt("name_state") == 1;
						setNameMoney = data.getString("name_num");
						isUserOpen = data.getInt("user_open") == 1;
						isVipOpen = data.getInt("vip_open") == 1;
						isLogoutOpen = data.getInt("logout_open") == 1;
						String vip = data.getString("register_vip");
						String head = data.getString("default_head");
						// A value such as "30.hour" is split into registerVip "30" and unit
						// "hour". A value without a dot keeps the current unit, which starts as
						// "day".
						if (vip.contains(".")) {
							String[] temp = vip.split("\\.");
							registerVip = temp[0];
							unit = temp[1];
						} else {
							registerVip = vip;
						}
						// Both the confirmed unit and the spinner's unit start equal, so
						// saveRegisterVip sees no change until the user edits the number or picks
						// another unit.
						registerVipUnit = unit;
						// Views may only be touched on the UI thread, so all the loaded fields are
						// written to the widgets in one posted block.
						runOnUiThread(() -> {
							((Switch) findViewById(R.id.loginOpen)).setChecked(isLoginOpen);
							((Switch) findViewById(R.id.registerOpen)).setChecked(isRegisterOpen);
							((Switch) findViewById(R.id.registerCodeOpen)).setChecked(isRegisterCodeOpen);
							((EditText) findViewById(R.id.userLong)).setText(userLong);
							((EditText) findViewById(R.id.userShort)).setText(userShort);
							((EditText) findViewById(R.id.passwordLong)).setText(passwordLong);
							((EditText) findViewById(R.id.passwordShort)).setText(passwordShort);
							((EditText) findViewById(R.id.nameLong)).setText(nameLong);
							((EditText) findViewById(R.id.nameShort)).setText(nameShort);
							((EditText) findViewById(R.id.ipRegister)).setText(ipRegister);
							((EditText) findViewById(R.id.registerMoney)).setText(registerMoney);
							((EditText) findViewById(R.id.sigMoney)).setText(sigMoney);
							((EditText) findViewById(R.id.sigExperience)).setText(sigExperience);
							((Switch) findViewById(R.id.setNameMoney)).setChecked(isNameMoneyOpen);
							((EditText) findViewById(R.id.setNameNum)).setText(setNameMoney);
							((Switch) findViewById(R.id.userOpen)).setChecked(isUserOpen);
							((Switch) findViewById(R.id.vipOpen)).setChecked(isVipOpen);
							((Switch) findViewById(R.id.logoutOpen)).setChecked(isLogoutOpen);
							((EditText) findViewById(R.id.registerVip)).setText(registerVip);
							ImageView imgHead=findViewById(R.id.head);
							Glide.with(context).load(head)
									.apply(My.requestOptions)
									.transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
									.into(imgHead);
							Spinner spinner = findViewById(R.id.spinner);
							// The spinner indices follow the order of loadSpinner's list: 0 day, 1
							// hour, 2 min, 3 second. For "hour" this selects index 1, and its
							// listener sets unit back to "hour". Any other value leaves the
							// selection unchanged.
							switch (unit) {
								case "day":
									spinner.setSelection(0);
									break;
								case "hour":
									spinner.setSelection(1);
									break;
								case "min":
									spinner.setSelection(2);
									break;
								case "second":
									spinner.setSelection(3);
									break;
							}
						});
					} else {
						String msg = obj.getString("msg");
						runOnUiThread(() -> Module.ta(instance, msg));
					}
				} catch (IOException e) {
					// On a network failure the content area shows an error view whose retry action
					// calls loadData again, which shows the loading cover once more.
					runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> ApiUserConfig.this.loadData()));
				} catch (JSONException e) {
					// A malformed response gets an error view with an empty retry action and the
					// JSON error text.
					runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
					}, false, ApiUserConfig.this.getResources().getString(R.string.json_error)));
				}
				// Runs after either catch as well as after success, so the loading cover is always
				// dismissed.
				runOnUiThread(() -> Module.cardEnd(loadSpace));
			}
		}.start();
	}


	//加载下拉框
	private void loadSpinner(Spinner spinner) {
		// Display labels in spinner order. castToUnit turns each label into the server key that
		// the rest of the class uses.
		List<String> dataList = new ArrayList<>();
		dataList.add("天");
		dataList.add("时");
		dataList.add("分");
		dataList.add("秒");
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, dataList);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String value = parent.getItemAtPosition(position).toString();
				// The chosen label is stored as a key. For example, selecting "时" sets unit to
				// "hour".
				unit = castToUnit(value);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	//单位与显示文字互相转换
	private String castToUnit(String value) {
		// Maps in both directions, key to label and label to key. Any other string comes back
		// unchanged.
		switch (value) {
			case "day":
				value = "天";
				break;
			case "hour":
				value = "时";
				break;
			case "min":
				value = "分";
				break;
			case "second":
				value = "秒";
				break;
			case "天":
				value = "day";
				break;
			case "时":
				value = "hour";
				break;
			case "分":
				value = "min";
				break;
			case "秒":
				value = "second";
				break;
		}
		return value;
	}

	//修改或保存配置

	//是否开启登录
	public void loginOpen(View view) {
		// The field holds the last confirmed state, so the requested value is its opposite. If
		// login is on, "0" is sent. The field changes only after the server accepts it.
		String temp = isLoginOpen ? "0" : "1";
		saveData("login_state", temp, true);
	}

	//是否开启注册
	public void registerOpen(View view) {
		String temp = isRegisterOpen ? "0" : "1";
		saveData("register_state", temp, true);
	}

	//是否开启注册验证码
	public void registerCodeOpen(View view) {
		String temp = isRegisterCodeOpen ? "0" : "1";
		saveData("register_code", temp, true);
	}

	//保存用户名长
	public void saveUserLong(View view) {
		String temp = ((EditText) findViewById(R.id.userLong)).getText().toString();
		// The text is compared with the last confirmed value, so pressing save without an edit
		// sends no request. The same pattern holds for the other text saves.
		if (!temp.equals(userLong)) {
			saveData("user_long", temp, false);
		}
	}

	//保存用户名短
	public void saveUserShort(View view) {
		String temp = ((EditText) findViewById(R.id.userShort)).getText().toString();
		if (!temp.equals(userShort)) {
			saveData("user_short", temp, false);
		}
	}

	//保存密码长
	public void savePasswordLong(View view) {
		String temp = ((EditText) findViewById(R.id.passwordLong)).getText().toString();
		if (!temp.equals(passwordLong)) {
			saveData("password_long", temp, false);
		}
	}

	//保存密码短
	public void savePasswordShort(View view) {
		String temp = ((EditText) findViewById(R.id.passwordShort)).getText().toString();
		if (!temp.equals(passwordShort)) {
			saveData("password_short", temp, false);
		}
	}

	//保存昵称长
	public void saveNameLong(View view) {
		String temp = ((EditText) findViewById(R.id.nameLong)).getText().toString();
		if (!temp.equals(nameLong)) {
			saveData("name_long", temp, false);
		}
	}

	//保存昵称短
	public void saveNameShort(View view) {
		String temp = ((EditText) findViewById(R.id.nameShort)).getText().toString();
		if (!temp.equals(nameShort)) {
			saveData("name_short", temp, false);
		}
	}

	//保存IP注册限制
	public void saveIpRegister(View view) {
		String temp = ((EditText) findViewById(R.id.ipRegister)).getText().toString();
		if (!temp.equals(ipRegister)) {
			saveData("register_num", temp, false);
		}
	}

	//保存注册默认金币
	public void saveRegisterMoney(View view) {
		String temp = ((EditText) findViewById(R.id.registerMoney)).getText().toString();
		if (!temp.equals(registerMoney)) {
			saveData("register_money", temp, false);
		}
	}

	//保存注册默认时间
	public void saveRegisterVip(View view) {
		String temp = ((EditText) findViewById(R.id.registerVip)).getText().toString();
		// A change of unit alone also counts. For example, "7" kept at "day" but with "时" picked
		// sends "7" with unit "hour".
		if (!temp.equals(registerVip) || !unit.equals(registerVipUnit)) {
			saveData("register_vip", temp, false);
		}
	}

	//保存签到默认金币
	public void saveSigMoney(View view) {
		String temp = ((EditText) findViewById(R.id.sigMoney)).getText().toString();
		if (!temp.equals(sigMoney)) {
			saveData("sig_money", temp, false);
		}
	}

	//保存签到默认经验
	public void saveSigExperience(View view) {
		String temp = ((EditText) findViewById(R.id.sigExperience)).getText().toString();
		if (!temp.equals(sigExperience)) {
			saveData("sig_experience", temp, false);
		}
	}

	//是否开启修改昵称收取金币
	public void setNameMoney(View view) {
		String temp = isNameMoneyOpen ? "0" : "1";
		saveData("name_state", temp, true);
	}

	//保存修改昵称收费数额
	public void saveSetNameNum(View view) {
		String temp = ((EditText) findViewById(R.id.setNameNum)).getText().toString();
		if (!temp.equals(setNameMoney)) {
			saveData("name_num", temp, false);
		}
	}

	//是否开启用户
	public void userOpen(View view) {
		String temp = isUserOpen ? "0" : "1";
		saveData("user_open", temp, true);
	}

	//是否开启会员
	public void vipOpen(View view) {
		String temp = isVipOpen ? "0" : "1";
		saveData("vip_open", temp, true);
	}

	//是否开启注销
	public void setLogout(View view) {
		String temp = isLogoutOpen ? "0" : "1";
		saveData("logout_open", temp, true);
	}

	//保存数据
	private void saveData(String key, String value, boolean isSwitch) {
		// The request runs off the UI thread. The result is applied on the UI thread, and for
		// switches the widget is then reset from its field.
		new Thread() {
			@Override
			public void run() {
				try {
					// Only register_vip sends a unit. Every other key sends an empty unit.
					String u = key.equals("register_vip") ? unit : "";
					RequestBody body = new HttpBody().add("user", My.user)
							.add("command", "config_set").add("key", key).add("value", value).add("unit", u).build();
					String result = Module.http(URL, body);
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					String msg = obj.getString("msg");
					// The field updates happen inside this posted block, so only a code 1 answer
					// changes the confirmed values the widgets are reset from.
					runOnUiThread(() -> {
						if (code == 1) {
							// Switch saves change only the flag and show no toast on success. The
							// flag becomes true only when the sent value is "1".
							if (isSwitch) {
								switch (key) {
									case "login_state":
										isLoginOpen = Integer.parseInt(value) == 1;
										break;
									case "register_state":
										isRegisterOpen = Integer.parseInt(value) == 1;
										break;
									case "register_code":
										isRegisterCodeOpen = Integer.parseInt(value) == 1;
										break;
									case "name_state":
										isNameMoneyOpen = Integer.parseInt(value) == 1;
										break;
									case "user_open":
										isUserOpen = Integer.parseInt(value) == 1;
										break;
									case "vip_open":
										isVipOpen = value.equals("1");
										break;
									case "logout_open":
										isLogoutOpen = value.equals("1");
										break;
								}
							} else {
								// Text saves show the server message and then record the sent text
								// as confirmed, so the next save of the same text is skipped.
								Module.ta(instance, msg);
								switch (key) {
									case "user_long":
										userLong = value;
										break;
									case "user_short":
										userShort = value;
										break;
									case "password_long":
										passwordLong = value;
										break;
									case "password_short":
										passwordShort = value;
										break;
									case "name_long":
										nameLong = value;
										break;
									case "name_short":
										nameShort = value;
										break;
									case "register_num":
										ipRegister = value;
										break;
									case "register_money":
										registerMoney = value;
										break;
									case "sig_money":
										sigMoney = value;
										break;
									case "sig_experience":
										sigExperience = value;
										break;
									case "name_num":
										setNameMoney = value;
										break;
									case "register_vip":
										registerVip = value;
										registerVipUnit = u;
										break;
								}
							}
						}else{
							runOnUiThread(()->Module.ta(instance, msg));
						}
					});
				} catch (IOException e) {
					runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
				} catch (JSONException e) {
					runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
				}
				// After every answer a toggled switch shows its last confirmed state.
				if (isSwitch) runOnUiThread(() -> restoreSwitch(key));
			}
		}.start();
	}

	//恢复开关显示
	private void restoreSwitch(String key) {
		// Resets the switch for key from its field. This block is posted after the block that
		// updates the field, and the UI thread runs posts in order, so a confirmed toggle stays
		// and a rejected or failed one flips back.
		switch (key) {
			case "login_state":
				((Switch) findViewById(R.id.loginOpen)).setChecked(isLoginOpen);
				break;
			case "register_state":
				((Switch) findViewById(R.id.registerOpen)).setChecked(isRegisterOpen);
				break;
			case "register_code":
				((Switch) findViewById(R.id.registerCodeOpen)).setChecked(isRegisterCodeOpen);
				break;
			case "name_state":
				((Switch) findViewById(R.id.setNameMoney)).setChecked(isNameMoneyOpen);
				break;
			case "user_open":
				((Switch) findViewById(R.id.userOpen)).setChecked(isUserOpen);
				break;
			case "vip_open":
				((Switch) findViewById(R.id.vipOpen)).setChecked(isVipOpen);
				break;
			case "logout_open":
				((Switch) findViewById(R.id.logoutOpen)).setChecked(isLogoutOpen);
				break;
		}
	}


	//选择头像
	public void selectImage(View view) {
		// Without storage permission only a toast is shown and no album opens.
		if (Module.checkStoragePermission(context)) {
			EasyPhotos.createAlbum((FragmentActivity) instance, false, new GlideEngine())
					.isCrop(true)
					.setPuzzleMenu(false)
					.setCompressionQuality(100)
					.setCircleDimmedLayer(true)
					.start(new SelectCallback() {
						@Override
						public void onResult(ArrayList<Photo> resultPhotos, ArrayList<String> paths, boolean isOriginal) {
							// Only the first selected path is used. The cropped file at that path
							// is what gets uploaded.
							String file = paths.get(0);
							selectImage(file);
						}
					});
		} else {
			Module.ta(instance, "未开启存储权限");
		}
	}


	//上传默认头像
	private void selectImage(final String filePath) {
		Module.loadDialog(instance);
		new Thread() {
			@Override
			public void run() {
				try {
					File file = new File(filePath);
					HttpBody body = new HttpBody().add("user", My.user)
							.add("command", "default_set");
					MultipartBody.Builder builder = body.getMultipartBuilder();
					// The image goes into a multipart part named "file" alongside the user and
					// command fields from HttpBody.
					RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpg"), file);
					builder.addFormDataPart("file", file.getName(), fileBody);
					RequestBody requestBody = builder.build();
					String result = Module.http(URL, requestBody);
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					String msg = obj.getString("msg");
					runOnUiThread(() -> {
						Module.ta(instance, msg);
						// The server's message is shown either way. Only on success is the local
						// file shown as the avatar and returned to the caller.
						if (code == 1) {
							ImageView imgUserHead = findViewById(R.id.head);
							Glide.with(context).load(filePath).into(imgUserHead);
							// The caller receives the local file path under "head" with RESULT_OK,
							// so it can refresh its own view without a reload.
							Intent intent = new Intent();
							intent.putExtra("head", filePath);
							ApiUserConfig.this.setResult(RESULT_OK, intent);
						}
					});
				} catch (IOException e) {
					runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
				} catch (JSONException e) {
					runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
				}
				// Closes the dialog opened by loadDialog before the thread started. It runs after
				// success and after both caught failures.
				Module.endDialog();
			}
		}.start();
	}


	//结束活动
	public void end(View view) {
		// Closes the screen. Any result set by a successful avatar upload is delivered to the
		// caller.
		finish();
	}
}
