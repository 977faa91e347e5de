/*
 * Shows the app's version and, when asked, checks the server for a newer release by comparing its
 * version string with Config.ver, offering a download when they differ. checkUpdate runs the
 * request on a worker thread and posts every screen change back through runOnUiThread. The loading
 * dialog it opens first is closed after success or either caught failure. The isNews flag records
 * that an update offer is showing, so the back button closes that panel through endNews before it
 * finishes the activity.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.Amin;
import com.BrariLin.assist.Config;
import com.BrariLin.assist.DownloadService;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class About extends AppCompatActivity {
    /**
     * Kept so lambdas inside the anonymous Thread can pass the activity to Module helpers; inside
     * that Thread, this refers to the thread.
     */
    private Activity instance;
    /**
     * True from the moment an update is offered until endNews runs; onBackPressed reads it to
     * decide between closing the panel and finishing.
     */
    private boolean isNews = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        instance = this;

        TextView textView = findViewById(R.id.appVer);
        textView.setText("V " + Config.ver);
    }

    public void checkUpdate(View view){
        Module.loadDialog(this);

        new Thread(){
            public void run(){
                try {
                    // Blocking network call, which is why it runs off the UI thread; the reply
                    // must be JSON with a code field and either data or msg.
                    String json = Module.http(My.url + "main/user/News.php", new HttpBody().add("only_load_new","1").build());

                    JSONObject json2 = new JSONObject(json);
                    if (json2.getInt("code") == 1){
                        // The data field holds a JSON string, not an object, so it is parsed a
                        // second time.
                        json2 = new JSONObject(json2.getString("data"));

                        String newVer = json2.getString("ver");
                        // Exact string equality, so any difference counts as an update: a server
                        // "1.2.0" against a local "1.2" is offered, as is an older server version.
                        if (newVer.equals(Config.ver)){
                            runOnUiThread(() -> Module.ta(instance,"已经是最新版本"));
                        } else {
                            String updateLog = json2.getString("content");
                            String url = json2.getString("download_link");

                            // An empty download link falls back to a fixed file under My.url.
                            if (url.equals("")){
                                url = My.url + "file/趣畅云.apk";
                            }

                            // The lambda needs an effectively final variable, and url may have
                            // been reassigned above.
                            String finalUrl = url;
                            isNews = true;

                            runOnUiThread(() -> Module.newsView(instance, updateLog, newVer, () -> {
                                Intent intent = new Intent(instance,DownloadService.class);
                                intent.putExtra("url", finalUrl);
                                startService(intent);
                                Module.ta(instance,"正在为您免打扰下载安装包中，可在通知栏进行查看");
                                // null is passed because endNews ignores its View argument.
                                endNews(null);
                            }));
                        }
                    }else {
                        String info = json2.getString("msg");
                        runOnUiThread(() -> Module.ta(instance,info));
                    }
                }catch (IOException e){
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                }catch (JSONException e){
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }

                Module.endDialog();
            }
        }.start();
    }

    public void endNews(View view){
        isNews = false;
        RelativeLayout newSpace = findViewById(R.id.newSpace);
        Amin.fadeOut(newSpace);
    }

    public void web(View view){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://app-site.example/"));
        startActivity(intent);
    }

    public void verLog(View view){
        Intent verLog = new Intent(this,VerLog.class);
        startActivity(verLog);
    }

    @Override
    public void onBackPressed(){
        if (isNews) {
            endNews(null);
            return;
        }

        this.finish();
    }

    public void end(View view){
        this.finish();
    }
}
