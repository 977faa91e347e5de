/*
 * Runs an admin screen that loads the app's current version, release notes and download link from
 * one backend endpoint, lets the admin edit and publish them, and manages the uploaded install
 * package. Each network step runs on a new Thread and posts its UI changes back through
 * runOnUiThread. The fields ver, content and link hold the last loaded or published values, and
 * both the text watcher and issue compare the three input boxes against them to decide whether
 * there is anything to publish. Packages come from either an installed-app picker activity or a
 * file selector, and both routes end in uploadApk, which streams the file with progress and writes
 * the returned link into the link box. Three flags record which overlay or task is active, so the
 * back button dismisses them in order before the screen closes.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.assist.NEncrypt;
import com.BrariLin.home.App;
import com.BrariLin.interent.ProgressInterceptor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import xyz.xxin.fileselector.FileSelector;
import xyz.xxin.fileselector.beans.FileBean;
import xyz.xxin.fileselector.interfaces.OnResultCallbackListener;

public class ApiNew extends AppCompatActivity {

    private Activity instance;
    /**
     * Every request in this screen, including the upload, posts to this single address built from
     * My.url, and the command form field selects the operation.
     */
    private final String URL = My.url + "main/backend/new/Admin.php";
    private TextView issueText;     //发布按钮文字
    private GifImageView loading2;       //发布按钮加载动画
    private CardView issueSpace;      //发布版本卡片
    private EditText verEdit, contentEdit, linkEdit;    //版本信息，版本内容，下载链接输入框
    private String ver, content, link;        //版本、版本内容和下载链接
    /**
     * onBackPressed checks isApk and isSelect before isUpload, so an open package card or
     * selection sheet is closed before an upload can be offered for cancelling.
     */
    private boolean isApk = false, isSelect = false;     //是否正在显示安装包，是否正在选择
    private boolean isUpload;     //是否正在上传
    /**
     * Passed to startActivityForResult in app and checked again in onActivityResult, so only
     * results from the app picker start an upload.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 1;    //程序选择安装包回调码
    private Thread uploadThread;    //上传线程
    /**
     * Volatile because it is assigned on the upload thread and read on the UI thread when the
     * back-button dialog cancels the upload.
     */
    private volatile Call uploadCall;    //上传请求

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_new);
        // Kept as the Context that the background-thread lambdas pass to Module.ta.
        instance = this;

        //实例化部分动画和控件
        ((GifImageView) findViewById(R.id.load)).setImageResource(R.drawable.load);
        ((GifImageView) findViewById(R.id.uploadLoad)).setImageResource(R.drawable.load2);
        verEdit = findViewById(R.id.verEdit);
        contentEdit = findViewById(R.id.contentEdit);
        linkEdit = findViewById(R.id.linkEdit);
        issueSpace = findViewById(R.id.issueSpace);
        issueText = findViewById(R.id.issueText);
        loading2 = findViewById(R.id.loading2);
        //开始监听输入窗口内容变化
        updateText(verEdit);
        updateText(contentEdit);
        updateText(linkEdit);
        // The baseline fields are assigned before the boxes are filled, so once the third setText
        // runs the watcher sees all three equal and shows the unchanged colour.
        loadData();

    }

    //获取版本信息
    private void loadData() {
        //显示加载画面
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "new_query")
                            .build();
                    // The response text is parsed as a JSON object whose integer code is 1 on
                    // success.
                    String result = Module.http(URL, body);
                    JSONObject object = new JSONObject(result);
                    if (object.getInt("code") == 1) {       //如果返回值为1，成功
                        // data arrives as a JSON string, so it is parsed a second time.
                        JSONObject data = new JSONObject(object.getString("data"));
                        ver = data.getString("ver");
                        content = data.getString("content");
                        // link is stored after Module.filterLink, so both the box and the baseline
                        // hold the filtered form.
                        link = Module.filterLink(data.getString("link"));    //过滤链接
                        runOnUiThread(() -> {
                            verEdit.setText(ver);
                            contentEdit.setText(content);
                            linkEdit.setText(link);
                        });
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> Module.ta(instance, msg));
                    }
                } catch (IOException e) {
                    // A network failure replaces the content area with an error view whose retry
                    // action calls loadData again.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData()));
                } catch (JSONException e) {
                    // A malformed response also gets an error view, but its action is an empty
                    // lambda, so pressing it does not reload.
                    runOnUiThread(() -> Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                    }, false, getResources().getString(R.string.json_error)));
                }
                // Runs after success and after either caught failure, so the loading overlay is
                // closed in all of those cases.
                runOnUiThread(() -> Module.cardEnd(loadSpace));     //关闭加载画面
            }
        }.start();
    }

    //监听窗口内容变化
    private void updateText(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String _ver = verEdit.getText().toString();    //获取当前版本
                String _content = contentEdit.getText().toString();      //获取当前版本内容
                String _link = linkEdit.getText().toString();       //获取当前链接
                //如果与默认版本信息和链接相同
                if (_ver.equals(ver) && _content.equals(content) && _link.equals(link)) {
                    // Example: with the loaded ver "1.0", typing "1.01" makes _ver differ and the
                    // else branch picks light_blue; deleting back to "1.0" restores lightBlue.
                    issueSpace.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.lightBlue));
                    //默认颜色浅蓝色
                } else {
                    issueSpace.setCardBackgroundColor(ContextCompat.getColor(instance, R.color.light_blue));
                    //可发布蓝色
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //发布版本方法
    public void issue(View view) {
        String _ver = verEdit.getText().toString();    //获取当前版本
        String _content = contentEdit.getText().toString();      //获取当前版本内容
        String _link = linkEdit.getText().toString();       //获取当前链接
        // This is the same test the watcher uses. When nothing differs from the baseline the tap
        // is ignored, so no request is sent and the button never enters its loading state.
        if (_ver.equals(ver) && _content.equals(content) && _link.equals(link)) {
            return;     //如果已发布这个版本返回
        }
        // Module.loadingEnd at the end of the worker restores the button after success or after a
        // caught failure.
        Module.loadingStart(loading2, issueText, 1);    //发布按钮开始加载

        // _ver, _content and _link are read on the UI thread before the worker starts, so edits
        // made while the request runs are not sent.
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "new_set")
                            .add("ver", _ver)
                            .add("content", _content)
                            .add("link", _link)
                            .build();
                    String result = Module.http(URL, body);
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    String msg = object.getString("msg");
                    runOnUiThread(() -> {
                        // The server message is shown whatever the code.
                        Module.ta(instance, msg);
                        if (code == 1) {
                            // On success the sent values become the new baseline, so the card
                            // turns to the unchanged colour and another tap with the same text
                            // returns early.
                            ver = _ver;
                            content = _content;
                            link = _link;
                            issueSpace.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.lightBlue));
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                } catch (JSONException e) {
                    runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                }
                runOnUiThread(() -> Module.loadingEnd(loading2, issueText));      //发布按钮动画关闭
            }
        }.start();
    }

    //查询安装包方法
    public void queryApk(View view) {
        // Set before the request so the back button can close this card even while the query is
        // still running.
        isApk = true;
        Module.cardStart(findViewById(R.id.apkSpace));
        // This dialog is closed by Module.endDialog at the end of the worker, after success or
        // after a caught failure.
        Module.loadDialog(this);
        new Thread() {
            @Override
            public void run() {
                try {
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "apk_query")
                            .build();
                    String result = Module.http(URL, body);
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    //获取空布局和正常布局
                    LinearLayout dataSpace = findViewById(R.id.dataSpace);
                    LinearLayout emptySpace = findViewById(R.id.emptySpace);
                    if (code == 1) {
                        JSONObject data = new JSONObject(object.getString("data"));
                        String apkName = data.getString("name");    //获取安装包名
                        //获取安装包大小并解析
                        String apkSize = Module.size(data.getLong("size"));
                        // The displayed link is the server's link value appended to a fixed label,
                        // not a standalone address.
                        String apkLink = "安装包链接：可用线路 + " + data.getString("link");
                        runOnUiThread(() -> {
                            //把安装包名称等等填充至布局
                            ((TextView) findViewById(R.id.apkName)).setText(apkName);
                            ((TextView) findViewById(R.id.apkSize)).setText(apkSize);
                            ((TextView) findViewById(R.id.apkLink)).setText(apkLink);
                            dataSpace.setVisibility(View.VISIBLE);
                            emptySpace.setVisibility(View.GONE);
                        });
                    } else {
                        String msg = object.getString("msg");
                        runOnUiThread(() -> {
                            // The server reports a missing package with the msg value "empty" and
                            // a code other than 1. That case swaps to the empty layout instead of
                            // showing a toast.
                            if (msg.equals("empty")) {      //如果为空
                                         emptySpace.setVisibility(View.VISIBLE);
                                         dataSpace.setVisibility(View.GONE);
                                         } else {
                                         Module.ta(instance, msg);
                                         }
                        });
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

    //关闭安装包查询窗口
    public void endQuery(View view) {
        // Clearing the flag lets the next back press fall through to the select, upload or finish
        // checks.
        isApk = false;
        Module.cardEnd(findViewById(R.id.apkSpace));
    }

    //删除当前安装包
    public void delete(View view) {
        // The delete request is sent only from the action passed to Module.dialog, which is shown
        // with a confirmation question.
        Module.dialog(this, "确定要删除当前安装包吗？", () -> {
            Module.loadDialog(this);
            new Thread() {
                @Override
                public void run() {
                    try {
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", "apk_delete")
                                .build();
                        String result = Module.http(URL, body);
                        JSONObject object = new JSONObject(result);
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (code == 1) {    //如果返回码为1，空布局显示，数据布局消失
                                               findViewById(R.id.dataSpace).setVisibility(View.GONE);
                                               findViewById(R.id.emptySpace).setVisibility(View.VISIBLE);
                                               }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    Module.endDialog();
                }
            }.start();
        }, "删除");
    }

    //上传安装包
    public void upload(View view) {
        // isSelect lets the back button close this bottom sheet through endSelect.
        isSelect = true;
        Module.bottomStart(
                findViewById(R.id.selectSpace),
                findViewById(R.id.selectDialog)
        );
    }

    //关闭选择卡片
    public void endSelect(View view) {
        isSelect = false;
        Module.bottomEnd(
                findViewById(R.id.selectSpace),
                findViewById(R.id.selectDialog)
        );
    }

    //点击选择程序选择
    public void app(View view) {
        // The selection sheet closes before the picker activity opens. Passing null works because
        // endSelect never reads its View argument.
        endSelect(null);
        Intent intent = new Intent(this, App.class);
        // The result comes back in onActivityResult with path, size and name extras.
        startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
    }

    //点击文件选择
    public void file(View view) {
        endSelect(null);
        // Only apk files are listed, and only a single file can be picked.
        FileSelector.create(this)
                .addDisplayType("apk")
                .isSingle(true)
                .isOnlySelectFile(true)
                .forResult(new OnResultCallbackListener() {
                    @Override
                    public void onResult(List<FileBean> result) {
                        // With isSingle(true) the list holds one entry, so only index 0 is read.
                        FileBean bean = result.get(0);
                        // isFile is true here, so the selector's file name is used unchanged.
                        uploadApk(bean.getFile().getPath(), Module.size(bean.length()), bean.getName(), true);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Used by the app-picker route. Because isFile is false, uploadApk appends ".apk" to a
     * non-empty name.
     */
    private void uploadApk(String path, String size, String name) {
        uploadApk(path, size, name, false);
    }

    //上传安装包
    private void uploadApk(String path, String size, String name, boolean isFile) {
        //重置上传进度为“0B”
        TextView progress = findViewById(R.id.progress);
        progress.setText("0B");
        ((TextView) findViewById(R.id.total)).setText(size);
        Module.cardStart(findViewById(R.id.uploadSpace));
        // The thread only builds the request and enqueues it. OkHttp runs the call and its
        // callback on its own threads, so this thread ends before the upload does.
        uploadThread = new Thread() {
            @Override
            public void run() {
                // isUpload is set inside the thread, so it becomes true shortly after start rather
                // than when uploadApk is called.
                isUpload = true;
                File file = new File(path);
                String fileName;
                // An empty name falls back to the file's own name, a selector name is kept, and an
                // app-picker name gets the extension added; for example, "Notes" becomes
                // "Notes.apk".
                if (name.equals("")) {
                    fileName = file.getName();
                } else if (isFile) {
                    fileName = name;
                } else {
                    fileName = name + ".apk";
                }
                try {
                    // The user and command fields go into the same multipart body as the file
                    // part, using HttpBody's multipart builder.
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", "new_upload")
                            .getMultipartBuilder()
                            .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("multipart/form-data"), file))
                            .build();

                    // Called with running byte counts, but only bytesWritten is shown, converted
                    // by Module.size. The total label was already set from the size argument
                    // before the thread started.
                    ProgressInterceptor.ProgressListener progressListener = (bytesWritten, contentLength) -> {
                        String sent = Module.size(bytesWritten);
                        runOnUiThread(() -> progress.setText(sent));
                    };

                    // A separate client is built for each upload so the progress interceptor
                    // applies only here. Its 600-second write timeout is far longer than the
                    // 10-second connect and 60-second read limits.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .addInterceptor(new ProgressInterceptor(progressListener))
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(600, TimeUnit.SECONDS)    //初始化OkHttpClient
                            .build();

                    // The token header comes from My.token.
                    Request request = new Request.Builder()
                            .url(URL)
                            .addHeader("token", My.token)
                            .post(body)
                            .build();
                    uploadCall = client.newCall(request);
                    // Each callback closes the upload card on the UI thread, whether the call
                    // failed, succeeded or returned an error code.
                    uploadCall.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(() -> {
                                Module.ta(instance, "文件上传失败");
                                endUpload();
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                // The response text goes through NEncrypt.decode before JSON
                                // parsing.
                                String result = NEncrypt.decode(response.body().string());
                                JSONObject object = new JSONObject(result);
                                int code = object.getInt("code");
                                String msg = object.getString("msg");
                                runOnUiThread(() -> Module.ta(instance, msg));
                                if (code == 1) {
                                    // On success data holds the new download link. It replaces
                                    // both the link field and the box, and the watcher then
                                    // compares against this new value.
                                    link = object.getString("data");
                                    runOnUiThread(() -> linkEdit.setText(link));
                                }
                            } catch (IOException e) {
                                runOnUiThread(() -> Module.ta(instance, "上传失败，请检查网络连接"));
                            } catch (JSONException e) {
                                runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                            }
                            // Runs after success and after either caught failure.
                            runOnUiThread(() -> endUpload());
                        }
                    });
                } catch (JSONException e) {

                }
            }
        };
        uploadThread.start();
    }

    private void endUpload() {
        // Clearing isUpload lets later back presses reach finish.
        isUpload = false;
        Module.cardEnd(findViewById(R.id.uploadSpace));
    }

    //选择程序选择回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns without RESULT_OK and starts nothing.
        if (requestCode == FILE_CHOOSER_RESULT_CODE && resultCode == RESULT_OK) {
            uploadApk(data.getStringExtra("path"), data.getStringExtra("size"),
                    data.getStringExtra("name"));
        }
    }

    @Override
    public void onBackPressed() {
        // The package card, then the selection sheet, then an active upload are each dismissed
        // before the activity can finish.
        if (isApk) {
            endQuery(null);
        } else if (isSelect) {
            endSelect(null);
        } else if (isUpload) {
            Module.dialog(this, "正在上传文件，确定要停止上传吗？",
                    () -> {
                        endUpload();
                        // The upload card is closed first, then the worker thread is interrupted
                        // and the upload request is cancelled.
                        uploadThread.interrupt();
                        // uploadCall is null when back is pressed before the upload thread has
                        // enqueued the request.
                        if (uploadCall != null) {
                            uploadCall.cancel();
                        }
                    });
        } else {
            finish();
        }
    }

    //结束窗口
    public void end(View view) {
        // Closes the screen directly, without the overlay checks or the upload confirmation that
        // onBackPressed performs.
        finish();
    }
}
