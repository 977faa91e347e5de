/*
 * Edits the single bulletin text through a backend admin endpoint. onCreate attaches a change
 * watcher and starts loadData, which fetches the current text with "bulletin_query" into content
 * and the editor. content is the last text the server confirmed. The watcher recolors the button
 * card whenever the editor differs from it, and issue sends "bulletin_set" only in that case,
 * updating content and the color on code 1.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiBulletin extends AppCompatActivity {
	private final String URL = My.url + "main/backend/bulletin/Admin.php";
	private Activity instance;
	private EditText editText;
	private CardView cardView;
	/**
	 * Stays null until the first query succeeds; because equals(null) is false, any editor text,
	 * even empty, counts as changed until then.
	 */
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api_bulletin);

		instance = this;

		GifImageView load = findViewById(R.id.load);
		load.setImageResource(R.drawable.load);
		
		editText = findViewById(R.id.edit);
		cardView = findViewById(R.id.buttonSpace);
		updateText(editText);
		
		loadData();
	}

	private void updateText(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = editText.getText().toString();
				// lightBlue marks the text as matching the server copy and light_blue marks it as
				// edited; when loadData calls setText(content), this listener fires and picks
				// lightBlue.
				if(text.equals(content)) cardView.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.lightBlue));
				else cardView.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.light_blue));
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	private void loadData() {
		RelativeLayout load = findViewById(R.id.loadSpace);
        load.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
				try {
					HttpBody data = new HttpBody()
					.add("user", My.user)
					.add("command", "bulletin_query");
					String result = Module.http(URL, data.build() );
					
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					if(code == 1) {
						// content is assigned on the worker thread before setText is posted, so
						// the watcher already compares against the new value when the editor text
						// changes.
						content = json.getString("data");
						runOnUiThread(() -> {
							editText.setText(content);
						});
					} else {
						String message = json.getString("msg");
            			runOnUiThread(() -> 
                            Module.ta(instance, message)
                        );
					}
				} catch (IOException e) {
					runOnUiThread(() -> 
						Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> {
							loadData();
						})
					);
				} catch (JSONException e) {
					// A malformed response gets an error view with the json_error text and an
					// empty action, so there is no retry from here.
					runOnUiThread(() ->
						Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> {
							// 数据错误不处理
						}, false, getResources().getString(R.string.json_error))
					);
				}
                // The loading overlay shown at the start is ended after success and after each
                // caught failure.
                runOnUiThread(() -> 
                    Module.cardEnd(load)
                );
			}
		}.start();
	}

	public void issue(View v) {
		String text = editText.getText().toString();
		// Unchanged text sends nothing, so further presses after a successful issue do nothing
		// until the text is edited again.
		if(!text.equals(content)) {
            GifImageView loading = findViewById(R.id.loading);
            TextView issueText = findViewById(R.id.issueText);
            Module.loadingStart(loading, issueText, 1);
            new Thread() {
				public void run() {
					try {
						HttpBody data = new HttpBody()
						.add("user", My.user)
						.add("content", text)
						.add("command", "bulletin_set");
						String result = Module.http(URL, data.build());
						
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
                        String message = json.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, message);
                            if(code == 1) {
                                // Recording the sent text as confirmed makes the watcher's next
                                // comparison treat it as unchanged; the card is recolored here
                                // because no text change fires the watcher.
                                content = text;
                                cardView.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.lightBlue));
                            }
                        });
					} catch (IOException e) {
						runOnUiThread(() -> 
							Module.ta(instance, "请检查网络连接")
						);
					} catch (JSONException e) {
						runOnUiThread(() ->
                            Module.ta(instance, "请求数据加载失败")
                        );
					}
					// The button's loading state is ended after either result.
					runOnUiThread(() -> 
                        Module.loadingEnd(loading, issueText)
                    );
				}
			}.start();
		}
	}
	
	public void end(View view) {
        finish();
    }
}
