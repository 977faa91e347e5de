/*
 * Admin screen that reads four on/off settings from the photo server and lets the user toggle each
 * one. loadData posts a config command on a background thread, stores the four flags and sets the
 * matching Switches. Each tap handler sends the opposite of its current flag to checkOpen, which
 * posts config_set and updates that flag on success. The flags are the only record of server state
 * the screen keeps, and after each toggle reply every Switch is redrawn from them, so a Switch
 * shows the last value the server accepted.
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

public class PhotoConfig extends AppCompatActivity {


    private Activity instance;


    /**
     * One endpoint serves both reading and changing settings; the command field tells the two
     * apart.
     */
    private final String URL = My.url + "main/photo/Admin.php";


    /**
     * Mirror of the server settings: loadData writes them from its background thread and checkOpen
     * from the UI thread, and the tap handlers read them to pick the value to send.
     */
    private boolean isQueryOpen;
    private boolean isUploadOpen;
    private boolean isSetOpen;
    private boolean isDeleteOpen;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_config);


        instance = this;


        GifImageView loadImage = findViewById(R.id.load);
        loadImage.setImageResource(R.drawable.load);


        loadData();
    }


    private void loadData() {
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "config")
                            .build();

                    String response = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");

                    if (code == 1) {
                        // The data field arrives as a JSON string, not a nested object, so it is
                        // read with getString and parsed a second time; any value other than 1
                        // counts as closed.
                        JSONObject dataObject = new JSONObject(jsonObject.getString("data"));

                        isQueryOpen = dataObject.getInt("query_open") == 1;
                        isUploadOpen = dataObject.getInt("upload_open") == 1;
                        isSetOpen = dataObject.getInt("set_open") == 1;
                        isDeleteOpen = dataObject.getInt("delete_open") == 1;

                        runOnUiThread(() -> {
                            Switch queryOpen = findViewById(R.id.queryOpen);
                            queryOpen.setChecked(isQueryOpen);

                            Switch uploadOpen = findViewById(R.id.uploadOpen);
                            uploadOpen.setChecked(isUploadOpen);

                            Switch setOpen = findViewById(R.id.setOpen);
                            setOpen.setChecked(isSetOpen);

                            Switch deleteOpen = findViewById(R.id.deleteOpen);
                            deleteOpen.setChecked(isDeleteOpen);
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure shows an error view whose action reruns loadData; a parse
                    // failure shows one with an empty action and the json_error text.
                    runOnUiThread(() -> Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> loadData()));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.requestErrorView((RelativeLayout) findViewById(R.id.contentSpace), () -> {
                    }, false, getResources().getString(R.string.json_error)));
                }


                // Placed after the try/catch, so the loading overlay is hidden after success,
                // after a server refusal and after either caught failure.
                RelativeLayout loadSpace = findViewById(R.id.loadSpace);
                runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
            }
        }.start();
    }


    public void queryOpen(View view) {
        // Sends the inverse of the stored flag, e.g. 0 when query is open; the flag changes only
        // on a successful reply, so taps made before that reply arrives send the same value again.
        checkOpen("query_open", isQueryOpen ? 0 : 1);
    }


    public void uploadOpen(View view) {
        checkOpen("upload_open", isUploadOpen ? 0 : 1);
    }


    public void setOpen(View view) {
        checkOpen("set_open", isSetOpen ? 0 : 1);
    }


    public void deleteOpen(View view) {
        checkOpen("delete_open", isDeleteOpen ? 0 : 1);
    }


    /**
     * key must be one of the four case names below, and value is 1 for open or 0 for closed. The
     * flag changes only after the server returns code 1; otherwise it keeps the old value. After
     * every answer the Switches are set from their flags.
     */
    public void checkOpen(String key, int value) {
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "config_set")
                            .add("key", key)
                            .add("value", String.valueOf(value))
                            .build();

                    String response = Module.http(URL, requestBody);
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");

                    if (code == 1) {
                        runOnUiThread(() -> {
                            // Runs on the UI thread, and this callback is posted before the Switch
                            // refresh below, so the refresh already sees the new flag.
                            switch (key) {
                                case "query_open":
                                    isQueryOpen = value == 1;
                                    break;

                                case "upload_open":
                                    isUploadOpen = value == 1;
                                    break;

                                case "set_open":
                                    isSetOpen = value == 1;
                                    break;

                                case "delete_open":
                                    isDeleteOpen = value == 1;
                                    break;
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }

                // Runs after success and failure alike, so a Switch the user flipped is set back
                // to its flag when the server refused or the request failed.
                runOnUiThread(() -> {
                    ((Switch) findViewById(R.id.queryOpen)).setChecked(isQueryOpen);
                    ((Switch) findViewById(R.id.uploadOpen)).setChecked(isUploadOpen);
                    ((Switch) findViewById(R.id.setOpen)).setChecked(isSetOpen);
                    ((Switch) findViewById(R.id.deleteOpen)).setChecked(isDeleteOpen);
                });
            }
        }.start();
    }


    public void end(View view) {
        finish();
    }


}
