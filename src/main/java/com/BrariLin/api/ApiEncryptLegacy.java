/*
 * Lets the user view and change a set of server-side encryption and return settings, all through
 * one form-post endpoint. loadData posts the api_encrypt command on a worker thread. It copies
 * eight integer flags into both the cached boolean fields and the matching switches, then shows
 * the secret key. Each switch click sends encrypt_set with the inverse of its cached flag. Only a
 * response code of 1 updates the cache; otherwise the switch is put back to the cached state.
 * Until loadData succeeds every flag is false, so a click before then asks for the value 1. reset
 * asks for confirmation before requesting a new key.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.IOException;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiEncryptLegacy extends AppCompatActivity {

    /**
     * Every request from this screen posts to this single endpoint, and the command field selects
     * the action.
     */
    private final String URL = My.url + "main/api/api.php";
    private Switch open;
    private Switch keyEncrypt;
    private Switch kamiGenerateEncrypt;
    private Switch kamiDirectEncrypt;
    private Switch documentEncrypt;
    private Switch vipReturn;
    private Switch directKamiReturn;
    private Switch generateKamiReturn;
    /**
     * Cached flags hold the last state the server accepted; each toggle sends the inverse of its
     * flag, not the switch's checked state.
     */
    private boolean isOpen;
    private boolean isKeyEncrypt;
    private boolean isKamiGenerateEncrypt;
    private boolean isKamiDirectEncrypt;
    private boolean isDocumentEncrypt;
    private boolean isVipReturn;
    private boolean isDirectKamiReturn;
    private boolean isGenerateKamiReturn;
    /**
     * Kept so lambdas and anonymous threads can pass the activity where a context is needed.
     */
    private Activity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_encrypt_legacy);
        instance = this;
        open = findViewById(R.id.open);
        keyEncrypt = findViewById(R.id.keyEncrypt);
        kamiGenerateEncrypt = findViewById(R.id.kamiGenerateEncrypt);
        kamiDirectEncrypt = findViewById(R.id.kamiDirectEncrypt);
        documentEncrypt = findViewById(R.id.documentEncrypt);
        vipReturn = findViewById(R.id.vipReturn);
        directKamiReturn = findViewById(R.id.directKamiReturn);
        generateKamiReturn = findViewById(R.id.generateKamiReturn);
        // The switches are bound before loading because the load callback writes into them.
        loadData();
    }

    private void loadData() {
        ((GifImageView) findViewById(R.id.load)).setImageResource(R.drawable.load);
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        // The loading overlay stays up until the worker thread's last step, which runs after
        // success and after either caught exception.
        loadSpace.setVisibility(View.VISIBLE);

        // The network call runs off the main thread, and every view change is posted back with
        // runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    FormBody body = new FormBody.Builder()
                            .add("user", My.user)
                            .add("command", "api_encrypt")
                            .build();
                    String data = Module.http(URL, body);
                    JSONObject object = new JSONObject(data);
                    int code = object.getInt("code");
                    if (code == 1) {
                        String d = object.getString("data");
                        // A data field holding the text null is skipped, which leaves the switches
                        // and cached flags unchanged.
                        if (!d.equals("null")) {
                            JSONObject extra = new JSONObject(d);
                            // Each flag counts as on only when its value is 1, and any other
                            // integer counts as off. A missing field throws JSONException and
                            // aborts the whole fill.
                            isOpen = extra.getInt("open") == 1;
                            isKeyEncrypt = extra.getInt("key_encrypt") == 1;
                            isKamiGenerateEncrypt = extra.getInt("key_kami_generate") == 1;
                            isKamiDirectEncrypt = extra.getInt("key_kami_direct") == 1;
                            isDocumentEncrypt = extra.getInt("key_document_add") == 1;
                            isVipReturn = extra.getInt("return_vip") == 1;
                            isDirectKamiReturn = extra.getInt("return_kami_direct") == 1;
                            isGenerateKamiReturn = extra.getInt("return_generate") == 1;
                            String key = extra.getString("secret_key");
                            runOnUiThread(() -> {
                                open.setChecked(isOpen);
                                keyEncrypt.setChecked(isKeyEncrypt);
                                kamiGenerateEncrypt.setChecked(isKamiGenerateEncrypt);
                                kamiDirectEncrypt.setChecked(isKamiDirectEncrypt);
                                documentEncrypt.setChecked(isDocumentEncrypt);
                                vipReturn.setChecked(isVipReturn);
                                directKamiReturn.setChecked(isDirectKamiReturn);
                                generateKamiReturn.setChecked(isGenerateKamiReturn);
                                // The settings area is only made visible here; when the flag is
                                // off, its visibility is left as it was.
                                if (isOpen)
                                    findViewById(R.id.space).setVisibility(View.VISIBLE);
                                TextView secretKey = findViewById(R.id.secretKey);
                                // An empty key is shown as placeholder text instead of a blank
                                // field.
                                if (key.equals("")) secretKey.setText("未设置密钥");
                                else secretKey.setText(key);
                            });
                        }
                    } else {
                        // Any code other than 1 is treated as an error, and the server's msg is
                        // shown.
                        String msg = object.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                        // On a network failure the content area gets an error view whose action
                        // reruns loadData.
                        Module.requestErrorView(contentSpace, () -> loadData());
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        RelativeLayout contentSpace = findViewById(R.id.contentSpace);
                        // On a parse failure the action passed is empty, so this error view offers
                        // no reload.
                        Module.requestErrorView(contentSpace, () -> {
                        }, false, getResources().getString(R.string.json_error));
                    });
                }
                // Closes the overlay opened at the start of loadData.
                runOnUiThread(() -> Module.cardEnd(loadSpace));
            }
        }.start();
    }

    /**
     * The key is regenerated only after the positive button is pressed; cancelling just dismisses
     * the dialog.
     */
    public void reset(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要重置密钥？").
                setPositiveButton("重置", (dialog, which) -> {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                FormBody body = new FormBody.Builder()
                                        .add("user", My.user)
                                        .add("command", "reset_key")
                                        .build();
                                String data = Module.http(URL, body);
                                JSONObject object = new JSONObject(data);
                                int code = object.getInt("code");
                                // msg is read before code is checked, so a response without msg
                                // fails as a parse error even when the code is 1.
                                String msg = object.getString("msg");
                                runOnUiThread(() -> {
                                    Module.ta(instance, msg);
                                    // Only a code of 1 carries the new key in data. It replaces
                                    // the displayed key without reloading the other settings.
                                    if (code == 1) {
                                        try {
                                            String secretKey = object.getString("data");
                                            ((TextView) findViewById(R.id.secretKey)).setText(secretKey);
                                        } catch (JSONException e) {
                                            runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                                        }
                                    }
                                });
                            } catch (IOException e) {
                                runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                            } catch (JSONException e) {
                                runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                            }
                        }
                    }.start();
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        // Button colours are set after show, because getButton returns the dialog's buttons only
        // once it has been shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#ffff0000"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#CCCCCC"));
    }

    /**
     * Toggles the master switch. Unlike setEncrypt, it resets the switch to the cached flag after
     * every outcome, and on success it also shows or hides the settings area.
     */
    public void open(View view) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Example: if isOpen is cached as true, value 0 is sent. If the server returns
                    // code 1, isOpen becomes false and the area is hidden.
                    int value = isOpen ? 0 : 1;
                    FormBody body = new FormBody.Builder()
                            .add("user", My.user)
                            .add("command", "encrypt_set")
                            .add("key", "open")
                            .add("value", String.valueOf(value))
                            .build();
                    String data = Module.http(URL, body);
                    JSONObject object = new JSONObject(data);
                    int code = object.getInt("code");
                    if (code == 1) {
                        isOpen = value == 1;
                        runOnUiThread(() -> {
                            LinearLayout space = findViewById(R.id.space);
                            if (isOpen)
                                space.setVisibility(View.VISIBLE);
                            else
                                space.setVisibility(View.GONE);
                        });
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
                // After every answer the switch shows the cached, server-confirmed state.
                runOnUiThread(() -> open.setChecked(isOpen));
            }
        }.start();
    }

    /**
     * Each handler passes its switch, the server field name and the cached flag; these field names
     * match the ones read in loadData.
     */
    public void keyEncrypt(View view) {
        setEncrypt(keyEncrypt, "key_encrypt", isKeyEncrypt);
    }

    public void kamiGenerateEncrypt(View view) {

        // The value sent is decided by the cached flag, not by what the switch shows after the
        // click.
        setEncrypt(kamiGenerateEncrypt, "key_kami_generate", isKamiGenerateEncrypt);
    }

    public void kamiDirectEncrypt(View view) {
        setEncrypt(kamiDirectEncrypt, "key_kami_direct", isKamiDirectEncrypt);
    }

    public void documentEncrypt(View view) {
        setEncrypt(documentEncrypt, "key_document_add", isDocumentEncrypt);
    }

    public void vipReturn(View view) {
        setEncrypt(vipReturn, "return_vip", isVipReturn);
    }

    public void directKamiReturn(View view) {
        setEncrypt(directKamiReturn, "return_kami_direct", isDirectKamiReturn);
    }

    public void generateKamiReturn(View view) {
        setEncrypt(generateKamiReturn, "return_generate", isGenerateKamiReturn);
    }

    /**
     * openState is the flag captured at click time, and the request asks for its inverse. On
     * success the matching cached flag is updated so the next click sends the opposite value.
     */
    public void setEncrypt(Switch view, String key, boolean openState) {
        new Thread() {
            @Override
            public void run() {
                try {
                    int value = openState ? 0 : 1;
                    FormBody body = new FormBody.Builder()
                            .add("user", My.user)
                            .add("command", "encrypt_set")
                            .add("key", key)
                            .add("value", String.valueOf(value))
                            .build();
                    String data = Module.http(URL, body);
                    JSONObject object = new JSONObject(data);
                    int code = object.getInt("code");
                    if (code == 1) {
                        // The key string picks which cached flag to update. The cases repeat the
                        // field names used by the click handlers, and an unknown key updates none.
                        switch (key) {
                            case "key_encrypt":
                                isKeyEncrypt = value == 1;
                                break;
                            case "key_kami_generate":
                                isKamiGenerateEncrypt = value == 1;
                                break;
                            case "key_kami_direct":
                                isKamiDirectEncrypt = value == 1;
                                break;
                            case "key_document_add":
                                isDocumentEncrypt = value == 1;
                                break;
                            case "return_vip":
                                isVipReturn = value == 1;
                                break;
                            case "return_kami_direct":
                                isDirectKamiReturn = value == 1;
                                break;
                            case "return_generate":
                                isGenerateKamiReturn = value == 1;
                                break;

                        }
                        // On success the switch is set to the new value, whatever the click left
                        // it showing.
                        runOnUiThread(() -> view.setChecked(value == 1));
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> {
                            // On a rejected request the switch, already flipped by the click, goes
                            // back to the state it had before the click.
                            view.setChecked(openState);
                            Module.ta(instance, msg);
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        // A network failure restores the pre-click state the same way as a
                        // rejection.
                        view.setChecked(openState);
                        Module.ta(instance, "请检查网络连接");
                    });
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        view.setChecked(openState);
                        Module.ta(instance, "请求数据加载失败");
                    });
                }
            }
        }.start();
    }

    /**
     * The two guide screens differ only by the key extra, which ApiEncryptTeach maps to a page id.
     */
    public void apiEncryptTeach(View view) {
        Intent intent = new Intent(instance, ApiEncryptTeach.class);
        intent.putExtra("key", 1);
        startActivity(intent);
    }

    public void apiEncryptTeach2(View view) {
        Intent intent = new Intent(instance, ApiEncryptTeach.class);
        intent.putExtra("key", 2);
        startActivity(intent);
    }

    public void apiEncryptDownload(View view) {
        startActivity(new Intent(instance, ApiEncryptDownload.class));
    }

    /**
     * Switches to ApiEncrypt and finishes this screen, so it is not left on the back stack.
     */
    public void handoff(View view) {
        startActivity(new Intent(this, ApiEncrypt.class));
        finish();
    }

    /**
     * Closes the screen without saving; every setting is already sent when it is toggled.
     */
    public void end(View view) {
        finish();
    }
}
