/*
 * Shows the documentation page for one API entry, reached by an Intent carrying name, type, file
 * and url extras. onCreate reads the extras and calls loadData, which posts user, type and file to
 * the document endpoint on a worker thread, parses the reply into head and body parameter lists,
 * the example return JSON and notes, then fills the views on the UI thread. The two stored
 * download links feed importIapp and importLua, which download and unpack an example file. Each
 * import is guarded by its own busy flag, and handoff reopens the same entry in DocumentQuery.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.adapter.DocumentNewAdapter;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.bean.DocumentNewBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class DocumentQueryNew extends AppCompatActivity {
    /**
     * Filled once from the Intent in onCreate; file holds the camel-cased form, and that form is
     * what the request and handoff send on.
     */
    private String name, url, file, type;

    /**
     * Endpoint built from the shared base address in My; loadData posts to it.
     */
    private final String URL = My.url + "main/backend_document/Document.php";

    /**
     * Set only by loadData, so both are null until a successful response arrives; the import
     * methods read them.
     */
    private String iappDownLink, luaDownLink;
    /**
     * Kept so lambdas and worker threads can pass this Activity to adapters, toasts and
     * FileProvider.
     */
    private Activity instance;
    /**
     * Busy flags that stop a second tap from starting a parallel download of the same kind; the
     * worker thread clears each flag when it finishes.
     */
    private boolean isDownloadIapp, isDownloadLua;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_query_new);
        instance = this;
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        type = intent.getStringExtra("type");
        // The file extra must be non-null, because underlineToCamel calls split on it.
        file = underlineToCamel(intent.getStringExtra("file"));
        url = intent.getStringExtra("url");

        ((GifImageView) findViewById(R.id.load)).setImageResource(R.drawable.load);
        ((TextView) findViewById(R.id.name)).setText(name);
        ((TextView) findViewById(R.id.url)).setText(url);

        // Runs after the header views are set, so the name and url show while the request is in
        // progress.
        loadData();
    }

    //下划线转为大驼峰
    public String underlineToCamel(String underlineStr) {
        StringBuilder camelStr = new StringBuilder();
        // Joins the underscore-separated words with each first letter upper-cased; for example
        // "get_user_info" becomes "GetUserInfo". The rest of each word is kept as is.
        String[] words = underlineStr.split("_");
        for (String word : words) {
            // Empty pieces from leading or doubled underscores are skipped, so "__a" yields "A".
            if (!word.isEmpty()) {
                camelStr.append(word.substring(0, 1).toUpperCase());
                if (word.length() > 1)
                    camelStr.append(word.substring(1));
            }
        }
        return camelStr.toString();
    }

    private void loadData() {
        // The loading panel shows until the final runOnUiThread step calls Module.cardEnd, which
        // runs on success and on every handled error.
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(RelativeLayout.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    // The JSON parsing below runs on this worker thread, and each view change is
                    // posted back with runOnUiThread.
                    RequestBody requestBody = new HttpBody().add("user", My.user).add("type", type).add("file", file).build();//请求内容
                    String json = Module.http(URL, requestBody);//回执json

                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("code");
                    // Only code 1 is treated as success; any other code shows the server's msg
                    // text through requestErrorView with an empty retry action.
                    if (code == 1) {
                        // data is itself a JSON string, so it is parsed a second time; link_data
                        // inside it is parsed a third time.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));//data

                        List<DocumentNewBean> headList = new ArrayList<>();
                        List<DocumentNewBean> bodyList = new ArrayList<>();

                        RelativeLayout headEmptyView = findViewById(R.id.headEmpty);
                        RecyclerView headListView = findViewById(R.id.headList);
                        RelativeLayout bodyEmptyView = findViewById(R.id.bodyEmpty);
                        RecyclerView bodyListView = findViewById(R.id.bodyList);
                        String returnDataView, psView;


                        JSONObject linkData = new JSONObject(data.getString("link_data"));
                        iappDownLink = Module.filter(linkData.getString("iapp"));
                        luaDownLink = Module.filter(linkData.getString("lua"));

                        String headString = data.getString("head_data");
                        int head = 0;
                        // An empty string or "[]" means no head parameters; otherwise each key of
                        // the object becomes one list row, and head counts the rows to choose
                        // between the empty placeholder and the list.
                        if (!headString.equals("") && !headString.equals("[]")) {
                            JSONObject headData = new JSONObject(headString);//Head_data
                            Iterator<String> keyList = headData.keys();
                            while (keyList.hasNext()) {
                                String key = keyList.next();
                                JSONObject jsonData = headData.getJSONObject(key);
                                headList.add(getData(key, jsonData));
                                head++;
                            }
                        }
                        if (head == 0) {
                            runOnUiThread(() -> {
                                headEmptyView.setVisibility(RelativeLayout.VISIBLE);
                                headListView.setVisibility(RecyclerView.GONE);
                            });
                        } else {
                            runOnUiThread(() -> {
                                headEmptyView.setVisibility(RelativeLayout.GONE);
                                headListView.setVisibility(RecyclerView.VISIBLE);
                            });
                        }

                        // "$" in the body text is turned into a line break before parsing, so the
                        // break lands inside the JSON string values.
                        String body_data = data.getString("body_data").replace("$", "\n");
                        int body = 0;
                        if (!body_data.equals("") && !body_data.equals("[]")) {
                            JSONObject bodyData = new JSONObject(body_data);//Body_data
                            Iterator<String> keyList = bodyData.keys();
                            while (keyList.hasNext()) {
                                String key = keyList.next();
                                JSONObject jsonData = bodyData.getJSONObject(key);
                                bodyList.add(getData(key, jsonData));
                                body++;
                            }
                        }
                        if (body == 0) {
                            runOnUiThread(() -> {
                                bodyEmptyView.setVisibility(RelativeLayout.VISIBLE);
                                bodyListView.setVisibility(RecyclerView.GONE);
                            });
                        } else {
                            runOnUiThread(() -> {
                                bodyEmptyView.setVisibility(RelativeLayout.GONE);
                                bodyListView.setVisibility(RecyclerView.VISIBLE);
                            });
                        }

                        String returnData = data.getString("return_data");
                        // The example return is pretty-printed when it parses as a JSON object and
                        // shown raw otherwise, with the "(JSON)" prefix either way.
                        returnDataView = "(JSON)" + formatJson(returnData);
                        psView = data.getString("ps").replace("$", "\n");


                        // Adapters and layout managers are attached in a single UI-thread step,
                        // once both lists are fully built.
                        runOnUiThread(() -> {
                            TextView iappView = findViewById(R.id.iappLink);
                            TextView luaView = findViewById(R.id.luaLink);
                            iappView.setText(iappDownLink);
                            luaView.setText(luaDownLink);
                            ((TextView) findViewById(R.id.returnData)).setText(returnDataView);
                            ((TextView) findViewById(R.id.ps)).setText(psView);

                            headListView.setLayoutManager(new LinearLayoutManager(instance));
                            headListView.setAdapter(new DocumentNewAdapter(headList, instance));
                            bodyListView.setLayoutManager(new LinearLayoutManager(instance));
                            bodyListView.setAdapter(new DocumentNewAdapter(bodyList, instance));
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                        }, false, msg));
                    }
                } catch (java.io.IOException e) {
                    // Network failures offer a retry that calls loadData again, which starts a
                    // fresh worker thread.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData()));
                } catch (JSONException e) {
                    // Parse failures show a fixed message with an empty retry action, so retrying
                    // does nothing.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                    }, false, getResources().getString(R.string.json_error)));
                }
                runOnUiThread(() -> {
                    Module.cardEnd(loadSpace);
                });
            }
        }.start();
    }

    /**
     * Turns one parameter entry into a row: the JSON key is the parameter name, and explanation,
     * type and is_required must all be present or JSONException is thrown.
     */
    private DocumentNewBean getData(String key, JSONObject jsonData) throws JSONException {
        DocumentNewBean data = new DocumentNewBean();
        data.name = key;
        data.explanation = jsonData.getString("explanation");
        data.type = jsonData.getString("type");
        String required = jsonData.getString("is_required");
        // "1" and "0" are replaced with the display words for yes and no; any other value is shown
        // unchanged.
        if (Objects.equals(required, "1")) {
            required = "是";
        } else if (Objects.equals(required, "0")) {
            required = "否";
        }
        data.required = required;
        return data;
    }

    private String formatJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // An indent of 2 spaces per nesting level.
            return jsonObject.toString(2);
        } catch (Exception e) {
            // Any input that is not a JSON object, such as an array or plain text, falls back to
            // the original string.
            return json;
        }
    }

    public void importIapp(View view) {
        // While a download is running, a further tap only shows a toast.
        if (!isDownloadIapp) {
            isDownloadIapp = true;
            Module.loadDialog(this);
            new Thread() {
                public void run() {
                    try {
                        String beforeString = My.url + "file/example/iapp/";
                        // Takes the text after the fixed example prefix, for example "demo.iApp".
                        // If the link lacks the prefix, or is null, the resulting exception lands
                        // in the catch and shows the import-failed toast.
                        String FileInfo = iappDownLink.split(beforeString)[1];
                        // Cuts at ".iApp", so "demo.iApp" gives the target name "demo".
                        String FileName = FileInfo.split(".iApp")[0];//文件名
                        // Rejects any name containing a ".." path segment, so neither the download
                        // path nor the target can leave its base folder.
                        if (hasParentReference(FileInfo) || hasParentReference(FileName))
                            throw new IOException("文件名无效");

                        String file = My.iAppPath + FileName;
                        // An existing target is never overwritten; the user is only told it
                        // already exists.
                        if (new File(file).exists()) {
                            runOnUiThread(() -> Module.ta(instance, "文件已存在"));
                        } else {
                            String path = My.path + "/" + FileInfo;
                            if (Module.download(iappDownLink, path)) {
                                // When importFile returns false, no toast is shown.
                                if (importFile(path, file))
                                    runOnUiThread(() -> Module.ta(instance, "导入成功"));
                            } else
                                runOnUiThread(() -> Module.ta(instance, "下载失败"));
                        }
                    } catch (Exception e) {
                        runOnUiThread(() -> Module.ta(instance, "导入失败"));
                    }
                    // Reached after both success and failure, so a later tap can start a new
                    // download.
                    isDownloadIapp = false;
                    Module.endDialog();
                }
            }.start();
        } else {
            Module.ta(instance, "文件正在下载，请勿重复下载");
        }
    }

    public void importLua(View view) {
        if (!isDownloadLua) {
            isDownloadLua = true;
            Module.loadDialog(this);
            new Thread() {
                public void run() {
                    try {
                        String beforeString = My.url + "file/example/lua/";
                        String FileInfo = luaDownLink.split(beforeString)[1];
                        // Same flow as importIapp, but with the lua prefix, the ".alp" suffix and
                        // LuaPath; the archive is always unpacked directly, with no Android
                        // version check.
                        String FileName = FileInfo.split(".alp")[0];//文件名
                        if (hasParentReference(FileInfo) || hasParentReference(FileName))
                            throw new IOException("文件名无效");

                        String file = My.LuaPath + FileName;
                        if (new File(file).exists()) {
                            runOnUiThread(() -> Module.ta(instance, "文件已存在"));
                        } else {
                            String path = My.path + "/" + FileInfo;
                            if (Module.download(luaDownLink, path)) {
                                if (Module.decompress(path, file))
                                    runOnUiThread(() -> Module.ta(instance, "导入成功"));
                            } else
                                runOnUiThread(() -> Module.ta(instance, "下载失败"));
                        }
                    } catch (Exception e) {
                        runOnUiThread(() -> Module.ta(instance, "导入失败"));
                    }
                    isDownloadLua = false;
                    Module.endDialog();
                }
            }.start();
        } else {
            Module.ta(instance, "文件正在下载，请勿重复下载");
        }
    }

    private static boolean hasParentReference(String name) {
        // Splits on both slash and backslash, so "a/../b" and "a\..\b" return true while "a..b"
        // returns false.
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) return true;
        }
        return false;
    }

    private boolean importFile(String filePath, String dir) throws IOException {
        // Below API 30 the archive is unpacked directly into dir, and the result of decompress is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {//低于 Android 11 时直接解压
            return Module.decompress(filePath, dir);
        }

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);/*设置intent的Action属性*/
        File file = new File(filePath);
        // The file is shared through a content URI, using the authority package name plus
        // ".provider", with read permission granted to the app that opens it.
        Uri uri = FileProvider.getUriForFile(instance, getPackageName() + ".provider", file);
        intent.setDataAndType(uri, "application/iApp");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//授权

        // If no app handles this type, the chooser itself tells the user that no app can open it.
        startActivity(Intent.createChooser(intent, "请选择对应的软件打开该附件！"));
        // Returns true as soon as the chooser starts, whether or not the user later picks an app.
        return true;
    }

    public void handoff(View view) {
        // Reopens the same entry in DocumentQuery and finishes this screen, so Back does not come
        // here; file is passed on in its camel-cased form.
        Intent intent = new Intent(DocumentQueryNew.this, DocumentQuery.class);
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
