/*
 * Shows the account named by the "user" extra and lets each of its fields be changed through one
 * backend endpoint, sending the signed-in My.user with every request. onCreate reads the target
 * account, then loadData fetches it on a worker thread and fills the form on the UI thread,
 * keeping the loaded values in fields. Each save handler compares its edit text with the stored
 * value and, when it differs, calls saveData. saveData posts a user_set command and replaces the
 * stored value after a code 1 reply. Changes the caller must learn about collect as extras on one
 * shared result Intent.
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiUserQuery extends AppCompatActivity {
	// 参数
	private Activity instance;
	private Context context;
	/**
	 * True while the ban or VIP day card is open; onBackPressed checks them so Back closes the
	 * card instead of leaving the screen.
	 */
	private boolean isVip,isBan;
	/**
	 * One result Intent is shared by every path that reports back, so extras pile up and each
	 * setResult resends all of them; a rename followed by a ban returns both the name and ban
	 * extras.
	 */
	private Intent intent;
	
	private boolean isSetPasswordOpen;
	/**
	 * Last values confirmed by the server, set in loadData and replaced in saveData after a code 1
	 * reply; the save handlers skip a request when the edit text still equals them.
	 */
	private String name,password,wallet,title,mail,experience,signature,banContent,mark;
	private String head;
	private String user;
	/**
	 * GIRL_NUM (1) checks the girl button; any other value checks boy.
	 */
	private int gender;
	/**
	 * Remaining VIP days; a value above 0 is shown in red as a day count.
	 */
	private int vip;
	private int ban;
	
	private final int GIRL_NUM=1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult, so they must stay
	 * distinct.
	 */
	private final int UPDATE_FOLLOW_CODE=1,UPDATE_FANS_CODE=2,FILE_CHOOSER_RESULT_CODE=3,USE_TITLE_CODE=4;
	
	// 接口
	private final String URL=My.url+"main/backend/user/AdminUser.php";
	
	/**
	 * user must be read before loadData runs, because the query sends it as api_user.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api_user_query);
		
		// 初始化数据
		instance=this;
		context=getApplicationContext();
		intent=new Intent();
		
		// 接收Intent数据
		user=getIntent().getStringExtra("user");
		
		// 组件
		TextView userText=findViewById(R.id.user);
		GifImageView load=findViewById(R.id.load);
		
		// 组件参数
		userText.setText(user);
		load.setImageResource(R.drawable.load);
		
		// 请求数据
		loadData();
	}
	
	/**
	 * Network work runs on a new Thread because Android forbids it on the main thread; the parsed
	 * fields are written there and read back inside runOnUiThread. After the try, whichever branch
	 * ran, loadSpace is closed through Module.cardEnd.
	 */
	private void loadData() {
		// 组件
		RelativeLayout loadSpace=findViewById(R.id.loadSpace);
		
		// 小组件参数
		loadSpace.setVisibility(View.VISIBLE);
		
		new Thread(){
			@Override
			public void run() {
				try {
					RequestBody body=new HttpBody()
						.add("user",My.user)
						.add("api_user",user)
						.add("command","user_query")
						.build();
					String data=Module.http(URL,body);
					JSONObject j=new JSONObject(data);
					// Code 1 means success; "data" holds a JSON string that is parsed a second
					// time.
					if(j.getInt("code")==1) {
						JSONObject jData=new JSONObject(j.getString("data"));
						
						// 获取数据
						name=jData.getString("name");
						wallet=jData.getString("wallet");
						signature=jData.getString("signature");
						ban=jData.getInt("ban");
						vip=jData.getInt("vip");
						int sigState=jData.getInt("sig_state");
						String registerTime=jData.getString("register_time");
						String loginTime=jData.getString("login_time");
						// head keeps the Module.filter result, which updateHead later hands to
						// ApiHeadSet.
						head=Module.filter(jData.getString("head"));
						title=jData.getString("title");
						mark=jData.getString("mark");
						mail=jData.getString("mail");
						experience=jData.getString("experience");
						banContent=jData.getString("ban_content");
						gender=jData.getInt("gender");
						String follow=jData.getString("follow");
						String fans=jData.getString("fans");
						isSetPasswordOpen=jData.getInt("set_password")==1;
						String level=jData.getString("level");
						String levelTitle=jData.getString("level_title");
						
						// Views may only be touched on the main thread. The level label appends
						// the title in brackets only when it is non-empty: level "5" with title
						// "A" shows "5(A)", with "" shows "5".
						runOnUiThread(()->{
							((EditText)findViewById(R.id.nameEdit)).setText(name);
							((EditText)findViewById(R.id.signatureEdit)).setText(signature);
							((EditText)findViewById(R.id.walletEdit)).setText(wallet);
							((EditText)findViewById(R.id.titleEdit)).setText(title);
							((EditText)findViewById(R.id.markEdit)).setText(mark);
							((EditText)findViewById(R.id.mailEdit)).setText(mail);
							((EditText)findViewById(R.id.experienceEdit)).setText(experience);
							((EditText)findViewById(R.id.banContentEdit)).setText(banContent);
							((TextView)findViewById(R.id.registerTime)).setText(registerTime);
							((TextView)findViewById(R.id.loginTime)).setText(loginTime);
							((TextView)findViewById(R.id.follow)).setText(follow);
							((TextView)findViewById(R.id.fans)).setText(fans);
							((TextView)findViewById(R.id.level)).setText(levelTitle.equals("") ? level : level+"("+levelTitle+")");
							
							// Only 1 changes the text; any other value leaves the layout's
							// default.
							if(sigState==1) {
								((TextView)findViewById(R.id.sigState)).setText("已签到");
							}
							
							// A ban of 1 turns the label red and reveals the ban reason editor,
							// matching what saveData does when a ban is applied.
							if(ban==1) {
								TextView banText=findViewById(R.id.ban);
								banText.setText("封禁中");
								banText.setTextColor(ContextCompat.getColor(context,R.color.red));
								findViewById(R.id.banContentSpace).setVisibility(View.VISIBLE);
							}
							
							if(gender==GIRL_NUM) {
								((RadioButton)findViewById(R.id.girl)).setChecked(true);
							} else {
								((RadioButton)findViewById(R.id.boy)).setChecked(true);
							}
							
							// VIP
							if(vip>0) {
								TextView vipText=findViewById(R.id.vip);
								vipText.setText("剩余"+vip+"天");
								vipText.setTextColor(ContextCompat.getColor(context,R.color.red));
							}
							
							// 头像
							ImageView headImage=findViewById(R.id.head);
							Glide.with(context)
								.load(head)
								.apply(My.requestOptions)
								.transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
								.into(headImage);
							
							((Switch)findViewById(R.id.setPasswordOpen)).setChecked(isSetPasswordOpen);
						});
					} else {
						String msg=j.getString("msg");
						// On a refused query the server message is toasted and the form keeps its
						// layout defaults.
						runOnUiThread(()->Module.ta(instance,msg));
					}
				} catch(IOException e) {
					// On a network failure the content is replaced by an error view whose retry
					// calls loadData again.
					runOnUiThread(()->Module.requestErrorView((RelativeLayout)findViewById(R.id.contentSpace),
						()->loadData()));
				} catch(JSONException e) {
					// On a parse failure the retry does nothing, so the screen must be reopened.
					runOnUiThread(()->Module.requestErrorView((RelativeLayout)findViewById(R.id.contentSpace),
						()->{},false,getResources().getString(R.string.json_error)));
				}
				
				// 小组件参数
				runOnUiThread(()->Module.cardEnd(loadSpace));
			}
		}.start();
	}
	
	// 保存数据
	public void saveName(View view) {
		EditText nameText=findViewById(R.id.nameEdit);
		String newName=nameText.getText().toString();
		
		// Empty or unchanged names are not sent; editing "Tom" to "Tom" makes no request.
		if(newName.equals("") || newName.equals(name)) return;
		
		saveData(newName,"name");
	}
	
	public void savePassword(View view) {
		EditText passwordText=findViewById(R.id.passwordEdit);
		String newPassword=passwordText.getText().toString();
		
		if(newPassword.equals("") || newPassword.equals(password)) return;
		
		saveData(newPassword,"password");
	}
	
	public void saveSignature(View view) {
		EditText signatureText=findViewById(R.id.signatureEdit);
		String newSignature=signatureText.getText().toString();
		
		// Unlike name, an empty signature is allowed, so a signature can be cleared.
		if(newSignature.equals(signature)) return;
		
		saveData(newSignature,"signature");
	}
	
	public void saveWallet(View view) {
		EditText walletText=findViewById(R.id.walletEdit);
		String newWallet=walletText.getText().toString();
		
		// An empty wallet is refused; the text is sent as typed with no numeric check here.
		if(newWallet.equals("") || newWallet.equals(wallet)) return;
		
		saveData(newWallet,"wallet");
	}
	
	public void saveTitle(View view) {
		EditText titleText=findViewById(R.id.titleEdit);
		String newTitle=titleText.getText().toString();
		
		// Title, mark, mail and experience may be cleared, so only the unchanged case is skipped.
		if(newTitle.equals(title)) return;
		
		saveData(newTitle,"title");
	}
	
	public void saveMark(View view) {
		EditText markText=findViewById(R.id.markEdit);
		String newMark=markText.getText().toString();
		
		if(newMark.equals(mark)) return;
		
		saveData(newMark,"mark");
	}
	
	public void saveMail(View view) {
		EditText mailText=findViewById(R.id.mailEdit);
		String newMail=mailText.getText().toString();
		
		if(newMail.equals(mail)) return;
		
		saveData(newMail,"mail");
	}
	
	public void saveExperience(View view) {
		EditText experienceText=findViewById(R.id.experienceEdit);
		String newExperience=experienceText.getText().toString();
		
		if(newExperience.equals(experience)) return;
		
		saveData(newExperience,"experience");
	}
	
	public void setPasswordOpen(View view) {
		// Sends the opposite of the confirmed state, not the switch's checked state, with no toast
		// on success; saveData then sets the switch from isSetPasswordOpen.
		saveData(isSetPasswordOpen ? "0" : "1","set_password",false);
	}
	
	public void boy(View view) {
		// Gender is sent only when it would change, and silently on success.
		if(gender!=0) {
			saveData(String.valueOf(0),"gender",false);
		}
	}
	
	public void girl(View view) {
		if(gender!=GIRL_NUM) {
			saveData(String.valueOf(GIRL_NUM),"gender",false);
		}
	}
	
	/**
	 * key names the server field; value is sent as text. A toast appears when isToast is set or
	 * the reply code is not 1.
	 */
	private void saveData(String value,String key,final boolean isToast) {
		new Thread(){
			@Override
			public void run() {
				try {
					RequestBody body=new HttpBody()
						.add("user",My.user)
						.add("command","user_set")
						.add("key",key)
						.add("value",value)
						.add("api_user",user)
						.build();
					String data=Module.http(URL,body);
					JSONObject j=new JSONObject(data);
					String msg=j.getString("msg");
					int status=j.getInt("code");
					
					runOnUiThread(()->{
						// 显示Toast信息
						if(isToast || status!=1) {
							Module.ta(instance,msg);
						}
						
						// 请求成功
						if(status==1) {
							// Local state changes only on code 1, so a refused change keeps the
							// old stored value and the next save compares against it.
							switch(key) {
								case "name":
									name=value;
									
									// 设置Intent
									intent.putExtra("name",true);
									// Tells the caller the new name so it can refresh without
									// reloading.
									intent.putExtra("nameNew",name);
									setResult(RESULT_OK,intent);
									break;
								case "password":
									password=value;
									break;
								case "wallet":
									wallet=value;
									break;
								case "title":
									title=value;
									break;
								case "mail":
									mail=value;
									break;
								case "mark":
									mark=value;
									break;
								case "experience":
									experience=value;
									break;
								case "ban_content":
									banContent=value;
									break;
								case "signature":
									signature=value;
									break;
								case "set_password":
									isSetPasswordOpen=value.equals("1");
									break;
								case "ban":
									TextView banText=findViewById(R.id.ban);
									LinearLayout banContentLayout=findViewById(R.id.banContentSpace);
									// "-1" lifts the ban; any other value is the day count typed
									// into ban(). Applying a ban closes the day card through
									// banEnd(null), which also clears its input.
									if(value.equals("-1")) {
										ban=0;
										banText.setText("未封禁");
										banText.setTextColor(ContextCompat.getColor(context,R.color.black));
										banContentLayout.setVisibility(View.GONE);
									} else {
										ban=1;
										banText.setText("封禁中");
										banText.setTextColor(ContextCompat.getColor(context,R.color.red));
										banContentLayout.setVisibility(View.VISIBLE);
										banEnd(null);
									}
									
									// 设置Intent
									intent.putExtra("ban",true);
									// banNew is 0 or 1, matching the ban field.
									intent.putExtra("banNew",ban);
									setResult(RESULT_OK,intent);
									break;
								case "vip":
									TextView vipText=findViewById(R.id.vip);
									// "-1" removes VIP; otherwise the reply's "data" integer
									// becomes vip. If that read fails, vip keeps its old value and
									// the card still closes.
									if(value.equals("-1")) {
										vip=0;
										vipText.setText("未开通");
										vipText.setTextColor(ContextCompat.getColor(context,R.color.black));
									} else {
										try {
											vip=j.getInt("data");
										} catch(JSONException e) {
											Module.ta(instance,"请求数据加载失败");
										}
										
										// A count of 0 or less leaves the label as it was.
										if(vip>0) {
											vipText.setText("剩余"+vip+"天");
											vipText.setTextColor(ContextCompat.getColor(context,R.color.red));
										}
										vipEnd(null);
									}
									break;
								case "gender":
									// value is the "0" or "1" sent by boy or girl.
									gender=Integer.parseInt(value);
							}
						}
						// After every answer, accepted or refused, the switch and the gender
						// buttons show the confirmed state. A network or parse failure leaves them
						// as they are.
						if(key.equals("set_password")) {
							((Switch)findViewById(R.id.setPasswordOpen)).setChecked(isSetPasswordOpen);
						} else if(key.equals("gender")) {
							((RadioButton)findViewById(gender==GIRL_NUM ? R.id.girl : R.id.boy)).setChecked(true);
						}
					});
				} catch(IOException e) {
					// Network and parse failures only toast; stored values and views stay as they
					// were.
					runOnUiThread(()->Module.ta(instance,"请检查网络连接"));
				} catch(JSONException e) {
					runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
				}
			}
		}.start();
	}
	
	/**
	 * Text fields use this form, so success is toasted too.
	 */
	private void saveData(String value,String key) {
		saveData(value,key,true);
	}
	
	// 关注与粉丝
	public void follow(View view) {
		// The follow list returns a count in "num" that onActivityResult subtracts from the shown
		// total.
		Intent intent=new Intent(instance,ApiUserFollow.class);
		intent.putExtra("user",user);
		startActivityForResult(intent,UPDATE_FOLLOW_CODE);
	}
	
	public void fans(View view) {
		Intent intent=new Intent(instance,ApiUserFans.class);
		intent.putExtra("user",user);
		startActivityForResult(intent,UPDATE_FANS_CODE);
	}
	
	// 封禁用户
	public void banStart(View view) {
		isBan=true;
		// isBan must be set here so Back closes this card.
		Module.cardStart((RelativeLayout)findViewById(R.id.banSpace));
	}
	
	public void banEnd(View view) {
		isBan=false;
		Module.cardEnd((RelativeLayout)findViewById(R.id.banSpace));
		// The typed days are cleared so the card opens empty next time.
		EditText banDay=findViewById(R.id.banDay);
		banDay.setText("");
		Module.endInput(banDay);
	}
	
	public void ban(View view) {
		EditText banDay=findViewById(R.id.banDay);
		String value=banDay.getText().toString();
		
		// 判断
		if(value.equals("")) return;
		
		// Only the empty case is checked; the typed days go to the server as they are.
		saveData(value,"ban");
	}
	
	public void removeBan(View view) {
		// Lifting is sent only while the loaded or confirmed state is banned.
		if(ban==1) saveData("-1","ban");
	}
	
	public void saveBanContent(View view) {
		EditText banContentText=findViewById(R.id.banContentEdit);
		String newBanContent=banContentText.getText().toString();
		
		// An empty reason is allowed, so the reason can be cleared.
		if(newBanContent.equals(banContent)) return;
		
		saveData(newBanContent,"ban_content");
	}
	
	// VIP
	public void vipStart(View view) {
		isVip=true;
		// isVip must be set here so Back closes this card.
		Module.cardStart((RelativeLayout)findViewById(R.id.vipSpace));
	}
	
	public void vipEnd(View view) {
		isVip=false;
		Module.cardEnd((RelativeLayout)findViewById(R.id.vipSpace));
		EditText vipDay=findViewById(R.id.vipDay);
		vipDay.setText("");
		Module.endInput(vipDay);
	}
	
	public void vipAdd(View view) {
		EditText vipDay=findViewById(R.id.vipDay);
		String value=vipDay.getText().toString();
		
		// 判断
		if(value.equals("")) return;
		
		// Only the empty case is checked; the typed days go to the server as they are.
		saveData(value,"vip");
	}
	
	public void removeVip(View view) {
		// Removal is sent only while days remain.
		if(vip>0) {
			saveData("-1","vip");
		}
	}
	
	// 更新头像
	public void updateHead(View view) {
		Intent intent=new Intent(instance,ApiHeadSet.class);
		intent.putExtra("head",head);
		intent.putExtra("user",user);
		// The current head is passed so the picker can show it; the new one returns under "head".
		startActivityForResult(intent,FILE_CHOOSER_RESULT_CODE);
	}
	
	// 转账
	public void transfer(View view) {
		Intent intent=new Intent(instance,ApiUserTransfer.class);
		intent.putExtra("user",user);
		// No result is expected, so transfers do not refresh this screen.
		startActivity(intent);
	}
	
	// 称号
	public void title(View view) {
		Intent intent=new Intent(instance,ApiUserTitle.class);
		intent.putExtra("user",user);
		startActivityForResult(intent,USE_TITLE_CODE);
	}
	
	// 删除用户
	public void deleteUser(View view) {
		// The delete request runs only after the dialog is confirmed.
		Module.dialog(instance,"是否确定删除该用户？",()->{
			new Thread(){
				@Override
				public void run() {
					try {
						RequestBody body=new HttpBody()
							.add("user",My.user)
							.add("command","user_delete")
							.add("api_user",user)
							.build();
						String data=Module.http(URL,body);
						JSONObject j=new JSONObject(data);
						int status=j.getInt("code");
						String msg=j.getString("msg");
						
						runOnUiThread(()->{
							Module.ta(instance,msg);
							
							// 删除成功
							if(status==1) {
								// 数据传递
								intent.putExtra("delete",true);
								setResult(RESULT_OK,intent);
								
								// setResult comes before finish so the caller receives the delete
								// flag.
								finish();
							}
						});
					} catch(IOException e) {
						runOnUiThread(()->Module.ta(instance,"请检查网络连接"));
					} catch(JSONException e) {
						runOnUiThread(()->Module.ta(instance,"请求数据加载失败"));
					}
				}
			}.start();
		},"删除");
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent resultData) {
		super.onActivityResult(requestCode,resultCode,resultData);
		
		if(resultCode==RESULT_OK) {
			switch(requestCode) {
				case UPDATE_FOLLOW_CODE:
					// The shown total is parsed back and reduced by "num": text "12" with num 3
					// becomes "9".
					int num1=resultData.getIntExtra("num",0);
					TextView followText=findViewById(R.id.follow);
					String value1=followText.getText().toString();
					int follow=Integer.parseInt(value1);
					follow-=num1;
					followText.setText(String.valueOf(follow));
					break;
				case UPDATE_FANS_CODE:
					int num2=resultData.getIntExtra("num",0);
					TextView fansText=findViewById(R.id.fans);
					String value2=fansText.getText().toString();
					int fans=Integer.parseInt(value2);
					fans-=num2;
					fansText.setText(String.valueOf(fans));
					break;
				case FILE_CHOOSER_RESULT_CODE:
					// The new head is reported to the caller through the shared result Intent as
					// well as shown.
					head=resultData.getStringExtra("head");
					
					// 设置头像
					ImageView headImage=findViewById(R.id.head);
					Glide.with(context)
						.load(head)
						.into(headImage);
					
					// 设置intent
					intent.putExtra("head",true);
					intent.putExtra("headNew",head);
					setResult(RESULT_OK,intent);
					break;
				case USE_TITLE_CODE:
					// Updating both the field and the edit text keeps saveTitle from resending the
					// chosen title.
					title=resultData.getStringExtra("title");
					EditText titleText=findViewById(R.id.titleEdit);
					titleText.setText(title);
					break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// An open ban card closes first, then an open VIP card; only when neither is open does
		// Back finish.
		if(isBan) {
			banEnd(null);
		} else if(isVip) {
			vipEnd(null);
		} else {
			finish();
		}
	}
	
	public void end(View view) {
		finish();
	}
}
