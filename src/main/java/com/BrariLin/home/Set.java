/*
 * Runs the settings screen, where each switch mirrors a field of My: isMusic, isShake, isRemind
 * and loginVerificationState. Toggling a switch flips its field, sets the switch, and stores "1"
 * or "0" in a small file under getFilesDir() through writeFile. Two edit boxes save text to
 * file.txt and lua.txt and update My.iAppPath and My.LuaPath only if the write succeeded. Login
 * verification is turned on by a background POST to UserSet.php and turned off by opening
 * SetLoginVerification with request code 1. Results from ReplaceUser, and the exit confirmation,
 * are handed back to the caller through setResult before finish.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 设置页面
 */
public class Set extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous Thread in setVerification, where this means the thread,
     * can still reach it.
     */
    private Activity instance;  // 本类实例
    private Switch messMusic;  // 开关消息音乐
    private Switch messShake;  // 开关消息震动
    private Switch loginVerification;  // 开关登录验证
    /**
     * Local copy of whether login verification is on. It is set from loginVerificationState, and
     * after that changes only on a server success or a request-code-1 result.
     */
    private boolean verificationState;  // 设置登录验证状态
    /**
     * Request code for ReplaceUser. SetLoginVerification uses the literal 1 instead.
     */
    private final int UPDATE_USER_CODE = 2;  // 更新账号码

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set);
        instance = this;
        messMusic = findViewById(R.id.music);
        messShake = findViewById(R.id.shake);
        loginVerification = findViewById(R.id.verification);
        EditText editIApp = findViewById(R.id.iapp);
        EditText editLua = findViewById(R.id.lua);
        // The switches are initialised from the current fields and are not read back; each toggle
        // method sets its switch itself.
        messMusic.setChecked(My.isMusic);  // 初始化消息音乐
        messShake.setChecked(My.isShake);  // 初始化消息震动
        Switch remind = findViewById(R.id.remind);  // 开关提醒
        remind.setChecked(My.isRemind);  // 初始化提醒
        loadVerification();
        // 写入配置内容
        editIApp.setText(My.iAppPath);
        editLua.setText(My.LuaPath);
    }

    /*
     * 重写回调方法
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Result from SetLoginVerification. Only a true "state" extra turns verification
                // off here. data is dereferenced, so a RESULT_OK reply must carry an intent.
                case 1:
                    if (data.getBooleanExtra("state", false)) {
                        My.loginVerificationState = 0;
                        verificationState = false;
                        loginVerification.setChecked(false);
                    }
                    break;
                // Relays one of two replies to this screen's caller. updateUser, with its
                // password, is checked before endUser, and a reply with neither keeps this screen
                // open.
                case UPDATE_USER_CODE:
                    if (data.getBooleanExtra("updateUser", false)) {
                        Intent intent = new Intent();
                        intent.putExtra("updateUser", true);
                        intent.putExtra("password", data.getStringExtra("password"));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if (data.getBooleanExtra("endUser", false)) {
                        Intent intent = new Intent();
                        intent.putExtra("endUser", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                default:
            }
        }
    }

    /*
     * 获取登陆验证状态
     */
    private void loadVerification() {
        // Any stored value other than 1 counts as off, so 0, 2 or -1 all leave the switch
        // unchecked.
        verificationState = My.loginVerificationState == 1;
        loginVerification.setChecked(verificationState);
    }

    /*
     * 开关消息音乐
     */
    public void messMusic(View view) {
        // 判断音乐设置状态
        if (My.isMusic) {
            // The field and switch change first, then writeFile stores "0" or "1" in music.txt.
            // For example, a tap while isMusic is true writes "0".
            My.isMusic = false;
            messMusic.setChecked(false);
            writeFile("0", "/music.txt");
        } else {
            My.isMusic = true;
            messMusic.setChecked(true);
            writeFile("1", "/music.txt");
        }
    }

    /*
     * 开关消息震动
     */
    public void messShake(View view) {
        // 判断震动状态
        if (My.isShake) {
            // Same pattern as messMusic, using shake.txt.
            My.isShake = false;
            messShake.setChecked(false);
            writeFile("0", "/shake.txt");
        } else {
            My.isShake = true;
            messShake.setChecked(true);
            writeFile("1", "/shake.txt");
        }
    }

    /*
     * 开关提醒
     */
    public void remind(View view) {
        // Toggles by negation and casts the clicked view to Switch, so this handler must be
        // attached to the Switch itself.
        My.isRemind = !My.isRemind;
        ((Switch) view).setChecked(My.isRemind);
        if (My.isRemind) {
            writeFile("1", "/remind.txt");
        } else {
            writeFile("0", "/remind.txt");
        }
    }

    /*
     * 写文件
     * @param content 内容
     * @param filePath 文件路径
     */
    private boolean writeFile(String content, String filePath) {
        // File(parent, child) resolves the child inside the parent, so both "/music.txt" and
        // "file.txt" land directly in the app's files directory.
        File file = new File(getFilesDir(), filePath);
        // FileWriter replaces any earlier contents, and try-with-resources closes it on both
        // paths. An IOException shows its message and returns false.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);  // 向文件写入内容
            return true;
        } catch (IOException e) {
            Module.ta(instance, "文件写入失败:" + e.getMessage());
            return false;
        }
    }

    /*
     * 用户协议
     */
    public void protocol(View view) {
        startActivity(new Intent(instance, Protocol.class));
    }

    /*
     * 披露规则
     */
    public void rule(View view) {
        startActivity(new Intent(instance, Rule.class));
    }

    /*
     * 关于我们
     */
    public void about(View view) {
        startActivity(new Intent(this, About.class));
    }

    /*
     * 设置密码
     */
    public void setPassword(View view) {
        startActivity(new Intent(instance, SetPassword.class));
    }

    /*
     * 设置登陆验证
     */
    public void setVerification(View view) {
        // 判断登录验证状态
        if (verificationState) {
            // While verification is on, the switch stays checked. It is cleared only when
            // SetLoginVerification returns state true under request code 1.
            loginVerification.setChecked(true);  // 设置开关状态
            startActivityForResult(new Intent(instance, SetLoginVerification.class), 1);
        } else {
            // Turning verification on needs a network call, so it runs off the UI thread. The view
            // is updated only through runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Posts user, command login_verification and state 1 to UserSet.php. The
                        // reply must be JSON with integer "code" and string "msg".
                        String response = Module.http(
                                My.url + "main/user/UserSet.php",
                                new HttpBody().add("user", My.user).
                                        add("command", "login_verification").
                                        add("state", "1").
                                        build()
                        );
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        String msg = json.getString("msg");
                        // code 1 means accepted. Only then are the field and My updated; the
                        // switch is set from the field after every answer.
                        if (code == 1) {
                            verificationState = true;
                            My.loginVerificationState = 1;
                        } else {
                            runOnUiThread(() -> Module.ta(instance, msg));  // 吐司信息
                        }
                    } catch (IOException i) {
                        runOnUiThread(() -> Module.ta(instance, "请检查网络连接"));
                    } catch (JSONException j) {
                        runOnUiThread(() -> Module.ta(instance, "请求数据加载失败"));
                    }
                    // After a non-1 code or either exception, verificationState is still false.
                    // The switch the tap may have checked therefore goes back to unchecked.
                    runOnUiThread(() -> loginVerification.setChecked(verificationState));
                }
            }.start();
        }
    }

    /*
     * 保存爱派适内容
     */
    public void saveIApp(View view) {
        // 转换编辑框
        EditText editIApp = findViewById(R.id.iapp);
        // Empty text is rejected. Otherwise the text is saved to file.txt, and My.iAppPath changes
        // only if writeFile returned true.
        String str = String.valueOf(editIApp.getText());
        if (str.equals("")) {
            Module.ta(instance, "不能为空");  // 显示信息
        } else {
            boolean b = writeFile(str, "file.txt");  // 写入内容
            if (b) {
                Module.ta(instance, "保存成功");
                My.iAppPath = str;
            } else {
                Module.ta(instance, "保存失败");
            }
        }
    }

    /*
     * 保存脚本内容
     */
    public void saveLua(View view) {
        // 转换编辑框
        EditText editLua = findViewById(R.id.lua);
        // Same checks as saveIApp, writing lua.txt and updating My.LuaPath.
        String str = String.valueOf(editLua.getText());
        if (str.equals("")) {
            Module.ta(instance, "不能为空");  // 显示信息
        } else {
            boolean b = writeFile(str, "lua.txt");  // 写入内容
            if (b) {
                Module.ta(instance, "保存成功");
                My.LuaPath = str;
            } else {
                Module.ta(instance, "保存失败");
            }
        }
    }

    /*
     * 更换用户
     */
    public void replaceUser(View view) {
        // The reply is handled in the UPDATE_USER_CODE branch of onActivityResult.
        startActivityForResult(
                new Intent(this, ReplaceUser.class),
                UPDATE_USER_CODE);
    }

    /*
     * 退出用户
     */
    public void endUser(View view) {
        // Confirming sends back the same endUser extra that onActivityResult relays from
        // ReplaceUser. Cancelling only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要退出当前账号吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    Intent intent = new Intent();  // 意图
                    intent.putExtra("endUser", true);
                    setResult(RESULT_OK, intent);
                    finish();
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();  // 创建弹窗
        dialog.show();  // 显示弹窗
        // AlertDialog creates its buttons when shown, so getButton is called after show() to
        // colour them.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FF4181"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#CCCCCC"));
    }

    /*
     * 结束页面
     */
    public void end(View view) {
        finish();
    }
}
