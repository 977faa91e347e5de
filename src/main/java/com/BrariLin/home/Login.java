/*
 * Hosts a login form and a registration form on one screen and switches between them with 300 ms
 * fades and a title change. Login, registration and verification-code requests each run on their
 * own thread. Each posts form fields and a key to a server script under My.url, then reads a JSON
 * reply that holds code and msg, and posts most of its UI changes back through runOnUiThread. A
 * login reply with code 1 stores My.token and My.user, writes the credentials to login.txt and
 * opens Home. A reply with code 2 goes through LoginVerification first, and onActivityResult opens
 * Home afterwards. The flags isLogin and isSend stop a second request from starting while one is
 * running, and registration is sent only after policyButton has set isCheckPolicy.
 */
package com.BrariLin.home;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class Login extends AppCompatActivity{
	/**
	 * Same object as this, set in onCreate so the anonymous threads and Runnables can use it as
	 * the Context for toasts and intents.
	 */
	private Activity instance;
	private CardView cardView,registerCard;
	private EditText loginUser,loginPassword,registerUser,registerPassword,registerPassword2,registerCode;
	/**
	 * Top margin in pixels for the icon area. onCreate adds half the status bar height and the
	 * compound assignment truncates, so a status bar of 75 gives 345 + 37.5, which becomes 382.
	 */
	private int spaceTop=345;
	private boolean isCheckPolicy,isLogin;
	/**
	 * Starts true so the first code request is allowed. sendMail clears it, and it is set back
	 * when the request or its countdown ends.
	 */
	private boolean isSend=true;
	/**
	 * Kept as a field, not a local, because onActivityResult needs the password from the last
	 * loginButton call to pass on to Home after verification.
	 */
	private String password ="";
	private LinearLayout login;
	private RelativeLayout mailLayout;
	/**
	 * Request code passed to startActivityForResult and checked in onActivityResult to find the
	 * LoginVerification result.
	 */
	private final int LOGIN_VERIFICATION_CODE = 1;
	
	public Login(){}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		instance = this;
			
		//按状态栏高度下移顶部图标区域
		int statusHeight = Module.getStatusBarHeight(this);
		// When the reported height is 0, the layout's own margin is left unchanged.
		if(statusHeight != 0){
			LinearLayout iconSpace = findViewById(R.id.iconSpace);
			spaceTop += statusHeight * 0.5;
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) iconSpace.getLayoutParams();
			layoutParams.topMargin = spaceTop;
			iconSpace.setLayoutParams(layoutParams);
		}
		
		// Each ball card is animated once it has been laid out and its width is known.
		card((CardView)findViewById(R.id.ball_1));
		card((CardView)findViewById(R.id.ball_2));
		cardView = findViewById(R.id.loginSpace);
		loginUser = findViewById(R.id.loginUser);
		loginPassword = findViewById(R.id.loginPassword);
		// Both login fields share the same rule, so editing either one updates the login card
		// color.
		updateText(loginUser);
		updateText(loginPassword);
		
		EditText setUser = findViewById(R.id.registerUser),
		setPassword = findViewById(R.id.registerPassword),
		setPassword2 = findViewById(R.id.registerPassword2),
		setCode = findViewById(R.id.code);
		
		TextView userText = findViewById(R.id.userText),
		passwordText = findViewById(R.id.passwordText),
		passwordText2 = findViewById(R.id.passwordText2),
		codeText = findViewById(R.id.codeText);
		
		// Each register field is paired with its own error label, which the watcher hides as soon
		// as that field changes.
		updateRegister(setUser,userText);
		updateRegister(setPassword,passwordText);
		updateRegister(setPassword2,passwordText2);
		updateRegister(setCode,codeText);
		
		// The watchers above read these four fields. The fields are set here, before onCreate
		// returns and before the user can type.
		registerCard = findViewById(R.id.registerSpace);
		registerUser = setUser;
		registerPassword = setPassword;
		registerPassword2 = setPassword2;
		registerCode = setCode;
	}
	
	/**
	 * Grows the card from 0 to height pixels over one second. Width and height get the same value
	 * on every frame, so the card stays square.
	 */
	private void animation(final CardView card, final int height){
		final ValueAnimator anim=ValueAnimator.ofInt(0,height);
		anim.setDuration(1000);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
				@Override
				public void onAnimationUpdate(ValueAnimator animator){
					int curValue=(Integer)animator.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams=card.getLayoutParams();
					layoutParams.height=curValue;
					layoutParams.width=curValue;
					card.setLayoutParams(layoutParams);
				}
			});
        anim.start();
	}
	
	private void card(CardView card){
		card.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout(){
					int width = card.getWidth();
					// The listener is removed before the animation starts, so later layout passes,
					// including those the size changes cause, cannot start the animation a second
					// time.
					card.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					animation(card,width);
				}
			});
	}
	
	private void updateText(EditText edittext){
		edittext.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s,int start,int before,int count){
					// Checks both login fields, not only the one edited, and uses the first color
					// only when neither field is empty.
					if(!TextUtils.isEmpty(loginUser.getText().toString()) && !TextUtils.isEmpty(loginPassword.getText().toString())){
						cardView.setCardBackgroundColor(Color.parseColor("#4680FE"));
					}else{
						cardView.setCardBackgroundColor(Color.parseColor("#B3E5FC"));
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s,int start,int count,int after){}
				@Override
				public void afterTextChanged(Editable s){}
			});
	}
	
	private void updateRegister(EditText edittext, TextView textView){
		edittext.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s,int start,int before,int count){
					// Hides the label for the field being edited, so a message shown by
					// registerButton goes away as soon as the user changes that field.
					textView.setVisibility(View.INVISIBLE);
					String user = registerUser.getText().toString(),
					pass = registerPassword.getText().toString(),
					pass2 = registerPassword2.getText().toString(),
					code = registerCode.getText().toString();
					
					// The register card takes the first color only when all four register fields
					// are non-empty. Length rules are checked later, in registerButton.
					if(!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass) && !TextUtils.isEmpty(pass2) && !TextUtils.isEmpty(code)){
						registerCard.setCardBackgroundColor(Color.parseColor("#4680FE"));
					}else{
						registerCard.setCardBackgroundColor(Color.parseColor("#B3E5FC"));
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s,int start,int count,int after){}
				@Override
				public void afterTextChanged(Editable s){}
			});
	}
	
	public void loginButton(View view){
		EditText setUser = findViewById(R.id.loginUser),
		setPassword = findViewById(R.id.loginPassword);
		
		final String user = setUser.getText().toString();
		password = setPassword.getText().toString();
		// Does nothing when either field is empty, or while isLogin shows that an earlier login
		// thread is still running.
		if(!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)){
			if(!isLogin){
				isLogin = true;  //为false才允许进行登录操作
				final GifImageView loading = findViewById(R.id.loading);
				final TextView text = findViewById(R.id.loginText);
				Module.loadingStart(loading,text,1);
				
				// Model, brand and SDK level are joined with no separator and passed to
				// Module.http as the third argument.
				final String agent = Build.MODEL + Build.BRAND + Build.VERSION.SDK_INT;
				Thread login = new Thread(){
					@Override
					public void run(){
						try{
							String urlPath = My.url + "main/user/Login.php";
							
							// The key is the Module.md5 value of user, password and My.key joined
							// in that order. A NoSuchAlgorithmException from it is reported by the
							// last catch below.
							String key = Module.md5(user + password + My.key);
							HttpBody httpBody = new HttpBody().add("user",user)
							.add("password",password)
							.add("key",key);
							RequestBody body = httpBody.build();
							String http = Module.http(urlPath,body,agent);
							
							// A reply that is not JSON, or that lacks code or msg, throws
							// JSONException and ends at the matching catch with a load-failure
							// toast.
							final JSONObject o = new JSONObject(http);
							final int code = o.getInt("code");
							final String msg = o.getString("msg");
							
							runOnUiThread(new Runnable(){
									@Override
									public void run(){
										// Code 1 means success. If the reply has no token, the
										// catch shows a toast and the user stays on this screen.
										if(code == 1){
											Module.ta(instance, msg);
											try{
												String token = o.getString("token");
												My.token = token;
												My.user = user;
												File file = new File(getFilesDir(),"login.txt");
												
												// The user name and password are joined with | and
												// passed through Module.bytes before fileOperate
												// overwrites login.txt in the app's files directory.
												String text = user + "|" + password;
												text = Module.bytes(text);
												fileOperate(file,text);
												
												Intent intent = new Intent(instance, Home.class);
												intent.putExtra("password", password);
												startActivity(intent);
												overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
												// Finishing removes this screen, so pressing back in
												// Home does not return to it.
												finish();
											}catch(JSONException exc){
												Toast.makeText(instance,"Token截取失败",Toast.LENGTH_SHORT).show();
											}
										}else if(code == 2){
											// Code 2 means verification is needed. My.user is set
											// now, and Home opens only after LoginVerification
											// returns RESULT_OK.
											My.user = user;
											Intent intent = new Intent(instance,LoginVerification.class);
											intent.putExtra("password", password);
											startActivityForResult(intent,LOGIN_VERIFICATION_CODE);
										}else{
											runOnUiThread(new Runnable(){
													@Override
													public void run(){
														Module.ta(instance,msg);
													}
												});
										}
									}
								});
						}catch(JSONException exc){
							runOnUiThread(new Runnable(){
									@Override
									public void run(){
										Module.ta(instance, "请求数据加载失败");
									}
								});
						}catch(IOException execp){
							runOnUiThread(new Runnable(){
									@Override
									public void run(){
										Module.ta(instance, "登录失败，请检查网络连接");
									}
								});
						}catch(NoSuchAlgorithmException abort){
							runOnUiThread(new Runnable(){
									@Override
									public void run(){
										Toast.makeText(instance,"数据加密失败",Toast.LENGTH_SHORT).show();
									}
								});
						}
						
						// Runs after the try and whichever catch ran, so the loading animation
						// ends and isLogin is cleared whether the request succeeded or failed.
						runOnUiThread(new Runnable(){
								@Override
								public void run(){//还原控件
									Module.loadingEnd(loading,text);
								}
							});
						isLogin = false; //登录操作结束
					}
				};
				login.start();
			}
		}
	}
	
	/**
	 * Checks every rule before deciding, so all failing fields show their labels at once: user at
	 * least 5 characters, password at least 6, both passwords equal, code non-empty.
	 */
	public void registerButton(View view){
		int reg = 0; //判断注册按钮是否进行
		int valid; //输入检查是否全部通过
		String user = registerUser.getText().toString();
		if(user.length() < 5){
			TextView userText = findViewById(R.id.userText);
			userText.setVisibility(View.VISIBLE);
			// valid comes from the user check, and each later failing check can only set it to 0.
			// So it stays 1 only if all four checks pass.
			valid = 0;
		}else{
			valid = 1;
		}
		
		final String password = registerPassword.getText().toString();
		if(password.length() < 6){
			TextView passwordText = findViewById(R.id.passwordText);
			passwordText.setVisibility(View.VISIBLE);
			valid = 0;
		}
		
		String password2 = registerPassword2.getText().toString();
		if(!password.equals(password2)){
			TextView passwordText2 = findViewById(R.id.passwordText2);
			passwordText2.setVisibility(View.VISIBLE);
			valid = 0;
		}
		
		final String code = registerCode.getText().toString();
		if(TextUtils.isEmpty(code)){
			TextView codeText = findViewById(R.id.codeText);
			codeText.setVisibility(View.VISIBLE);
			valid = 0;
		}
		
		// Without the policy tick, reg stays 0 and only a toast appears, though the field labels
		// above are still shown.
		if(!isCheckPolicy){
			Module.ta(instance,"请认真阅读并勾选《用户使用协议与隐私政策》");
		}else{
			reg = valid;
		}
		
		// Inside the thread a local named user holds the login EditText, so the entered name is
		// reached through this copy.
		final String User = user; //给内部类使用的user
		
		if(reg != 0){
			final GifImageView loading = findViewById(R.id.loadingRegister);
			final TextView text = findViewById(R.id.registerText);
			Module.loadingStart(loading,text,1);
			
			Thread webRegister = new Thread(){
				@Override
				public void run(){
					try{
						String agent = Build.MODEL + Build.BRAND + Build.VERSION.SDK_INT;
						String key = Module.md5(User + password + My.key);
						
						String urlPath = My.url + "main/user/Register.php";
						RequestBody body = new HttpBody().add("user",User)
						.add("password",password)
						.add("code",code)
						.add("key",key)
						.build();
						
						String http = Module.http(urlPath,body,agent);
						JSONObject o = new JSONObject(http);
						// This code is read as a string and parsed. It shadows the verification
						// code from the form, which is used only when building the body above.
						final int code = Integer.parseInt(o.getString("code"));
						final String msg = o.getString("msg");
						
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Module.ta(instance, msg);
							}
						});
						
						// After a successful register, the new credentials are copied into the
						// login fields, the register form and policy tick are cleared, and the
						// view switches back to login.
						if(code == 1){
							final EditText user = findViewById(R.id.loginUser);
							final EditText loginPasswordEdit = findViewById(R.id.loginPassword);
							runOnUiThread(new Runnable(){
									@Override
									public void run(){
										user.setText(User);
										loginPasswordEdit.setText(password);
										registerUser.setText("");
										registerPassword.setText("");
										registerPassword2.setText("");
										registerCode.setText("");
										CardView policyCard = findViewById(R.id.policySpace);
										TextView policyText = findViewById(R.id.policyText);
										
										policyCard.setCardBackgroundColor(Color.parseColor("#ffdcdcdc"));
										policyText.setVisibility(View.GONE);
										// With this cleared, the next registration needs
										// policyButton to be pressed again.
										isCheckPolicy = false;		
										exitLogin(null);
									}
								});
						}
					}catch(NoSuchAlgorithmException equil){
						runOnUiThread(new Runnable(){
								@Override
								public void run(){
									Toast.makeText(instance,"数据加密失败",Toast.LENGTH_SHORT).show();
								}
							});
					}catch(IOException abord){
						runOnUiThread(new Runnable(){
								@Override
								public void run(){
									Module.ta(instance,"请检查网络连接");
								}
							});
					}catch(JSONException exp){
						runOnUiThread(new Runnable(){
								@Override
								public void run(){
									Module.ta(instance, "请求数据加载失败");
								}
							});
					}
					
					runOnUiThread(new Runnable(){
							@Override
							public void run(){
								Module.loadingEnd(loading,text);
							}
						});
				}
			};
			webRegister.start();
		}
	}
	
	/**
	 * Each call overwrites the file, because FileWriter is opened without append.
	 * try-with-resources closes it even when write throws.
	 */
	private void fileOperate(File file,String text){ //记录用户数据为文件
		try(FileWriter writer = new FileWriter(file)){
			writer.write(text);
		}catch(IOException e){ //IO流写入异常
			Toast.makeText(this,"登录信息写入失败，请检查存储权限是否开启",Toast.LENGTH_SHORT).show();
		}
	}
	
	public void findPassword(View view){
		startActivity(new Intent(instance,FindPassword.class));
	}
	
	public void sendMail(View view){
		// isSend is false while a request is running or while its 60-second countdown runs, so
		// taps in that time are ignored.
		if(isSend){
			final String user = registerUser.getText().toString();
			if(!TextUtils.isEmpty(user)){
				isSend = false;
				final GifImageView loading = findViewById(R.id.loadingMail);
				final TextView mailText = findViewById(R.id.mailText);
				Module.loadingStart(loading,mailText,1);
				
				Thread mailThread = new Thread(){
					@Override
					public void run(){
						// Set only when a countdown thread starts. That thread then resets isSend
						// itself, and otherwise the end of this thread does.
						boolean timing = false;
						try{
							// The key here covers only the user name and My.key. No agent is sent
							// with this request.
							String key = Module.md5(user + My.key);
							String urlPath = My.url + "main/user/Code.php";
							
							HttpBody httpBody = new HttpBody().add("user",user).add("key",key);
							RequestBody body = httpBody.build();
							
							String http = Module.http(urlPath,body,null);
							JSONObject json = new JSONObject(http);
							final int code = Integer.parseInt(json.getString("code"));
							final String msg = json.getString("msg");
							
							//主线程提示消息
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									Module.ta(instance, msg);
								}
							});
							
							if(code == 1){ //发送验证码成功
								timing = true;
								final CardView mailCard = findViewById(R.id.mailSpace);
								final TextView mailText = findViewById(R.id.mailText);
								
								runOnUiThread(new Runnable(){
									@Override
									public void run(){
										mailCard.setCardBackgroundColor(Color.parseColor("#ffcbcbcb"));
										mailText.setText("60");
									}
								});
								
								Thread countDown = new Thread(){
									@Override
									public void run(){
										// Counts 60 down to 0 inclusive: 61 updates one second
										// apart, the last showing 0, before the button is
										// restored.
										for(int i=60;i >= 0;i--){
											try{
												final String str = Integer.toString(i);
												runOnUiThread(new Runnable(){
													@Override
													public void run(){
														mailText.setText(str);
													}
												});
												
												Thread.sleep(1000);
											}catch(InterruptedException ie){
												runOnUiThread(new Runnable(){
													@Override
													public void run(){
														Toast.makeText(instance,ie.getMessage(),Toast.LENGTH_SHORT).show();
													}
												});
												break;
											}
										}
										isSend = true; //倒计时结束发送状态为真
										//主线程更新UI
										runOnUiThread(new Runnable(){
												@Override
												public void run(){
													mailCard.setCardBackgroundColor(ContextCompat.getColor(instance,R.color.light_blue));
													mailText.setText("发送");
												}
											});
									}
								};
								countDown.start(); //线程开始
							}
						}catch(NoSuchAlgorithmException e){
							Toast.makeText(instance,"数据加密失败",Toast.LENGTH_SHORT).show();
						}catch(IOException e2){
							runOnUiThread(new Runnable(){
									@Override
									public void run(){
										Module.ta(instance,"请检查网络连接");
									}
								});
						}catch(JSONException e3){
							runOnUiThread(new Runnable(){
									@Override
									public void run(){
										Module.ta(instance, "请求数据加载失败");
									}
								});
						}
						
						// Reached after success, failure or a caught exception. Without this, any
						// failure before the countdown would block every later request.
						if(!timing) isSend = true;
						//主线程终止加载动画
						runOnUiThread(new Runnable(){
								@Override
								public void run(){
									Module.loadingEnd(loading,mailText);
								}
							});
					}
				};
				mailThread.start();
			}else{
				// sendMail runs on the UI thread, so this Runnable runs at once and shows the
				// empty-account toast.
				runOnUiThread(new Runnable(){
						@Override
						public void run(){
							Module.ta(instance,"账号不能为空");
						}
					});
			}
		}
	}
	
	public void register(View view){
		TextView title = findViewById(R.id.title);
		title.setText("注册趣畅云");
		// The lookups are cached on first use. onBackPressed treats a null login as the login view
		// being visible.
		if(login == null){
			login = findViewById(R.id.loginLayout);
		}
		if(mailLayout == null){
			mailLayout = findViewById(R.id.mailDialogLayout);
		}
		
		login.setVisibility(View.GONE);
		LinearLayout registerSpace = findViewById(R.id.registerLayout);
		registerSpace.setVisibility(View.VISIBLE);
		
		AlphaAnimation jumpAnimation = new AlphaAnimation(0.00f,1.00f);
		jumpAnimation.setDuration(300);
		registerSpace.setAnimation(jumpAnimation);
	}
	
	public void exitLogin(View view){
		TextView title = findViewById(R.id.title);
		title.setText("登录趣畅云");
		
		LinearLayout register = findViewById(R.id.registerLayout);
		register.setVisibility(View.GONE);
		LinearLayout loginSpace = findViewById(R.id.loginLayout);
		loginSpace.setVisibility(View.VISIBLE);
		
		AlphaAnimation jumpAnimation = new AlphaAnimation(0.00f,1.00f);
		jumpAnimation.setDuration(300);
		loginSpace.setAnimation(jumpAnimation);
	}
	
	public void policyButton(View view){
		// A one-way switch: pressing again changes nothing. Only a successful registration clears
		// isCheckPolicy and restores the card.
		if(!isCheckPolicy){
			isCheckPolicy = true;
			CardView card = findViewById(R.id.policySpace);
			card.setCardBackgroundColor(Color.parseColor("#ff30aee8"));
			TextView text = findViewById(R.id.policyText);
			text.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the mail dialog if it is showing, then goes from register back to
		// login, and only then finishes the activity.
		int loginViewVisibility,mailVisibility;
		if(login == null){
			loginViewVisibility = View.VISIBLE;
		}else{
			loginViewVisibility = login.getVisibility();
		}
		
		// The dialog is seen only through the cached field, which register and mailDialogSet fill.
		// If neither has run, the dialog counts as hidden.
		if(mailLayout == null){
			mailVisibility = View.GONE;
		}else{
			mailVisibility = mailLayout.getVisibility();
		}
		
		if(mailVisibility == View.VISIBLE){
			AlphaAnimation jumpAnimation = new AlphaAnimation(1f,0f);
			jumpAnimation.setDuration(300);
			mailLayout.setAnimation(jumpAnimation);
			mailLayout.setVisibility(View.GONE);
		}else if(loginViewVisibility == View.GONE){
			exitLogin(null);
		}else{
			instance.finish();
		}
	}
	
	//显示邮件弹框
	public void mailDialog(View v){
		// Fades the dialog in over 300 ms, looking up the layout directly rather than through the
		// mailLayout cache.
		AlphaAnimation jumpAnimation = new AlphaAnimation(0f,1f);
		jumpAnimation.setDuration(300);
		RelativeLayout layout = findViewById(R.id.mailDialogLayout);
		layout.setAnimation(jumpAnimation);
		layout.setVisibility(View.VISIBLE);
	}
	
	//关闭邮件弹窗
	public void mailDialogSet(View view){
		// Looked up on first use so the dialog can be closed even before register has cached it.
		if(mailLayout == null){
			mailLayout = findViewById(R.id.mailDialogLayout);
		}

		AlphaAnimation jumpAnimation = new AlphaAnimation(1f,0f);
		jumpAnimation.setDuration(300);
		mailLayout.setAnimation(jumpAnimation);
		mailLayout.setVisibility(View.GONE);
	}
	
	//阅读协议隐私政策
	public void protocol(View view){
		Intent intent = new Intent(instance,Protocol.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, for example the verification screen closed with RESULT_CANCELED,
		// leaves the user on this screen with the form unchanged.
		if(resultCode == RESULT_OK && requestCode == LOGIN_VERIFICATION_CODE){
			Intent intent = new Intent(instance, Home.class);
			intent.putExtra("password", password);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			finish();
		}
	}
	
}
