/*
 * Lists the accounts stored in the local SQLite file sql.db, newest id first, through UserAdapter,
 * followed by one extra entry of type "1". Rows are copied column by column into JSON, then turned
 * into maps, then into UserBean objects. set switches a management mode that flags the rows that
 * can be deleted. endUser and updateUser return a result to the caller and close the screen.
 */
package com.BrariLin.home;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.UserAdapter;
import com.BrariLin.project.UserBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplaceUser extends AppCompatActivity {
    /**
     * isSet records whether management mode is on. isUpdate is never set in this class, and set
     * does nothing while it is true.
     */
    public boolean isSet = false, isUpdate = false;
    private UserAdapter myListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replace_user);

        overridePendingTransition(R.anim.scale_up, R.anim.fade_out);

        RecyclerView list = findViewById(R.id.list);

        SQLiteDatabase file = null;
        Cursor cursor = null;
        try {
            file = openOrCreateDatabase("sql.db", MODE_PRIVATE, null);
            // Rows come newest id first, so the most recently stored account is listed at the top.
            cursor = file.rawQuery("SELECT * FROM user ORDER BY id DESC", null);
            List<UserBean> data = new ArrayList<>();
            if (cursor.getCount() > 0) {
                JSONArray jsonArray = new JSONArray();
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject jsonObject = new JSONObject();
                        // Every column is read as a string, and SQL NULL becomes "", so map values
                        // for existing columns are never null.
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            String columnValue = cursor.getString(i);
                            if (columnValue == null)
                                columnValue = "";
                            jsonObject.put(columnName, columnValue);
                        }
                        jsonArray.put(jsonObject);
                    } while (cursor.moveToNext());
                }
                String json = jsonArray.toString();

                Gson gson = new Gson();
                // Map keys are the table's column names; a name that is not a column makes get
                // return null.
                List<Map<String, String>> userList = gson.fromJson(json, new TypeToken<List<Map<String, String>>>() {
                }.getType());

                for (Map<String, String> userMap : userList) {
                    UserBean user = new UserBean();
                    user.head = userMap.get("head");
                    user.user = userMap.get("user");
                    user.name = userMap.get("name");
                    user.password = userMap.get("password");
                    // Stored accounts get type "", which set uses to tell them apart from the
                    // trailing entry.
                    user.type = "";
                    data.add(user);
                }
            }

            // The trailing entry of type "1" is added even when the table is empty, so the list
            // always has at least one item.
            UserBean user = new UserBean();
            user.type = "1";
            data.add(user);

            list.setLayoutManager(new LinearLayoutManager(ReplaceUser.this));
            myListAdapter = new UserAdapter(data, ReplaceUser.this);
            list.setAdapter(myListAdapter);
        } catch (JSONException e) {
            // On a parse failure the adapter is never created, and only the toast appears.
            Module.ta(this, "数据解析失败，请检查本地文件是否受损");
        } finally {
            // Cursor and database are closed whether loading succeeds or fails.
            if (cursor != null)
                cursor.close();
            if (file != null)
                file.close();
        }
    }

    // 设置
    public void set(View view) {
        // Switches the button label and the isDelete flag on every row except the trailing "1"
        // entry and the signed-in account (My.user), so the current account is never flagged. Then
        // it redraws the list.
        if (!isUpdate) {
            TextView set = findViewById(R.id.set);
            if (isSet) {
                isSet = false;
                set.setText("管理");

                for (int i = 0, new_size = myListAdapter.data.size(); i < new_size; i++) {
                    // type is tested first, so the short-circuit skips user.equals on the trailing
                    // entry, whose user field is not set here.
                    if (!myListAdapter.data.get(i).type.equals("1") && !myListAdapter.data.get(i).user.equals(My.user))
                        myListAdapter.data.get(i).isDelete = false;
                }

                myListAdapter.notifyDataSetChanged();
            } else {
                isSet = true;
                set.setText("取消");

                for (int i = 0, new_size = myListAdapter.data.size(); i < new_size; i++) {
                    if (!myListAdapter.data.get(i).type.equals("1") && !myListAdapter.data.get(i).user.equals(My.user))
                        myListAdapter.data.get(i).isDelete = true;
                }

                myListAdapter.notifyDataSetChanged();
            }
        }
    }

    // 结束
    public void endUser() {
        // Returns endUser = true with RESULT_OK to the calling activity.
        Intent userIntent = new Intent();
        userIntent.putExtra("endUser", true);
        setResult(RESULT_OK, userIntent);
        finish();
    }

    // 更新
    public void updateUser(String password) {
        // Returns updateUser = true together with the given password.
        Intent userIntent = new Intent();
        userIntent.putExtra("updateUser", true);
        userIntent.putExtra("password", password);
        setResult(RESULT_OK, userIntent);
        finish();
    }

    public void end(View v) {
        finish();
    }
}
