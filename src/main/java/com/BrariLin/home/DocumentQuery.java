/*
 * Shows one documentation page and lets the user import example projects tied to it. onCreate
 * reads name, type, file and url from the launching Intent. It then starts two worker threads: one
 * loads the page text from a server path built from type and file, and the other posts user and
 * type to example.php to get iApp and Lua download links. Those links are kept in fields that
 * importIapp and importLua read later. A tap before the links arrive finds a null link, and the
 * split throws an exception that ends as the import-failed message. handoff forwards the same
 * extras to DocumentQueryNew.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.BrariLin.R;
import com.BrariLin.assist.My;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentQuery extends AppCompatActivity {
    /**
     * Holds this activity so the worker threads can pass it to Module helpers as the context.
     */
    private Activity instance;

    /**
     * Written by getDocumentCode after Module.filter, and null until that request succeeds.
     */
    private String iappDownLink;

    private String luaDownLink;

    /**
     * Set on the UI thread at a tap and cleared by the worker when it ends, so a second tap
     * meanwhile only shows the busy message.
     */
    private boolean isDownloadIapp;

    private boolean isDownloadLua;

    private String name;

    private String file;

    private String type;

    /**
     * Not used for loading here; it is only carried on to DocumentQueryNew by handoff.
     */
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_query);
        instance = this;

        Intent intent = getIntent();

        name = intent.getStringExtra("name");

        type = intent.getStringExtra("type");

        // The key is lower-snake-cased before use, so "userLogin" becomes "user_login". A missing
        // extra makes camelToUnderline throw NullPointerException inside onCreate.
        file = camelToUnderline(intent.getStringExtra("file"));

        url = intent.getStringExtra("url");

        TextView nameText = findViewById(R.id.name);

        nameText.setText(name);

        // With type "user" and file "user_login", this requests My.url +
        // "file/document/user/user_login.txt".
        getDocumentContent(My.url + "file/document/" + type + "/" + file + ".txt");

        getDocumentCode();
    }

    /**
     * The regex inserts an underscore only where a lowercase letter is directly followed by an
     * uppercase one, then lowercases everything. So "getUserInfo" becomes "get_user_info", while
     * "v2Api" becomes "v2api" because a digit does not match [a-z].
     */
    public String camelToUnderline(String name) {
        return name.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
    }

    private void getDocumentContent(String url) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The blocking HTTP call runs off the main thread, and the view update is
                    // posted back with runOnUiThread. Only IOException is turned into the network
                    // error text.
                    String data = com.BrariLin.assist.Module.http(url);
                    TextView content = findViewById(R.id.content);

                    runOnUiThread(() ->
                            content.setText(data)
                    );
                } catch (IOException e) {
                    TextView content = findViewById(R.id.content);
                    runOnUiThread(() ->
                            content.setText("网络错误")
                    );
                }
            }
        }.start();
    }

    private void getDocumentCode() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The reply is expected as JSON with an integer code, a data field holding
                    // both links, and a msg field for other codes.
                    RequestBody body = new FormBody
                            .Builder()
                            .add("user", My.user)
                            .add("type", type)
                            .build();

                    String result = com.BrariLin.assist.Module.http(My.url + "main/api/example.php", body);

                    JSONObject json = new JSONObject(result);

                    if (json.getInt("code") == 1) {
                        // data is read as a string and parsed again as its own JSON object.
                        JSONObject data = new JSONObject(json.getString("data"));
                        TextView iappLink = findViewById(R.id.iappLink);
                        TextView luaLink = findViewById(R.id.luaLink);

                        iappDownLink = com.BrariLin.assist.Module.filter(data.getString("iapp"));
                        luaDownLink = com.BrariLin.assist.Module.filter(data.getString("lua"));

                        // The fields are assigned before this post, so the import methods see the
                        // same values that are displayed.
                        runOnUiThread(() -> {
                            iappLink.setText(iappDownLink);
                            luaLink.setText(luaDownLink);
                        });
                    } else {
                        // For any code other than 1, the server's msg goes to Module.ta on the UI
                        // thread.
                        String data = json.getString("msg");

                        runOnUiThread(() ->
                                com.BrariLin.assist.Module.ta(instance, data)
                        );
                    }
                } catch (IOException e) {
                    runOnUiThread(() ->
                            com.BrariLin.assist.Module.ta(instance, "请检查网络连接")
                    );
                } catch (JSONException e) {
                    runOnUiThread(() ->
                            com.BrariLin.assist.Module.ta(instance, "请求数据加载失败")
                    );
                }
            }
        }.start();
    }

    /**
     * The link is split around the prefix My.url + "file/example/iapp/", used as a regex. A link
     * ending in "demo.iApp" gives file "demo.iApp", fileName "demo" and folder My.iAppPath +
     * "demo". A link without the prefix has no element [1], and the catch reports import failure.
     * An existing folder skips the download; otherwise the archive goes to My.path + "/" + file
     * before importFile runs.
     */
    public void importIapp(View view) {
        if (!isDownloadIapp) {

            isDownloadIapp = true;

            com.BrariLin.assist.Module.loadDialog(instance);

            new Thread() {
                @Override
                public void run() {
                    try {
                        String name = My.url + "file/example/iapp/";

                        String file = iappDownLink.split(name)[1];

                        String fileName = file.split(".iApp")[0];

                        String folder = My.iAppPath + fileName;

                        if (new File(folder).exists()) {
                            runOnUiThread(() ->
                                    com.BrariLin.assist.Module.ta(instance, "文件已存在")
                            );
                        } else {
                            String path = My.path + "/" + file;

                            boolean download = com.BrariLin.assist.Module.download(iappDownLink, path);

                            if (download) {
                                if (importFile(path, folder)) {
                                    runOnUiThread(() ->
                                            com.BrariLin.assist.Module.ta(instance, "导入成功")
                                    );
                                }
                            } else {

                                runOnUiThread(() ->
                                        com.BrariLin.assist.Module.ta(instance, "下载失败")
                                );
                            }
                        }
                    } catch (Exception e) {

                        runOnUiThread(() ->
                                com.BrariLin.assist.Module.ta(instance, "导入失败")
                        );
                    }
                    // These steps sit after the try/catch, so the flag is reset and the shared
                    // Module.dialog is dismissed and cleared on every path, including exceptions.
                    isDownloadIapp = false;
                    if (com.BrariLin.assist.Module.dialog != null) {
                        com.BrariLin.assist.Module.dialog.dismiss();
                        com.BrariLin.assist.Module.dialog = null;
                    }
                }
            }.start();
        } else {
            com.BrariLin.assist.Module.ta(instance, "文件正在下载，请勿重复下载");
        }
    }

    /**
     * Follows importIapp, but uses the lua prefix, the ".alp" suffix and My.LuaPath. It always
     * extracts through Module.decompress, whatever the Android version.
     */
    public void importLua(View view) {
        if (!isDownloadLua) {
            isDownloadLua = true;

            com.BrariLin.assist.Module.loadDialog(instance);

            new Thread() {
                @Override
                public void run() {
                    try {
                        String name = My.url + "file/example/lua/";

                        String file = luaDownLink.split(name)[1];

                        String fileName = file.split(".alp")[0];

                        String folder = My.LuaPath + fileName;

                        if (new File(folder).exists()) {
                            runOnUiThread(() ->
                                    com.BrariLin.assist.Module.ta(instance, "文件已存在")
                            );
                        } else {
                            String path = My.path + "/" + file;

                            boolean download = com.BrariLin.assist.Module.download(luaDownLink, path);

                            if (download) {
                                if (com.BrariLin.assist.Module.decompress(path, folder)) {
                                    runOnUiThread(() ->
                                            com.BrariLin.assist.Module.ta(instance, "导入成功")
                                    );
                                }
                            } else {

                                runOnUiThread(() ->
                                        com.BrariLin.assist.Module.ta(instance, "下载失败")
                                );
                            }
                        }
                    } catch (Exception e) {

                        runOnUiThread(() ->
                                com.BrariLin.assist.Module.ta(instance, "导入失败")
                        );
                    }
                    isDownloadLua = false;
                    if (com.BrariLin.assist.Module.dialog != null) {
                        com.BrariLin.assist.Module.dialog.dismiss();
                        com.BrariLin.assist.Module.dialog = null;
                    }
                }
            }.start();
        } else {
            com.BrariLin.assist.Module.ta(instance, "文件正在下载，请勿重复下载");
        }
    }


    /**
     * Below Android 11 (API R) the archive is extracted straight into target. From R on, target is
     * unused: the downloaded file is shared through the FileProvider authority getPackageName() +
     * ".provider" with read permission and offered in a chooser as "application/iApp". The method
     * then returns true before any app has handled it.
     */
    private boolean importFile(String source, String target) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return com.BrariLin.assist.Module.decompress(source, target);
        } else {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(source);
            Uri data = FileProvider.getUriForFile(instance, getPackageName() + ".provider", file);
            intent.setDataAndType(data, "application/iApp");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "请选择对应的软件打开该附件！"));
            return true;
        }
    }

    /**
     * The forwarded file value is the already snake-cased one. finish() removes this screen, so
     * Back does not return to it.
     */
    public void handoff(View view) {

        Intent intent = new Intent(this, DocumentQueryNew.class);

        intent.putExtra("name", name);

        intent.putExtra("file", file);

        intent.putExtra("type", type);

        intent.putExtra("url", url);

        startActivity(intent);

        finish();
    }


    public void end(View view) {
        finish();
    }
}
