/*
 * Shows one group's settings to an admin and lets each field be changed on the server. onCreate
 * takes the group id from the "id" extra, and loadData fetches name, content, user and the gag
 * flag on a worker thread, keeping them as the last confirmed values. Each save handler compares
 * the edited text with those values and calls saveData only when it differs. saveData posts a
 * group_set request and, on success, updates the stored value and adds it to one shared result
 * Intent. The member, admin and gag buttons open other screens for the same group id.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

public class ApiGroupQuery extends AppCompatActivity {

    /**
     * The group_query load and every group_set save go to this one endpoint.
     */
    private final String URL = My.url + "main/backend/group/Admin.php";
    private Activity instance;
    /**
     * These are the last values the server confirmed; the save handlers compare against them, so a
     * field whose text is unchanged sends no request.
     */
    private String name,content,user;
    private String id_2;
    /**
     * One Intent lives as long as the activity, and each successful save adds extras to it. A name
     * save followed by a user save leaves setName, name, setUser and user all set, so the caller
     * sees every change.
     */
    private Intent intent;
    /**
     * Holds gag == 1 from the server. It stays false until loadData succeeds, so a toggle made
     * before that sends "1".
     */
    private boolean isOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_group_query);
        instance = this;
        id_2 = getIntent().getStringExtra("id");
        intent = new Intent();

        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);

        loadData();
    }

    /**
     * Shows the loadSpace overlay, then queries the group on a worker thread. Every view change is
     * posted with runOnUiThread because views may only be touched on the main thread.
     */
    private void loadData() {
        RelativeLayout load = findViewById(R.id.loadSpace);
        load.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "group_query")
                            .add("id",id_2)
                            .build();
                    String result = Module.http(URL,body);
                    JSONObject jsonObject = new JSONObject(result);
                    // Any code other than 1 leaves the fields empty and shows the server's msg.
                    if(jsonObject.getInt("code") == 1) {

                        // data is read as a string holding JSON and then parsed a second time.
                        JSONObject info = new JSONObject(jsonObject.getString("data"));

                        name = info.getString("name");
                        content = info.getString("content");
                        user = info.getString("user");
                        isOpen = info.getInt("gag") == 1;

                        runOnUiThread(() -> {
                            ((EditText)findViewById(R.id.nameEdit)).setText(name);
                            ((EditText)findViewById(R.id.contentEdit)).setText(content);
                            ((EditText)findViewById(R.id.userEdit)).setText(user);
                            ((Switch)findViewById(R.id.gagOpen)).setChecked(isOpen);
                        });
                    }
                    else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure replaces the content with an error view whose retry action
                    // calls loadData again.
                    runOnUiThread(() -> {
                        RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                        Module.requestErrorView(contentSpace, () -> loadData());
                    });
                }
                catch (JSONException e) {
                    // A malformed reply shows the json_error text with a no-op action instead of a
                    // retry.
                    runOnUiThread(() -> {
                        RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                        Module.requestErrorView(contentSpace,() -> {}, false,getResources().getString(R.string.json_error));
                    });
                }

                // Reached after success and after both caught failures, so the overlay is hidden
                // in each of those cases.
                runOnUiThread(() -> {
                    load.setVisibility(View.GONE);
                });
            }
        }.start();
    }

    public void saveName(View v) {
        String value = ((EditText)findViewById(R.id.nameEdit)).getText().toString();
        // Unlike content, an empty name is never sent.
        if(!value.equals("") && !value.equals(name)) saveData("name",value);
    }

    public void saveContent(View v) {
        String value = ((EditText)findViewById(R.id.contentEdit)).getText().toString();
        // Content may be cleared to an empty string; only an unchanged value is skipped.
        if(!value.equals(content)) saveData("content",value);
    }

    public void saveUser(View v) {
        String value = ((EditText)findViewById(R.id.userEdit)).getText().toString();
        if(!value.equals("") && !value.equals(user)) saveData("user",value);
    }

    public void gagOpen(View v) {
        // Sends the opposite of the confirmed state and never reads the switch: with isOpen true
        // it sends "0".
        saveData("gag",isOpen ? "0" : "1");
    }

    private void saveData(String key, String value) {
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "group_set")
                            .add("key",key)
                            .add("value",value)
                            .add("id",id_2)
                            .build();
                    String result = Module.http(URL,body);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    runOnUiThread(() -> {
                        // For gag, msg is shown only on a failure code. For every other key, msg
                        // is shown whatever the code.
                        if(!key.equals("gag") || code != 1) Module.ta(instance, msg);
                        if(code == 1) {
                            switch (key) {
                                case "name":
                                    name = value;
                                    intent.putExtra("setName", true);
                                    intent.putExtra("name", value);
                                    break;
                                case "content":
                                    content = value;
                                    intent.putExtra("setContent", true);
                                    intent.putExtra("content", value);
                                    break;
                                case "user":
                                    user = value;
                                    intent.putExtra("setUser", true);
                                    intent.putExtra("user",value);
                                    break;
                                case "gag":
                                    isOpen = value.equals("1");
                                    intent.putExtra("setState", true);
                                    // Only gagOpen uses the gag key, so value is "0" or "1" and
                                    // parseInt yields 0 or 1.
                                    intent.putExtra("state", Integer.parseInt(value));
                                    break;
                            }
                            // Called after each success with the same growing intent, replacing
                            // the earlier result.
                            setResult(RESULT_OK ,intent);
                        }
                    });
                }
                catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                }
                catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
                // After every answer to a gag toggle the switch shows the last confirmed state.
                if(key.equals("gag")) runOnUiThread(() -> ((Switch) findViewById(R.id.gagOpen)).setChecked(isOpen));
            }
        }.start();
    }

    /**
     * The member, admin and gag screens all receive the same group id under "id".
     */
    public void member(View v) {
        Intent intent = new Intent(instance, ApiGroupMember.class);
        intent.putExtra("id", id_2);
        startActivity(intent);
    }

    public void admin(View v) {
        Intent intent = new Intent(instance, ApiGroupAdmin.class);
        intent.putExtra("id", id_2);
        startActivity(intent);
    }

    public void gag(View v) {
        Intent intent = new Intent(instance, ApiGroupGag.class);
        intent.putExtra("id", id_2);
        startActivity(intent);
    }

    public void end(View view) {
        finish();
    }
}
