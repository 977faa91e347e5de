/*
 * Manages the user's API encryption settings: a row of switches, each bound to a server setting
 * key, plus the private key display. onCreate walks the switch container and binds every Switch to
 * the next name in keys, storing an ApiEncryptBean per key in maps; loadData then fills the beans
 * and switches from the server. A tap on a switch sends encrypt_set from a worker thread, and the
 * bean keeps the last state the server confirmed, to which the switch returns when a request
 * fails. totalSpace is visible only while the open setting is on, and isOperate tracks the bottom
 * guide panel for back handling.
 */
package com.BrariLin.api;

import static com.BrariLin.assist.Amin.bottomEnd;
import static com.BrariLin.assist.Amin.bottomStart;
import static com.BrariLin.assist.Module.cardEnd;
import static com.BrariLin.assist.Module.dialog;
import static com.BrariLin.assist.Module.http;
import static com.BrariLin.assist.Module.requestErrorView;
import static com.BrariLin.assist.Module.ta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.BrariLin.bean.ApiEncryptBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiEncrypt extends AppCompatActivity {
    /**
     * The order must match the order in which getAllSwitches meets Switch views, depth first: the
     * n-th Switch found is bound to keys[n].
     */
    private final String[] keys = new String[]{"open","request_encrypt","return_encrypt","kami_create_request","kami_use_request","document_add_request",
            "check_vip_return","kami_use_return","kami_create_return","document_query_return"};
    /**
     * Next free position in keys, shared across the recursive calls. It only lines up when
     * getAllSwitches runs once, and more than ten Switches would index past the end of keys.
     */
    private int index = 0;
    /**
     * isUnfold tracks whether the per-interface section is expanded; isOperate tracks whether the
     * guide panel is open, which onBackPressed checks.
     */
    private boolean isUnfold = false,isOperate = false;
    private LinearLayout space,totalSpace;
    /**
     * Key name to bean; the bean's isOpen is the last state confirmed by the server, not
     * necessarily what the switch currently shows.
     */
    private Map<String, ApiEncryptBean> maps;
    private Activity instance;
    private final String URL = My.url + "main/backend/Api.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_encrypt);
        instance = this;
        totalSpace = findViewById(R.id.totalSpace);
        space = findViewById(R.id.space);
        // Both stay hidden until loadData reports open as on, or until the user expands the
        // per-interface section.
        totalSpace.setVisibility(View.GONE);
        space.setVisibility(View.GONE);

        maps = new HashMap<>();
        getAllSwitches((ViewGroup) findViewById(R.id.switchSpace));
        loadData();
    }

    // 获取所有的switch
    private void getAllSwitches(ViewGroup parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            if (view instanceof Switch) {
                ApiEncryptBean apiEncryptBean = new ApiEncryptBean();
                apiEncryptBean.aSwitch = (Switch) view;
                apiEncryptBean.aSwitch.setTag(keys[index]);
                // The tag carries the key, so check can find the bean from the clicked view alone.
                apiEncryptBean.aSwitch.setOnClickListener(this::check);
                maps.put(keys[index],apiEncryptBean);
                index++;
            } else if (view instanceof ViewGroup) {
                // Recurses into nested containers, so Switches can sit at any depth under
                // switchSpace.
                getAllSwitches((ViewGroup) view);
            }
        }
    }

    // 请求数据
    private void loadData(){
        GifImageView load = findViewById(R.id.load);
        load.setImageResource(R.drawable.load);
        RelativeLayout loadSpace = findViewById(R.id.loadSpace);
        loadSpace.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                try {
                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","api_encrypt")
                            .build();

                    String response = http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(response);

                    int code = jsonObject.getInt("code");

                    if(code == 1){
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        Iterator<String> iterator = data.keys();
                        while(iterator.hasNext()){
                            String key =  iterator.next();
                            // Reply keys with no bound switch, such as private_key, are skipped;
                            // only the string "1" counts as on, so "0" or any other value leaves
                            // the switch off.
                            if(maps.containsKey(key)){
                                boolean isOpen = data.getString(key).equals("1");
                                // The bean is updated before the UI post, so a later tap toggles
                                // from the loaded value.
                                Objects.requireNonNull(maps.get(key)).isOpen = isOpen;
                                runOnUiThread(() -> {
                                    Objects.requireNonNull(maps.get(key)).aSwitch.setChecked(isOpen);
                                    // Only shows totalSpace here, since it starts hidden in
                                    // onCreate.
                                    if(key.equals("open") && isOpen){
                                        totalSpace.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                        String privateKey = data.getString("private_key");
                        runOnUiThread(()->{
                           TextView key = findViewById(R.id.privateKey);
                           // An empty key is replaced by placeholder text.
                           if(privateKey.equals("")){
                               key.setText("未设置私钥");
                           }else{
                               key.setText(privateKey);
                           }
                        });
                    }else{
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> ta(instance,msg));
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> requestErrorView(findViewById(R.id.contentSpace),()-> loadData()));
                } catch (JSONException e) {
                    runOnUiThread(() -> requestErrorView(findViewById(R.id.contentSpace),()->{},false,getResources().getString(R.string.json_error)));
                }
                // cardEnd runs after success and after either caught failure alike.
                runOnUiThread(()-> cardEnd(loadSpace));
            }
        }.start();
    }

    public void  handoff(View v){
        Intent intent = new Intent(this,ApiEncryptLegacy.class);
        startActivity(intent);
        // Finishing means back from the legacy screen does not return here.
        finish();
    }

    // 二次开发指南
    public void apiEncryptTeach(View v){
        // Set before the panel opens, so a back press closes the panel instead of the screen.
        isOperate = true;
        bottomStart(findViewById(R.id.operateSpace),findViewById(R.id.operateLayout));
    }

    // 关闭操作演示页面
    public void operateEnd(View v){
        isOperate = false;
        bottomEnd(findViewById(R.id.operateSpace),findViewById(R.id.operateLayout));
    }

    // 前往iApp教程
    public void iApp(View v){
        Intent intent = new Intent(this,ApiEncryptTeach.class);
        // ApiEncryptTeach gets 3 under "key" here and 4 from lua, which is what tells the two
        // launches apart. The panel is then closed; operateEnd accepts null because it never reads
        // its view.
        intent.putExtra("key",3);
        startActivity(intent);
        operateEnd(null);
     }

    public void lua(View v){
        Intent intent = new Intent(this,ApiEncryptTeach.class);
        intent.putExtra("key",4);
        startActivity(intent);
        operateEnd(null);
    }

    public void sdk(View v){
        startActivity(new Intent(instance,Sdk.class));
    }

    // 重置私钥
    public void reset(View v){
        dialog(this, "确定要重置私钥？", () -> {
            new Thread(){
                @Override
                public void run() {
                    try {
                        RequestBody requestBody = new HttpBody()
                                .add("user",My.user)
                                .add("command","reset_key")
                                .build();

                        String response = http(URL,requestBody);
                        System.out.println(response);
                        JSONObject jsonObject = new JSONObject(response);

                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            ta(instance,msg);
                            if(code == 1){
                                // getString throws the checked JSONException inside this lambda,
                                // so it needs its own catch; on success the new key replaces the
                                // one shown.
                                try {
                                    String key = jsonObject.getString("data");
                                    TextView keyView = findViewById(R.id.privateKey);
                                    keyView.setText(key);
                                } catch (JSONException e) {
                                    runOnUiThread(() -> ta(instance,"请求数据加载失败"));
                                }
                            }
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> ta(instance,"请检查网络连接"));
                    } catch (JSONException e) {
                        runOnUiThread(() -> ta(instance,"请求数据加载失败"));
                    }
                }
            }.start();
        },"重置");
    }

    // 展开单独接口页面
    public void unfold(View v){
        isUnfold = !isUnfold;
        // v must be a TextView, because its label alternates between the hide and expand texts.
        TextView textView = (TextView) v;
        if(isUnfold){
            space.setVisibility(View.VISIBLE);
            textView.setText("隐藏单独接口设置");
        }else{
            space.setVisibility(View.GONE);
            textView.setText("展开单独接口设置");
        }
    }

    //改变加密状态
    public void check(View v){
        new Thread() {
            @Override
            public void run() {
                // The bean is found through the view's tag; maps is filled only during onCreate,
                // so this lookup sees the same beans on every tap.
                String key = (String) v.getTag();
                ApiEncryptBean bean = maps.get(key);
                try {
                    // Requests the opposite of the confirmed state rather than reading the switch,
                    // which the click has already flipped. For example, if bean.isOpen is false,
                    // value 1 is sent, and on code 1 isOpen becomes true.
                    int open = bean.isOpen?0:1;

                    RequestBody requestBody = new HttpBody()
                            .add("user",My.user)
                            .add("command","encrypt_set")
                            .add("key",key)
                            .add("value",String.valueOf(open))
                            .build();

                    String response = http(URL,requestBody);
                    JSONObject jsonObject = new JSONObject(response);

                    int code = jsonObject.getInt("code");

                    // The bean is updated only when the server returns code 1; otherwise the switch
                    // is set back to the bean's state.
                    if(code == 1){
                        runOnUiThread(() -> {
                            bean.isOpen = open == 1; // 将int类型转为boolean
                            ((Switch)v).setChecked(bean.isOpen);
                            // Turning open on shows totalSpace and turning it off hides it; other
                            // keys leave it alone.
                            if(key.equals("open")){
                                if(bean.isOpen){
                                    totalSpace.setVisibility(View.VISIBLE);
                                }else{
                                    totalSpace.setVisibility(View.GONE);
                                }
                            }
                        });
                    }else{
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> { ta(instance,msg); ((Switch)v).setChecked(bean.isOpen); });
                    }
                } catch (IOException e) {
                    // On network or parse failure the switch also goes back to the confirmed
                    // state.
                    runOnUiThread(() -> { ta(instance,"请检查网络连接"); ((Switch)v).setChecked(bean.isOpen); });
                } catch (JSONException e) {
                    runOnUiThread(() -> { ta(instance,"请求数据加载失败"); ((Switch)v).setChecked(bean.isOpen); });
                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Back closes the guide panel first and only finishes when the panel is not open.
        if(isOperate){
            operateEnd(null);
        }else{
            finish();
        }
    }

    public void end(View v){
        finish();
    }
}
