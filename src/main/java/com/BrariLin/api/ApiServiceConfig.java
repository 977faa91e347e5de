/*
 * Shows and toggles a single on/off service setting held by the Admin.php backend. loadData posts
 * command config on a worker thread and copies data==1 into isOpen and the Switch. open sends
 * config_set with the opposite of isOpen and changes isOpen only after the server answers with
 * code 1. Network and JSON work runs off the main thread, and each view change made from those
 * threads is posted back with runOnUiThread.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiServiceConfig extends AppCompatActivity {
    private Activity instance;
    private final String URL=My.url+"main/backend/service/Admin.php";
    /**
     * Last state confirmed by the server; it is written from the loading thread in loadData and
     * from the UI thread in open.
     */
    private boolean isOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_service_config);
        instance=this;

        GifImageView load=findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        loadData();
    }

    private void loadData(){
        RelativeLayout loadSpace=findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body=new HttpBody()
                            .add("user", My.user)
                            .add("command","config")
                            .build();
                    String result= Module.http(URL,body);
                    JSONObject json=new JSONObject(result);

                    int code=json.getInt("code");
                    if(code==1){
                        int state=json.getInt("data");
                        isOpen=state==1;
                        runOnUiThread(() -> {
                            Switch open=findViewById(R.id.open);
                            open.setChecked(isOpen);
                        });
                    }else {
                        String mess=json.getString("msg");
                        runOnUiThread(() -> Module.ta(instance,mess));
                    }
                } catch (IOException e) {
                    // A network failure swaps the content for an error view whose retry reruns
                    // loadData.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace),ApiServiceConfig.this::loadData));
                } catch (JSONException e) {
                    // A malformed reply gets an error view with a no-op action and the json_error
                    // text.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace),() -> {},false,getResources().getString(R.string.json_error)));
                }
                // Runs after success, a server message or either caught exception, so the overlay
                // clears in each of those cases.
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }

    public void open(View v){
        ((Switch) findViewById(R.id.open)).setChecked(isOpen);
        new Thread(){
            @Override
            public void run() {
                try {
                    // Requests the opposite of the confirmed state: isOpen false sends 1, and true
                    // sends 0.
                    int state=isOpen ? 0:1;
                    RequestBody body=new HttpBody()
                            .add("user", My.user)
                            .add("command","config_set")
                            .add("state",String.valueOf(state))
                            .build();
                    String result=Module.http(URL,body);

                    JSONObject json=new JSONObject(result);
                    int code=json.getInt("code");
                    if(code==1){
                        runOnUiThread(() -> {
                            // isOpen follows the value sent, so after sending 1 it becomes true.
                            isOpen=state==1;
                            Switch open=findViewById(R.id.open);
                            open.setChecked(isOpen);
                        });
                    }else {
                        String mess=json.getString("msg");
                        runOnUiThread(() -> Module.ta(instance,mess));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                }
            }
        }.start();
    }

    public void end(View v){
        finish();
    }

}
