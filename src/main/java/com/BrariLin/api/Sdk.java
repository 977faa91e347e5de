/*
 * Screen for the SDK that sizes its header, opens and closes a download card and a teach card, and
 * fetches page addresses for two script platforms. Card state lives in three flags. isDialog and
 * isTeach record which card is open, so onBackPressed closes that card before finishing. isClick,
 * shared by both cards, lets a close run only once per open. iApp and lua post a command to the
 * teach endpoint and open the returned URL in Web, with Module.loadDialog and Module.endDialog
 * around the request.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Web;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Sdk extends AppCompatActivity {


    private Activity instance;


    private boolean isClick;
    private boolean isDialog = false;
    private boolean isTeach = false;


    /**
     * Base for the example files listed by download; URL is the endpoint for the teach requests.
     */
    private final String LINK = My.url + "file/example/code/";
    private final String URL = My.url + "main/teach/Teach.php";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk);


        instance = this;


        Module.windowWhite(this);


        // The back area is half of My.height, and the int cast truncates, so 2000 gives 1000 and
        // 1999 gives 999.
        int contentHeight = (int) (My.height * 0.5);
        RelativeLayout backLayout = findViewById(R.id.back);
        ViewGroup.LayoutParams backLayoutParams = backLayout.getLayoutParams();
        backLayoutParams.height = contentHeight;
        backLayout.setLayoutParams(backLayoutParams);


        RelativeLayout topLayout = findViewById(R.id.top);
        ViewGroup.LayoutParams topLayoutParams = topLayout.getLayoutParams();
        // The top bar is made exactly as tall as the status bar height from
        // Module.getStatusBarHeight.
        topLayoutParams.height = Module.getStatusBarHeight(this);
        topLayout.setLayoutParams(topLayoutParams);
    }


    /**
     * Fills the five link fields from LINK each time before showing the card, then marks the card
     * open for onBackPressed and endDownload.
     */
    public void download(View view) {
        TextView jarText = findViewById(R.id.jar);
        jarText.setText(LINK + "Narcissus.jar");
        TextView dexText = findViewById(R.id.dex);
        dexText.setText(LINK + "Narcissus.dex");
        TextView iApp = findViewById(R.id.iApp);
        iApp.setText(LINK + "shuixian.api_voice.iApp");
        TextView lua = findViewById(R.id.lua);
        lua.setText(LINK + "shuixian.api_voice.alp");
        TextView manalua = findViewById(R.id.manalua);
        manalua.setText(LINK + "shuixian.api_voice.mlp");


        isDialog = true;
        isClick = true;
        Module.cardStart((RelativeLayout) findViewById(R.id.downloadSpace));
    }


    public void sdkDocument(View view) {
        Intent intent = new Intent(this, SdkDocument.class);
        startActivity(intent);
    }


    public void endDownload(View view) {
        // isClick is cleared on the first close, so further taps or back presses do nothing until
        // a card is opened again.
        if (isClick) {
            isClick = false;


            isDialog = false;
            Module.cardEnd((RelativeLayout) findViewById(R.id.downloadSpace));
        }
    }


    public void teach(View view) {
        isTeach = true;
        isClick = true;
        Module.cardStart((RelativeLayout) findViewById(R.id.teachSpace));
    }


    public void endTeach(View view) {
        if (isClick) {
            isClick = false;


            isTeach = false;
            Module.cardEnd((RelativeLayout) findViewById(R.id.teachSpace));
        }
    }


    public void iApp(View view) {
        // The dialog is shown on the UI thread before the request starts; endDialog runs on the
        // worker thread after every caught outcome.
        Module.loadDialog(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "sdk_iapp")
                            .build();

                    String response = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");

                    if (code == 1) {
                        // On success, data holds the page URL passed to Web; startActivity is
                        // called directly from the worker thread.
                        String url = jsonObject.getString("data");
                        Intent intent = new Intent(instance, Web.class);
                        intent.putExtra("url", url);
                        intent.putExtra("black", true);
                        startActivity(intent);
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }


                Module.endDialog();
            }
        }.start();
    }


    public void lua(View view) {
        // Same flow as iApp; only the sdk_lua command differs.
        Module.loadDialog(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "sdk_lua")
                            .build();

                    String response = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");

                    if (code == 1) {
                        String url = jsonObject.getString("data");
                        Intent intent = new Intent(instance, Web.class);
                        intent.putExtra("url", url);
                        intent.putExtra("black", true);
                        startActivity(intent);
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }


                Module.endDialog();
            }
        }.start();
    }


    @Override
    public void onBackPressed() {
        // Checks the download card before the teach card; null is passed because the close methods
        // do not use their View argument.
        if (isDialog) {
            endDownload(null);
        } else if (isTeach) {
            endTeach(null);
        } else {
            finish();
        }
    }


    public void end(View view) {
        finish();
    }


}
