/*
 * Shows one account-removal request, filled from Intent extras, and lets an admin approve or
 * reject it. Both pass and delete post the "logout_operate" command with the stored id to one
 * backend URL, differing only in state "1" versus "0". The request runs on a background thread,
 * and the server's msg is shown on the UI thread. A server code of 1 closes the screen with
 * RESULT_OK, while the View-taking end closes it without setting a result.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

public class ApiUserLogoutQuery extends AppCompatActivity {

    /**
     * Built once per instance from My.url, so both requests on this screen go to the same
     * endpoint.
     */
    private final String URL = My.url + "main/backend/user/AdminUser.php";

    /**
     * Request id taken from the Intent and sent as "id" by both pass and delete; it is null if the
     * extra is absent.
     */
    private String id ;
    /**
     * Kept so the lambdas inside the anonymous Thread can pass this Activity to Module.ta.
     */
    private Activity instance ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_user_logout_query);
        instance = this ;
        Intent intent = getIntent();
        // Uses the application context plus the shared My request options and cross-fade factory.
        Glide.with(getApplicationContext())
                .load(intent.getStringExtra("head"))
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into((ImageView) findViewById(R.id.head));
        ((TextView)findViewById(R.id.user)).setText(intent.getStringExtra("user"));
        ((TextView)findViewById(R.id.name)).setText(intent.getStringExtra("name"));
        ((TextView)findViewById(R.id.content)).setText(intent.getStringExtra("content"));
        ((TextView)findViewById(R.id.time)).setText(intent.getStringExtra("time"));
        id = intent.getStringExtra("id");
    }

    public void pass(View View){
        // The prompt warns that approving deletes the user's account and some data, and that
        // leftover data elsewhere must be cleaned up by hand.
        Module.dialog(this,"确定要通过此次申请吗，一旦通过将删除该用户账号以及部分数据，但仍有部分残留有关用户数据在其他系统无法删除，需要手动清理，请谨慎考虑", () -> {
            Module.loadDialog(ApiUserLogoutQuery.this);
            new Thread(){
                @Override
                public void run() {
                    // The HTTP call and JSON parsing run on this worker thread; only toasts and
                    // end() are posted back with runOnUiThread.
                    try {
                        // State "1" means approve, while delete sends the same fields with state
                        // "0".
                        RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "logout_operate").add("id", id).add("state", "1").build();
                        String http = Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(http);
                        // If the key "code" or "msg" is missing, a JSONException is thrown and
                        // caught below.
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance,msg);
                            // Only code 1 closes the screen; any other code just shows msg and
                            // leaves the screen open.
                            if (code == 1){
                                end();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                    }
                    // Runs after success and after either caught exception, so the loading dialog
                    // is dismissed in each of those paths.
                    Module.endDialog();
                }
            }.start();
        });
    }

    public void delete(View view){
        // Same flow as pass but with state "0"; the extra "删除" string is passed to Module.dialog
        // after the callback.
        Module.dialog(this,"确定要删除该申请吗", () -> {
            Module.loadDialog(ApiUserLogoutQuery.this);
            new Thread(){
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody().add("user", My.user).add("command", "logout_operate").add("id", id).add("state", "0").build();
                        String http = Module.http(URL, requestBody);
                        JSONObject jsonObject = new JSONObject(http);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance,msg);
                            if (code == 1){
                                end();
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance,"请求数据加载失败"));
                    }
                    Module.endDialog();
                }
            }.start();
        },"删除");
    }

    private void end(){
        // RESULT_OK with an empty Intent tells the Activity that started this one that the request
        // was handled.
        setResult(RESULT_OK,new Intent());
        finish();
    }

    /**
     * Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
     */
    public void end(View view){
        finish();
    }

}
