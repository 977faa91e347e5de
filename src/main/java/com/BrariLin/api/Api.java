/*
 * Serves as a hub screen for a user's backend management. It loads its icons from the server, asks
 * the server on a worker thread whether the backend is activated, and offers activation or closes
 * the screen depending on the answer. Most public methods take a View and open one sub-screen
 * each. Two overlays, a bottom operate panel and a statement card, record whether they are open in
 * boolean fields, and onBackPressed reads those fields to close the topmost overlay before closing
 * the screen itself.
 */
package com.BrariLin.api;

import static com.BrariLin.assist.Module.bottomEnd;
import static com.BrariLin.assist.Module.bottomStart;
import static com.BrariLin.assist.Module.cardEnd;
import static com.BrariLin.assist.Module.cardStart;
import static com.BrariLin.assist.Module.endDialog;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.loadDialog;
import static com.BrariLin.assist.Module.ta;
import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.BrariLin.home.Protocol;
import com.BrariLin.home.Rule;
import com.BrariLin.home.Web;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Api extends AppCompatActivity {

	/**
	 * Holds the activity itself so that code inside the anonymous Thread subclasses and lambdas
	 * can use it as a Context, because `this` there refers to the Thread.
	 */
	private Activity instance;
	/**
	 * Endpoint shared by loadData and apiActivate; teach posts to a different script.
	 */
	private final String URL = My.url + "main/backend/Api.php";
	/**
	 * isOperate is true while the operate panel is shown and isStatement while the statement card
	 * is shown; isClick lets endStatement run its closing animation only once for each opening.
	 */
	private boolean isOperate,isStatement,isClick;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api);
		// Must be set before loadData starts, because the worker thread reads it to build dialogs
		// and messages.
		instance = this;
		// Glide requests made with the application context are not tied to this activity's
		// lifecycle.
		Context context = getApplicationContext();
		ImageView operate = findViewById(R.id.operate);
		// The operate icon is the only one loaded without the shared request options and the
		// cross-fade transition.
		Glide.with(context).load(My.url + "file/public/operate.png")
				.into(operate);
		ImageView apiUser = findViewById(R.id.apiUser);
		Glide.with(context).load(My.url + "file/public/api_user.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiUser);
		ImageView apiBulletin = findViewById(R.id.apiBulletin);
		Glide.with(context).load(My.url + "file/public/api_bulletin.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiBulletin);
		ImageView apiNew = findViewById(R.id.apiNew);
		Glide.with(context).load(My.url + "file/public/api_new.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiNew);
		ImageView apiForum = findViewById(R.id.apiForum);
		Glide.with(context).load(My.url + "file/public/api_forum.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiForum);
		ImageView apiChat = findViewById(R.id.apiChat);
		Glide.with(context).load(My.url + "file/public/api_chat.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiChat);
		ImageView apiDocument = findViewById(R.id.apiDocument);
		Glide.with(context).load(My.url + "file/public/api_document.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiDocument);
		ImageView apiFeedback = findViewById(R.id.apiFeedback);
		Glide.with(context).load(My.url + "file/public/api_feedback.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiFeedback);
		ImageView apiKami = findViewById(R.id.apiKami);
		Glide.with(context).load(My.url + "file/public/kami.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiKami);
		ImageView apiShop = findViewById(R.id.apiShop);
		Glide.with(context).load(My.url + "file/public/shop.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiShop);
		ImageView apiService = findViewById(R.id.apiService);
		Glide.with(context).load(My.url + "file/public/api_service.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiService);
		ImageView apiStatistic = findViewById(R.id.apiStatistic);
		Glide.with(context).load(My.url + "file/public/statistic.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiStatistic);
		ImageView apiRanking = findViewById(R.id.apiRanking);
		Glide.with(context).load(My.url + "file/public/ranking.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiRanking);
		ImageView apiFriends = findViewById(R.id.apiFriends);
		Glide.with(context).load(My.url + "file/public/friends.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiFriends);
		ImageView apiGroup = findViewById(R.id.apiGroup);
		Glide.with(context).load(My.url + "file/public/api_group.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiGroup);
		ImageView apiWeb = findViewById(R.id.apiWeb);
		Glide.with(context).load(My.url + "file/public/app_web.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiWeb);
		ImageView apiVote = findViewById(R.id.apiVote);
		Glide.with(context).load(My.url + "file/public/vote.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiVote);
		ImageView apiNotification = findViewById(R.id.apiNotification);
		Glide.with(context).load(My.url + "file/public/notification.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiNotification);
		ImageView more = findViewById(R.id.more);
		Glide.with(context).load(My.url + "file/public/wait.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(more);
		ImageView apiPrize = findViewById(R.id.apiPrize);
		Glide.with(context).load(My.url + "file/public/api_prize.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(apiPrize);
		ImageView sdk = findViewById(R.id.sdk);
		Glide.with(context).load(My.url + "file/public/SDK.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(sdk);
		ImageView teach = findViewById(R.id.teach);
		Glide.with(context).load(My.url + "file/public/api_teach.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(teach);
		ImageView ads = findViewById(R.id.ads);
		Glide.with(context).load(My.url + "file/public/ads.png")
				.apply(My.requestOptions)
				.transition(withCrossFade(My.drawableCrossFadeFactory))
				.into(ads);
		// Runs after all views are set up; its server reply can close the screen.
		loadData();
	}
	/**
	 * Posts the user and the command api_state. A code of 1 with msg "0" means the backend is not
	 * activated, and the user is asked to activate. A code of 1 with any other msg changes
	 * nothing, so the screen stays usable. A code of 2 shows a membership notice that closes the
	 * screen. Any other code shows msg. A network failure and a malformed reply each show their
	 * own message and leave the screen open.
	 */
	private void loadData() {
		new Thread() {
			@Override
			public void run() {
				try {
					RequestBody requestBody = new HttpBody()
							.add("user",My.user)
							.add("command","api_state")
							.build();
					String json = http(URL,requestBody);
					JSONObject jsonObject = new JSONObject(json);
					int code = jsonObject.getInt("code");
					String msg = jsonObject.getString("msg");
					if(code == 1) {
						if(msg.equals("0")) {
							// Dialogs must be created on the UI thread, so the result is posted
							// there from the worker.
							runOnUiThread(() -> {
								AlertDialog.Builder builder = new AlertDialog.Builder(instance);
								builder.setMessage("您的后台api未激活，是否激活？")
										.setPositiveButton("激活", (dialog, id) -> apiActivate())
										.setNegativeButton("取消", (dialog, id) ->  finish());
								AlertDialog alertDialog = builder.create();
								// Not cancelable, so the user has to choose: activate, or cancel,
								// which finishes the activity.
								alertDialog.setCancelable(false);
								alertDialog.show();
								alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
										.setTextColor(Color.parseColor("#ffff0000"));
								alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
										.setTextColor(Color.parseColor("#CCCCCC"));
							});
						}
					} else if(code == 2) {
						runOnUiThread(() -> {
							AlertDialog.Builder builder = new AlertDialog.Builder(instance);
							builder.setMessage("您未开通会员，无法使用后台")
									.setPositiveButton("确定", (dialog, id) ->  finish());
							AlertDialog alertDialog = builder.create();
							alertDialog.setCancelable(false);
							alertDialog.show();
							alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
									.setTextColor(Color.parseColor("#ffff0000"));
							alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
									.setTextColor(Color.parseColor("#CCCCCC"));
						});
					} else {
						runOnUiThread(() -> ta(instance,msg));
					}
				} catch (IOException e) {
					runOnUiThread(() -> ta(instance,"请检查网络连接"));
				} catch (JSONException e) {
					runOnUiThread(() -> ta(instance,"请求数据加载失败"));
				}
			}
		}.start();
	}
	/**
	 * Called only from the activation dialog's positive button. It posts api_activate to the same
	 * endpoint and shows the server's msg whatever the code is. Any code other than 1 then closes
	 * the screen, so a failed activation does not leave the hub open.
	 */
	private void apiActivate() {
		new Thread() {
			@Override
			public void run() {
				try {
					RequestBody requestBody = new HttpBody()
							.add("user",My.user)
							.add("command","api_activate")
							.build();
					String json = http(URL,requestBody);
					JSONObject jsonObject = new JSONObject(json);
					int code = jsonObject.getInt("code");
					String msg = jsonObject.getString("msg");
					runOnUiThread(() -> ta(instance,msg));
					if(code != 1) finish();
				} catch (IOException e) {
					runOnUiThread(() -> ta(instance,"请检查网络连接"));
				} catch (JSONException e) {
					runOnUiThread(() -> ta(instance,"请求数据加载失败"));
				}
			}
		}.start();
	}
	/**
	 * Each handler has the public void (View) form that Android's layout onClick attribute
	 * requires. The view argument is unused, and each handler just opens one screen.
	 */
	public void apiUser(View view) {
		Intent intent = new Intent(instance, ApiUser.class);
		startActivity(intent);
	}
	public void apiBulletin(View view) {
		Intent intent = new Intent(instance, ApiBulletin.class);
		startActivity(intent);
	}
	public void apiNew(View view) {
		Intent intent = new Intent(instance, ApiNew.class);
		startActivity(intent);
	}
	public void apiForum(View view) {
		// The forum entry opens ApiPlate.
		Intent intent = new Intent(instance, ApiPlate.class);
		startActivity(intent);
	}
	public void apiChat(View view) {
		Intent intent = new Intent(instance, ApiChat.class);
		startActivity(intent);
	}
	public void apiDocument(View view) {
		Intent intent = new Intent(instance, ApiDocument.class);
		startActivity(intent);
	}
	public void apiFeedback(View view) {
		Intent intent = new Intent(instance, ApiFeedback.class);
		startActivity(intent);
	}
	public void apiKami(View view) {
		Intent intent = new Intent(instance, ApiKami.class);
		startActivity(intent);
	}
	public void apiService(View view) {
		Intent intent = new Intent(instance, ApiService.class);
		startActivity(intent);
	}
	public void apiShop(View view) {
		Intent intent = new Intent(instance, ApiShop.class);
		startActivity(intent);
	}
	public void apiStatistic(View view) {
		Intent intent = new Intent(instance, ApiStatistic.class);
		startActivity(intent);
	}
	public void apiRanking(View view) {
		Intent intent = new Intent(instance, ApiRanking.class);
		startActivity(intent);
	}
	public void apiFriends(View view) {
		Intent intent = new Intent(instance, ApiFriends.class);
		startActivity(intent);
	}
	public void apiGroup(View view) {
		Intent intent = new Intent(instance, ApiGroup.class);
		startActivity(intent);
	}
	public void apiWeb(View view) {
		Intent intent = new Intent(instance, ApiWeb.class);
		startActivity(intent);
	}
	public void apiVote(View view) {
		Intent intent = new Intent(instance, ApiVote.class);
		startActivity(intent);
	}
	public void apiNotification(View view) {
		Intent intent = new Intent(instance, ApiNotification.class);
		startActivity(intent);
	}
	public void apiPrize(View view) {
		Intent intent = new Intent(instance, ApiPrize.class);
		startActivity(intent);
	}
	/**
	 * The flag is set before the panel animates in, so a back press during or after the animation
	 * closes the panel rather than the screen.
	 */
	public void operateStart(View view) {
		isOperate = true;
		bottomStart(findViewById(R.id.operateSpace),
				findViewById(R.id.operateLayout));
	}
	/**
	 * Also called with null from other methods, since the view argument is ignored.
	 */
	public void operateEnd(View view) {
		isOperate = false;
		bottomEnd(findViewById(R.id.operateSpace),
				findViewById(R.id.operateLayout));
	}
	/**
	 * The panel is closed after the new screen is launched, so it is already hidden when the user
	 * returns.
	 */
	public void apiMail(View view) {
		Intent intent = new Intent(instance, ApiMail.class);
		startActivity(intent);
		operateEnd(null);
	}
	public void apiConfig(View view) {
		Intent intent = new Intent(instance, ApiConfig.class);
		startActivity(intent);
		operateEnd(null);
	}
	public void line(View view) {
		Intent intent = new Intent(instance, Line.class);
		startActivity(intent);
	}
	public void ads(View view) {
		Intent intent = new Intent(instance, ApiAds.class);
		startActivity(intent);
	}
	public void sdk(View view) {
		Intent intent = new Intent(instance, Sdk.class);
		startActivity(intent);
	}
	/**
	 * Shows a loading dialog, then posts use_teach to the teach script on a worker thread. On code
	 * 1 the reply's data field is a URL, which is opened in Web with the extras url and
	 * black=true; otherwise the reply's msg is shown.
	 */
	public void teach(View view) {
		loadDialog(this);
		new Thread() {
			@Override
			public void run() {
				try {
					RequestBody requestBody = new HttpBody()
							.add("user",My.user)
							.add("command","use_teach")
							.build();
					String json = http(
							My.url + "main/teach/Teach.php",requestBody);
					JSONObject jsonObject = new JSONObject(json);
					int code = jsonObject.getInt("code");
					if(code == 1) {
						String url = jsonObject.getString("data");
						Intent intent = new Intent(instance,Web.class);
						// Web reads the target page from the extra keyed url.
						intent.putExtra("url",url);
						intent.putExtra("black",true);
						startActivity(intent);
					} else {
						String msg = jsonObject.getString("msg");
						runOnUiThread(() -> ta(instance,msg));
					}
				} catch (IOException e) {
					runOnUiThread(() -> ta(instance,"请检查网络连接"));
				} catch (JSONException e) {
					runOnUiThread(() -> ta(instance,"请求数据加载失败"));
				}
				// Placed after the try/catch, so the loading dialog is dismissed after success, a
				// server error, a network failure and a JSON failure alike.
				endDialog();
			}
		}.start();
	}
	/**
	 * Opens the statement card and turns every title wrapped in 《》 inside the content text into a
	 * colored, tappable link. Because toString drops any spans, each opening rebuilds the links
	 * from plain text, and spans do not pile up across repeated openings.
	 */
	public void statement(View view) {
		isStatement = true;
		isClick = true;
		cardStart(findViewById(R.id.statementDialog));
		TextView textView = findViewById(R.id.content);
		String text = textView.getText().toString();
		SpannableString spannableString = new SpannableString(text);
		// The reluctant group stops at the first closing bracket. In "《A》和《B》" this gives two
		// matches, not one long match spanning from the first 《 to the last 》.
		Pattern pattern = Pattern.compile("《(.*?)》");
		Matcher matcher = pattern.matcher(text);
		while(matcher.find()) {
			int start = matcher.start();
			// Offsets cover the brackets too. For "见《平台规则》", start is 1 and end is 7, so the whole
			// title including its brackets is styled.
			int end = matcher.end();
			// The matched text includes the brackets, so the case labels below include them as
			// well. A bracketed title with no matching case is still styled, but tapping it does
			// nothing.
			String matchedString = matcher.group();
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(@NonNull View view) {
					switch(matchedString) {
						case "《中华人民共和国网络安全法》":
							Intent intent = new Intent("android.intent.action.VIEW",
									Uri.parse("http://www.npc.gov.cn/zgrdw/npc/" +
											"xinwen/2016-11/07/content_2001605.htm"));
							// Opening an external page can fail when no app handles the view
							// intent; the exception is dropped, so the tap has no effect.
							try {
								startActivity(intent);
							} catch (Exception e) { }
							break;
						case "《用户使用协议与隐私政策》":
							Intent intent2 = new Intent(instance,Protocol.class);
							startActivity(intent2);
							break;
						case "《平台规则》":
							Intent intent3 = new Intent(instance, Rule.class);
							startActivity(intent3);
							break;
					}
				}
				@Override
				public void updateDrawState(@NonNull TextPaint ds) {
					super.updateDrawState(ds);
					// Removes the default link underline; the color comes from the
					// ForegroundColorSpan added below.
					ds.setUnderlineText(false);
				}
			};
			// EXCLUSIVE_EXCLUSIVE keeps each span from growing if text is later inserted at either
			// edge of the title.
			spannableString.setSpan(clickableSpan,
					start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(
					ContextCompat.getColor(this, R.color.light_blue));
			spannableString.setSpan(colorSpan,
					start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(
					Color.TRANSPARENT);
			spannableString.setSpan(backgroundColorSpan,
					start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(spannableString);
		// Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpans.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	/**
	 * The isClick check makes repeated calls, such as a back press followed by a tap on a close
	 * button, run the closing animation only once.
	 */
	public void endStatement(View view) {
		if(isClick) {
			isClick = false;
			isStatement = false;
			cardEnd(findViewById(R.id.statementDialog));
		}
	}
	/**
	 * Closes the operate panel first, then the statement card, and only then the screen. If both
	 * overlays are open, one back press closes only the panel.
	 */
	@Override
	public void onBackPressed() {
		if(isOperate) {
			operateEnd(null);
		} else if(isStatement) {
			endStatement(null);
		} else {
			finish();
		}
	}
	/**
	 * Closes the screen directly, without checking whether an overlay is open.
	 */
	public void end(View view) {
		finish();
	}
}
