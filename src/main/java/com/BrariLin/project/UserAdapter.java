/*
 * Lists the saved accounts and lets the user switch to one or delete one. Each row is bound from a
 * UserBean, and the host Activity is cast to ReplaceUser, whose shared flags gate every action:
 * isUpdate is true while a switch is running, and isSet picks delete mode (true) or switch mode
 * (false). A switch logs in on a worker thread with the stored user and password. On success it
 * stores the token and user in My, rewrites login.txt and calls updateUser. Deleting removes the
 * account from the user table in sql.db and then from data.
 */
package com.BrariLin.project;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.ReplaceUser;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.HolderView> {
    /**
     * Public and mutated here: the delete action removes entries and the switch action flips
     * isLoad on them.
     */
    public List<UserBean> data;
    private Context context;
    private View view;
    /**
     * Delete-icon URL, built from My.url when the adapter is created.
     */
    private final String img = My.url + "file/public/delete.png";
    public UserAdapter(List<UserBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public HolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.user_list, null);
        return new HolderView(view);
    }

    /**
     * Caches the row's child views once per holder, so binding does not repeat findViewById.
     */
    public class HolderView extends RecyclerView.ViewHolder{
        private ImageView head;
        private ImageView delete;
        private TextView name;
        private TextView user;
        private ImageView img;
        private LinearLayout space;
        private LinearLayout addSpace;
        private LinearLayout userSpace;
        private GifImageView load;
        public HolderView(@NonNull View itemView) {
            super(itemView);
            head = itemView.findViewById(R.id.head);
            delete = itemView.findViewById(R.id.delete);
            name = itemView.findViewById(R.id.name);
            user = itemView.findViewById(R.id.user);
            space = itemView.findViewById(R.id.space);
            addSpace = itemView.findViewById(R.id.addSpace);
            img = itemView.findViewById(R.id.img);
            load = itemView.findViewById(R.id.load);
            userSpace = itemView.findViewById(R.id.userSpace);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull HolderView view, int position) {
        Glide.with(context).load(data.get(position).head).into(view.head);
        Glide.with(context).load(img).into(view.delete);
        String user = data.get(position).user;
        view.user.setText(user);
        view.name.setText(data.get(position).name);
        // type "1" marks the add-account entry; the else branch clears the image because holders
        // are recycled and could still show another row's add icon.
        if(data.get(position).type.equals("1")){
            Glide.with(context).load(My.url + "file/public/add3.png").into(view.img);
            view.addSpace.setVisibility(View.VISIBLE);
        }else{
            Glide.with(context).clear(view.img);
            view.addSpace.setVisibility(View.GONE);
        }
        if(data.get(position).isDelete){
            view.delete.setVisibility(View.VISIBLE);
        }else{
            view.delete.setVisibility(View.INVISIBLE);
        }
        // Runs after the isDelete check, so while a row is loading its delete icon stays hidden
        // even in delete mode.
        if(data.get(position).isLoad){
            view.delete.setVisibility(View.INVISIBLE);
            view.load.setImageResource(R.drawable.loading);
            view.load.setVisibility(View.VISIBLE);
        }else{
            view.load.setVisibility(View.INVISIBLE);
        }
        // userSpace marks the account that is currently logged in, found by comparing with
        // My.user.
        if(user.equals(My.user)){
            view.userSpace.setVisibility(View.VISIBLE);
        }else{
            view.userSpace.setVisibility(View.GONE);
        }
        view.space.setOnClickListener(v -> { //切换账号
            Activity activity = (Activity) view.itemView.getContext();
            ReplaceUser replaceUser = (ReplaceUser)activity;
            // Tapping the current account, or any row while a switch is running, does nothing.
            if(data.get(position).user.equals(My.user) || replaceUser.isUpdate){
                return;
            }
            // The add-account entry does not log in; after confirmation it ends the current
            // session through endUser.
            if(data.get(position).type.equals("1")){
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("确定要退出当前账号添加新账号吗？")
                        .setPositiveButton("确定", (dialog, which) -> {
                            replaceUser.endUser();
                        })
                        .setNegativeButton("取消", (dialog, which) -> {
                            dialog.dismiss();
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                // The buttons are looked up after show(), when the dialog has created them.
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setTextColor(Color.parseColor("#FF4181"));
                Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setTextColor(Color.parseColor("#CCCCCC"));
            }else{
                // Switching is only allowed outside delete mode; in delete mode the tap is
                // ignored.
                if(!replaceUser.isSet){
                    // Both flags are set on the UI thread before the thread starts, so a second
                    // tap returns early and the rebind shows the spinner at once.
                    replaceUser.isUpdate = true;
                    data.get(position).isLoad = true;
                    notifyItemChanged(position);
                    // Device model, brand and SDK level joined with no separator, passed as the
                    // last argument of Module.http.
                    String agent = Build.MODEL + Build.BRAND + Build.VERSION.SDK_INT;
                    new Thread(){
                        @Override
                        public void run() {
                            try{
                                String url = My.url + "main/user/Login.php";
                                // position is the one captured when this row was bound.
                                String user = data.get(position).user;
                                String password = data.get(position).password;
                                // The request key is the MD5 of user + password + My.key; a
                                // missing digest algorithm lands in the NoSuchAlgorithmException
                                // handler below.
                                String key = Module.md5(user + password + My.key);
                                String s = Module.http(url, new HttpBody()
                                        .add("user", user)
                                        .add("password", password)
                                        .add("key", key).build(), agent);
                                // The reply must be JSON with an integer code; a body that fails
                                // to parse goes to the JSONException handler.
                                JSONObject object = new JSONObject(s);
                                int code = object.getInt("code");
                                activity.runOnUiThread(() -> {
                                    // Only code 1 counts as success; any other value ends the
                                    // session through endUser.
                                    if(code == 1){
                                        Module.ta(activity,"切换成功");
                                        try{
                                            // If the token is missing, the JSONException handler
                                            // only toasts, and My, login.txt and updateUser are
                                            // left untouched.
                                            String token = object.getString("token");
                                            My.token = token;
                                            My.user = user;
                                            File file = new File(activity.getFilesDir(), "login.txt");
                                            // login.txt holds Module.bytes of "user|password";
                                            // FileWriter replaces any earlier contents.
                                            String data = Module.bytes(user + "|" + password);
                                            try (FileWriter writer = new FileWriter(file)) {
                                                writer.write(data);
                                            }catch (IOException e){
                                                Toast.makeText(activity, "登录信息写入失败，请检查存储权限是否开启", Toast.LENGTH_SHORT).show();
                                            }
                                            replaceUser.updateUser(password);
                                        }catch (JSONException e){
                                            Toast.makeText(activity, "Token截取失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }else{
                                        // This code already runs on the UI thread, so endUser is
                                        // called directly right after the toast is queued.
                                        replaceUser.runOnUiThread(() -> Module.ta(activity, "身份验证已过期，请重新登录"));
                                        replaceUser.endUser();
                                    }
                                });
                            }catch (JSONException e){
                                activity.runOnUiThread(() -> Module.ta(activity, "请求数据加载失败"));
                            } catch (IOException e) {
                                activity.runOnUiThread(() -> Module.ta(activity, "请检查网络连接"));
                            } catch (NoSuchAlgorithmException e) {
                                activity.runOnUiThread(() -> Toast.makeText(activity, "数据加密失败", Toast.LENGTH_SHORT).show());
                            }
                            // Reached after success and after every caught error, because no
                            // handler returns. It runs on the worker thread right after the result
                            // is posted, so it can run before the posted success or failure block.
                            replaceUser.isUpdate = false;
                            data.get(position).isLoad = false;
                            // Rebinding must happen on the UI thread, so the row that hides the
                            // spinner is posted there.
                            activity.runOnUiThread(() -> notifyItemChanged(position));
                        }
                    }.start();
                }
            }
        });
        view.delete.setOnClickListener(v -> { //删除数据
            Activity activity = (Activity)view.itemView.getContext();
            ReplaceUser replaceUser = (ReplaceUser)activity;
            // Deletion only works in delete mode and never while a switch is running.
            if(replaceUser.isUpdate || !replaceUser.isSet){
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("确定要删除该账号记录吗？")
                    .setPositiveButton("删除", (dialog, which) -> {
                        String deleteData = "DELETE FROM user WHERE user=?";
                        try{
                            // The database is opened for each delete and closed in finally, even
                            // if execSQL throws.
                            SQLiteDatabase db = activity.openOrCreateDatabase("sql.db", Context.MODE_PRIVATE, null);
                            try{
                                // Matches on the user column, so every stored row with that user
                                // name is removed.
                                db.execSQL(deleteData, new Object[]{data.get(position).user});
                            }finally{
                                db.close();
                            }
                            // Reached only when the SQL succeeds. A SQLException shows its message
                            // and leaves the list as it was. A full notifyDataSetChanged rebinds
                            // every row, so click listeners get fresh positions after the shift.
                            data.remove(position);
                            notifyDataSetChanged();
                        }catch (SQLException e){
                            Module.ta(activity, "异常:" + e.getMessage());
                        }
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        dialog.dismiss();
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setTextColor(Color.parseColor("#FF4181"));
            Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            cancelButton.setTextColor(Color.parseColor("#CCCCCC"));
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }
}
