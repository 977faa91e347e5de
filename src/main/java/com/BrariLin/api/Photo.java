/*
 * Runs the image-hosting screen: two fragments share the layout, the first listing the top level
 * and the second the inside of one directory, and isDir records which one is showing. Each server
 * action posts a form with "user" and "command" to the one endpoint on a worker thread, reads
 * "code" and "msg" from the JSON reply, then on the UI thread shows msg and, only when code is 1,
 * reloads or updates the visible fragment. The public fields about the selected item are only read
 * here, so they must already hold that item before rename, delete, details, copy or access calls.
 * Boolean flags track each open bottom panel and card dialog so that the back key closes them one
 * at a time in a fixed order.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.fragment.PhotoFragment1;
import com.BrariLin.fragment.PhotoFragment2;
import com.BrariLin.interent.GlideEngine;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends AppCompatActivity {

    private Context context;
    private Activity instance;
    private RecyclerView rv;
    public PhotoFragment1 fragment1;
    public PhotoFragment2 fragment2;
    /**
     * All requests go to this one address and differ only in their "command" field, for example
     * open_photo, upload, create_dir, file_set, file_delete and delete_every.
     */
    private final String URL = My.url + "main/photo/Admin.php";
    /**
     * Each flag is set when its bottom panel or card dialog opens and cleared when it closes;
     * onBackPressed tests them in order to pick what to close.
     */
    private boolean isOperate, isDialog, isDirOperate, isFileOperate, isDialog2, isDialog3;
    /**
     * Details of the selected item. fileId and fileType are sent to the server, and a fileType of
     * "dir" makes rename and delete close the directory panel instead of the file panel.
     */
    public String fileId, fileName, fileType, fileSize, uploadTime, fileLink;
    /**
     * Access state of the selected file: it picks which of the two access cards operateFileStart
     * shows and which label queryFile prints.
     */
    public boolean isQuery;
    /**
     * Empty at the top level; upload and deleteEvery send it as "dir_name", and returnDir resets
     * it to empty.
     */
    public String dirName = "";
    public int searchPosition, position;
    /**
     * True while fragment2 is visible; upload, rename, delete, access and clear results go to
     * fragment2 instead of fragment1 when it is set.
     */
    public boolean isDir = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo);

        // The activity itself is kept for dialogs and toasts, and the application context for
        // Glide and system services.
        instance = this;
        context = getApplicationContext();

        ImageView operate = findViewById(R.id.operate);
        Glide.with(context)
                .load(My.url + "file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);

        rv = findViewById(R.id.rv);

        // Both fragments are added in one transaction, and the visibility of their containers
        // decides which is seen; in this class fragment2 loads data only through dirQuery and the
        // refresh paths.
        fragment1 = new PhotoFragment1();
        fragment2 = new PhotoFragment2();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment1, fragment1);
        transaction.add(R.id.fragment2, fragment2);
        transaction.commit();

    }

    /**
     * The dialog can't be cancelled and its only button finishes the activity, so the screen can't
     * be used past this prompt.
     */
    public void vipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setMessage("您暂未开通会员，无法使用图床功能")
                .setPositiveButton("确定", (dialog, id) -> Photo.this.finish())
                .setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#ffff0000"));
    }

    /**
     * Activation prompt that can't be cancelled: cancelling finishes the activity, and a network
     * or JSON failure during activation shows a toast and also finishes it.
     */
    public void openDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setMessage("您暂未激活图床功能，是否进行激活？")
                .setPositiveButton("激活", (dialog, id) -> new Thread() {
                    @Override
                    public void run() {
                        try {
                            String method = "open_photo";
                            RequestBody body = new HttpBody()
                                    .add("user", My.user)
                                    .add("command", method)
                                    .build();
                            String response = Module.http(URL, body);
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("msg");
                            // msg is shown whatever the code; only code 1 reloads the top-level
                            // list, which is the list shown before any directory is opened.
                            runOnUiThread(() -> {
                                Module.ta(instance, msg);
                                if (code == 1) {
                                    fragment1.loadData(false);
                                }
                            });
                        } catch (IOException e) {
                            runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                            finish();
                        } catch (JSONException e) {
                            runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                            finish();
                        }
                    }
                }.start())
                .setNegativeButton("取消", (dialog, id) -> Photo.this.finish())
                .setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#ffff0000"));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#CCCCCC"));
    }

    /**
     * The new-directory entry is hidden inside a directory, which matches add: it sends no
     * "dir_name" and always refreshes fragment1.
     */
    public void operateStart(View view) {
        isOperate = true;
        CardView dirSpace = findViewById(R.id.dirSpace);
        if (isDir) {
            dirSpace.setVisibility(View.GONE);
        } else {
            dirSpace.setVisibility(View.VISIBLE);
        }
        Module.bottomStart(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    public void operateEnd(View view) {
        isOperate = false;
        Module.bottomEnd(findViewById(R.id.operateSpace), findViewById(R.id.operateLayout));
    }

    public void operateDirStart() {
        isDirOperate = true;
        Module.bottomStart(findViewById(R.id.dirOperateSpace), findViewById(R.id.dirOperateLayout));
    }

    public void operateDirEnd(View view) {
        isDirOperate = false;
        Module.bottomEnd(findViewById(R.id.dirOperateSpace), findViewById(R.id.dirOperateLayout));
    }

    /**
     * Exactly one of the two access cards is made visible, picked by isQuery, before the file
     * panel slides in.
     */
    public void operateFileStart() {
        isFileOperate = true;
        CardView querySpace1 = findViewById(R.id.querySpace1);
        CardView querySpace2 = findViewById(R.id.querySpace2);
        if (isQuery) {
            querySpace1.setVisibility(View.VISIBLE);
            querySpace2.setVisibility(View.GONE);
        } else {
            querySpace1.setVisibility(View.GONE);
            querySpace2.setVisibility(View.VISIBLE);
        }
        Module.bottomStart(findViewById(R.id.fileOperateSpace), findViewById(R.id.fileOperateLayout));
    }

    public void operateFileEnd(View view) {
        isFileOperate = false;
        Module.bottomEnd(findViewById(R.id.fileOperateSpace), findViewById(R.id.fileOperateLayout));
    }

    /**
     * Without storage permission only a toast appears. Otherwise the menu closes and the album
     * opens with GIFs allowed, the puzzle menu off and compression quality 100.
     */
    public void upload(View view) {
        if (Module.checkStoragePermission(context)) {
            operateEnd(null);
            EasyPhotos.createAlbum((FragmentActivity) instance, false, new GlideEngine())
                    .setPuzzleMenu(false)
                    .setGif(true)
                    .setCompressionQuality(100)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<com.huantansheng.easyphotos.models.album.entity.Photo> photos,
                                ArrayList<String> paths, boolean isOriginal) {
                            // Only the first chosen path is uploaded; any further selections are
                            // dropped.
                            String path = paths.get(0);
                            uploadImage(path);
                        }
                    });
        } else {
            Module.ta(instance, "未开启存储权限");
        }
    }

    /**
     * The loading dialog opens before the worker thread starts and is closed after the try/catch,
     * so it ends on success, network failure or bad JSON alike.
     */
    private void uploadImage(String path) {
        Module.loadDialog(instance);
        new Thread() {
            @Override
            public void run() {
                try {
                    final String method = "upload";
                    File file = new File(path);
                    // The form fields are put on a multipart builder so the file part can be added
                    // next to them; dirName is "" at the top level.
                    MultipartBody.Builder builder = new HttpBody()
                            .add("user", My.user)
                            .add("command", method)
                            .add("dir_name", dirName)
                            .getMultipartBuilder();
                    builder.addFormDataPart(
                            "file",
                            file.getName(),
                            RequestBody.create(MediaType.parse("image/jpg"), file)
                    );
                    RequestBody body = builder.build();
                    String response = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            // Refresh of the visible list: num is reset to 0 before
                            // loadData(false), the search state is cleared and the list scrolls
                            // back to the top.
                            if (isDir) {
                                fragment2.num = 0;
                                fragment2.loadData(false);
                                fragment2.isSearch = false;
                                NestedScrollView scroll = fragment2.view.findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            } else {
                                fragment1.num = 0;
                                fragment1.loadData(false);
                                fragment1.isSearch = false;
                                NestedScrollView scroll = fragment1.view.findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                            }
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
    }

    /**
     * Opens the new-directory card and closes the operate panel under it.
     */
    public void addDir(View view) {
        isDialog = true;
        Module.cardStart(findViewById(R.id.dialogSpace));
        operateEnd(null);
    }

    /**
     * Besides closing the card, this hides the soft keyboard using the window token of the name
     * field.
     */
    public void dialogEnd(View view) {
        isDialog = false;
        Module.cardEnd(findViewById(R.id.dialogSpace));
        EditText edit = findViewById(R.id.nameEdit);
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * An empty name does nothing and shows no message; the name is read here on the UI thread
     * before the worker thread starts.
     */
    public void add(View view) {
        EditText edit = findViewById(R.id.nameEdit);
        String name = edit.getText().toString();
        if (!name.equals("")) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        String method = "create_dir";
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", method)
                                .add("name", name)
                                .build();
                        String response = Module.http(URL, body);
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            // Only on success does the card close and the field clear, so after a
                            // failure the typed name stays for another try.
                            if (code == 1) {
                                fragment1.num = 0;
                                fragment1.loadData(false);
                                fragment1.isSearch = false;
                                NestedScrollView scroll = fragment1.view.findViewById(R.id.scroll);
                                scroll.smoothScrollTo(0, 0);
                                dialogEnd(null);
                                edit.setText("");
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                }
            }.start();
        }
    }

    /**
     * Switches to the directory view and reloads fragment2 from num 0. dirName is not set here, so
     * upload and deleteEvery inside the directory send whatever dirName already holds.
     */
    public void dirQuery() {
        isDir = true;
        findViewById(R.id.fragment1).setVisibility(View.GONE);
        findViewById(R.id.fragment2).setVisibility(View.VISIBLE);
        fragment2.loadSpace.setVisibility(View.VISIBLE);
        fragment2.num = 0;
        fragment2.loadData(false);
        fragment2.isSearch = false;
        NestedScrollView scroll = fragment2.view.findViewById(R.id.scroll);
        scroll.smoothScrollTo(0, 0);
    }

    /**
     * Clearing dirName here makes later uploads and clears at the top level send an empty
     * "dir_name".
     */
    public void returnDir() {
        isDir = false;
        dirName = "";
        findViewById(R.id.fragment1).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment2).setVisibility(View.GONE);
    }

    /**
     * Wraps the one address in a list and passes index 0, so Module.loadImage gets a one-image set
     * tied to rv.
     */
    public void loadImage(String uri) {
        ArrayList<String> list = new ArrayList<>();
        list.add(uri);
        Module.loadImage(instance, list, 0, rv);
    }

    /**
     * Closes whichever operate panel matches the item type, then opens the rename card already
     * filled with the current name.
     */
    public void resetFileName(View view) {
        isDialog2 = true;
        if (fileType.equals("dir")) {
            operateDirEnd(null);
        } else {
            operateFileEnd(null);
        }
        EditText text = findViewById(R.id.fileNameEdit);
        text.setText(fileName);
        Module.cardStart(findViewById(R.id.dialogSpace2));
    }

    /**
     * Closes the rename card and hides the keyboard tied to its field.
     */
    public void dialogEnd2(View view) {
        isDialog2 = false;
        Module.cardEnd(findViewById(R.id.dialogSpace2));
        EditText edit = findViewById(R.id.fileNameEdit);
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * Nothing is sent when the new name is empty or equal to fileName. For example, renaming
     * "a.png" to "a.png" makes no request.
     */
    public void setName(View view) {
        EditText text = findViewById(R.id.fileNameEdit);
        String name = text.getText().toString();
        if (!name.equals("") && !name.equals(fileName)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        String method = "file_set";
                        RequestBody body = new HttpBody()
                                .add("user", My.user)
                                .add("command", method)
                                .add("id", fileId)
                                .add("key", "name")
                                .add("type", fileType)
                                .add("value", name)
                                .build();
                        String response = Module.http(URL, body);
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Module.ta(instance, msg);
                            if (code == 1) {
                                dialogEnd2(null);
                                // The Intent is never started; it only carries the "setName" and
                                // "name" extras to the visible fragment's updateData.
                                Intent intent = new Intent();
                                intent.putExtra("setName", true);
                                intent.putExtra("name", name);
                                if (isDir) {
                                    fragment2.updateData(intent);
                                } else {
                                    fragment1.updateData(intent);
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
        }
    }

    /**
     * Deletes the selected item of either kind: fileType goes in "type", so the same request
     * covers directories and files.
     */
    public void deleteDir(View view) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String method = "file_delete";
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", method)
                            .add("type", fileType)
                            .add("id", fileId)
                            .build();
                    String response = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            if (fileType.equals("dir")) {
                                operateDirEnd(null);
                            } else {
                                // For a file, the reply's "data" string is copied under "config"
                                // so bottomData can read the new totals from it.
                                operateFileEnd(null);
                                try {
                                    jsonObject.put("config", jsonObject.getString("data"));
                                    bottomData(jsonObject);
                                } catch (JSONException ignored) {

                                }
                            }
                            Intent intent = new Intent();
                            intent.putExtra("delete", true);
                            if (isDir) {
                                fragment2.updateData(intent);
                            } else {
                                fragment1.updateData(intent);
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
    }

    /**
     * Fills the details card from the selected-item fields; isQuery shows 可访问 (accessible) in
     * black or 不可访问 (not accessible) in red, then the file panel closes.
     */
    public void queryFile(View view) {
        TextView name = findViewById(R.id.fileName);
        name.setText(fileName);
        TextView type = findViewById(R.id.fileType);
        type.setText(fileType);
        TextView size = findViewById(R.id.fileSize);
        size.setText(fileSize);
        TextView link = findViewById(R.id.fileLink);
        link.setText(fileLink);
        TextView time = findViewById(R.id.uploadTime);
        time.setText(uploadTime);

        TextView query = findViewById(R.id.fileQuery);
        if (isQuery) {
            query.setText("可访问");
            query.setTextColor(ContextCompat.getColor(context, R.color.black));
        } else {
            query.setText("不可访问");
            query.setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        isDialog3 = true;
        Module.cardStart(findViewById(R.id.dialogSpace3));
        operateFileEnd(null);
    }

    /**
     * Only hides the details card; it has no text field, so there is no keyboard to hide.
     */
    public void dialogEnd3(View view) {
        isDialog3 = false;
        Module.cardEnd(findViewById(R.id.dialogSpace3));
    }

    public void copyLink(View view) {
        // Puts fileLink on the clipboard as plain text with the label "Label" and shows a success
        // toast.
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", fileLink);
        cm.setPrimaryClip(clip);
        Module.ta(context, "复制成功");
    }

    /**
     * Sends "0" as the new query_open value.
     */
    public void setNoQuery(View view) {
        setLock("0");
    }

    /**
     * Sends "1" as the new query_open value.
     */
    public void setCanQuery(View view) {
        setLock("1");
    }

    /**
     * Sets the selected item's "query_open" key through file_set. On success the file panel closes
     * and the fragment gets "query" as true only for status "1".
     */
    private void setLock(final String status) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String method = "file_set";
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("command", method)
                            .add("id", fileId)
                            .add("key", "query_open")
                            .add("type", fileType)
                            .add("value", status)
                            .build();
                    String response = Module.http(URL, body);
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    runOnUiThread(() -> {
                        Module.ta(instance, msg);
                        if (code == 1) {
                            operateFileEnd(null);
                            Intent intent = new Intent();
                            intent.putExtra("setQuery", true);
                            intent.putExtra("query", status.equals("1"));
                            if (isDir) {
                                fragment2.updateData(intent);
                            } else {
                                fragment1.updateData(intent);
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
    }

    /**
     * Opens the PhotoConfig screen and closes the operate panel behind it.
     */
    public void photoConfig(View view) {
        startActivity(new Intent(this, PhotoConfig.class));
        operateEnd(null);
    }

    /**
     * Asks before clearing the current location, named by dirName (empty at the top level); "取消"
     * (cancel) only dismisses.
     */
    public void deleteEvery(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setMessage("是否确定要清空当前目录？")
                .setPositiveButton("清空", (dialog, id) -> {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                String method = "delete_every";
                                RequestBody body = new HttpBody()
                                        .add("user", My.user)
                                        .add("command", method)
                                        .add("dir_name", dirName)
                                        .build();
                                String response = Module.http(URL, body);
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                runOnUiThread(() -> {
                                    Module.ta(instance, msg);
                                    if (code == 1) {
                                        if (isDir) {
                                            fragment2.num = 0;
                                            fragment2.loadData(false);
                                            fragment2.isSearch = false;
                                            NestedScrollView scroll = fragment2.view.findViewById(R.id.scroll);
                                            scroll.smoothScrollTo(0, 0);
                                        } else {
                                            fragment1.num = 0;
                                            fragment1.loadData(false);
                                            fragment1.isSearch = false;
                                            NestedScrollView scroll = fragment1.view.findViewById(R.id.scroll);
                                            scroll.smoothScrollTo(0, 0);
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
                .setNegativeButton("取消", (dialog, id) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#ffff0000"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#CCCCCC"));
        // The operate panel closes as soon as the prompt appears, whether or not the clear is
        // confirmed.
        operateEnd(null);
    }

    /**
     * "config" holds JSON as a string and is parsed a second time; "total_size" must be an int,
     * and "total_num" is shown as given.
     */
    public void bottomData(JSONObject jsonObject) throws JSONException {
        JSONObject config = new JSONObject(jsonObject.getString("config"));
        int totalSize = config.getInt("total_size");
        String totalNum = config.getString("total_num");
        // The text is set through runOnUiThread, so this method may be called from a worker thread
        // or from the UI thread.
        runOnUiThread(() -> {
            TextView num = findViewById(R.id.totalNum);
            num.setText(totalNum);
            TextView size = findViewById(R.id.totalSize);
            String str;
            // Above 1024000 bytes the size is shown in MB (2097152 gives "2.00MB"), above 1000 in
            // KB (1500 gives "1.46KB"), and otherwise in bytes (1000 gives "1000B").
            if (totalSize > 1024000) {
                str = String.format("%.2f", totalSize / 1048576.0) + "MB";
            } else if (totalSize > 1000) {
                str = String.format("%.2f", totalSize / 1024.0) + "KB";
            } else {
                str = totalSize + "B";
            }
            size.setText(str);
        });
    }

    /**
     * Back closes one layer per press in this order: operate panel, new-directory card, directory
     * panel, file panel, rename card, details card, then the directory view; only after all of
     * these does it finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (isOperate) {
            operateEnd(null);
        } else if (isDialog) {
            dialogEnd(null);
        } else if (isDirOperate) {
            operateDirEnd(null);
        } else if (isFileOperate) {
            operateFileEnd(null);
        } else if (isDialog2) {
            dialogEnd2(null);
        } else if (isDialog3) {
            dialogEnd3(null);
        } else if (isDir) {
            returnDir();
        } else {
            finish();
        }
    }

    /**
     * Close button: it leaves the directory view if one is open, otherwise it finishes, the same
     * as the last two steps of back.
     */
    public void end(View view) {
        if (isDir) {
            returnDir();
        } else {
            finish();
        }
    }

}
