/*
 * Runs the launch screen. It asks for storage write permission, prepares the import-path files,
 * then runs a 1.8-second transition while it queries the server's News.php for the version,
 * feature flags and connection settings, which it stores in static fields of My, MyService and
 * FloatingWindowService. A good reply with no forced update leads to an automatic login from
 * credentials saved in login.txt, which opens Home on success and Login otherwise. The transition
 * thread and afterLogin share isLoadLayoutSuccess and loginState under the activity's lock, so
 * whichever finishes later performs the jump. An 8-second watchdog or a network error switches
 * once to an alternate domain, and a forced update downloads the APK on a worker thread, polls its
 * progress on a second thread, then opens the system installer.
 */
package com.BrariLin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.BrariLin.assist.Config;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.assist.MyService;
import com.BrariLin.home.Home;
import com.BrariLin.home.Login;
import com.BrariLin.home.Maintain;
import com.BrariLin.interent.NetworkUtils;
import com.BrariLin.project.FloatingWindowService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends AppCompatActivity {
    /**
     * The activity itself, used as the Context inside lambdas posted from worker threads.
     */
    private Activity instance;
    /**
     * Download percentage from 0 to 100, written by the download thread and read by the polling
     * thread; volatile so the poller sees each new value.
     */
    private volatile int progress = 0;
    /**
     * Set in the download thread's finally block, so the poller stops after a failure as well as
     * after success.
     */
    private volatile boolean isDownloadEnd;
    /**
     * Login result waiting for the transition to end: 0 means none yet, 1 means go to Login, 2
     * means go to Home.
     */
    private int loginState = 0;
    /**
     * Password read from login.txt, passed to Home as an extra.
     */
    private String password = "";
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    /**
     * Becomes true once the 1.8 s transition delay has passed; read and written under the
     * activity's lock together with loginState.
     */
    private boolean isLoadLayoutSuccess;
    /**
     * Set by the first News.php reply with code 1 or -1, so a reply from a second line is ignored
     * and the watchdog does not switch lines.
     */
    private boolean isRequestSuccess;
    /**
     * Set before the first switch to an alternate line; the IOException handler and the watchdog
     * both check it, so later triggers only show a message or do nothing.
     */
    private boolean isUpdateUrl;
    /**
     * True after the user has been sent to the unknown-sources settings; onRestart then retries
     * the install, and a second refusal shows a message instead of reopening the settings.
     */
    private boolean isGetInstallPermission;
    /**
     * False while the permission dialog is pending; in that case onCreate does not start, and
     * onRequestPermissionsResult or onRestart starts instead.
     */
    private boolean isGetWritePermission;
    /**
     * Installer URL from the news reply; download falls back to a path under My.url when it is
     * null or empty.
     */
    private String apkLink;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = MainActivity.this;
        // Immersive-sticky mode keeps the navigation bar hidden until the user swipes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); //隐藏导航栏
        Module.show(this);
        // Must run before the check below, because it decides isGetWritePermission.
        getWritePermission();
        // Only touches files in the app's internal directory, so it runs before the permission
        // result arrives.
        showImportPath();
        if (isGetWritePermission){
            start();
        }
    }
    private void start(){
        // All three steps start threads and return at once, so the transition, the first request
        // and the watchdog run concurrently.
        request(My.url);//初始化域名
        loadLayout();//加载过度动画
        request();//请求超时判断
    }
    private void loadLayout(){
        new Thread(){
            @Override
            public void run() {
                try {
                    // Minimum time the transition is shown, even when login finishes earlier.
                    Thread.sleep(1800);
                    synchronized (MainActivity.this) {
                        isLoadLayoutSuccess = true;
                        // When loginState is still 0, login has not finished yet, and afterLogin
                        // will navigate once it does.
                        if (loginState==2){//登录成功
                            home();
                        }else if (loginState==1){
                            login();
                        }
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }
    /**
     * Fetches News.php from the given base URL on a new thread. Code 1 is a normal reply, -1 opens
     * the Maintain screen with the server message, and any other code only shows that message.
     */
    private void request(String url){
        new Thread(){
            @Override
            public void run() {
                try {
                    String s = Module.http(url+"main/user/News.php");
                    System.out.println(s);
                    JSONObject jsonObject = new JSONObject(s);
                    int code = jsonObject.getInt("code");
                    if (code==1||code==-1){
                        // The original line and a switched line may both answer; only the first to
                        // get here applies its data.
                        if (isRequestSuccess){
                            return;
                        }
                        isRequestSuccess = true;
                        My.url = url; //静默切换线路
                        // If the alternate domain answers first, My.url becomes that domain and
                        // isDefaultLine becomes false.
                        My.isDefaultLine=url.equals(My.defaultUrl);
                        if (code==1){
                            JSONObject jsonObject1 = new JSONObject(jsonObject.getString("data"));
                            String ver = jsonObject1.getString("ver");
                            // A forced update needs is_coercive "1" and a version that differs
                            // from Config.ver. For example, server "2.1" against app "2.0" shows
                            // the update dialog, and login does not run.
                            if (jsonObject1.getString("is_coercive").equals("1")&&!ver.equals(Config.ver)){
                                String content = jsonObject1.getString("content");
                                apkLink = jsonObject1.getString("download_link");
                                runOnUiThread(() -> Module.newsView(MainActivity.this, content, ver, () -> download()));
                            }else {
                                // A differing version that is not forced is kept in
                                // My.newsJsonData; an equal version leaves that field as it was.
                                if (!Config.ver.equals(ver)){
                                    My.newsJsonData = jsonObject1;
                                }
                                // The stored installer is removed once no forced update is
                                // pending.
                                apkDelete();

                                // has() lets replies without this key fall through to the else
                                // branch instead of throwing JSONException.
                                if (jsonObject1.has("is_update_icon")&&jsonObject1.getString("is_update_icon").equals("1")){
                                    // Icons 1 to 8 pass through Module.filter, while icons 9 and
                                    // 10 are stored as received.
                                    My.icon_1 = Module.filter(jsonObject1.getString("icon_1"));
                                    My.icon_2 = Module.filter(jsonObject1.getString("icon_2"));
                                    My.icon_3 = Module.filter(jsonObject1.getString("icon_3"));
                                    My.icon_4 = Module.filter(jsonObject1.getString("icon_4"));
                                    My.icon_5 = Module.filter(jsonObject1.getString("icon_5"));
                                    My.icon_6 = Module.filter(jsonObject1.getString("icon_6"));
                                    My.icon_7 = Module.filter(jsonObject1.getString("icon_7"));
                                    My.icon_8 = Module.filter(jsonObject1.getString("icon_8"));
                                    My.icon_9 = jsonObject1.getString("icon_9");
                                    My.icon_10 = jsonObject1.getString("icon_10");
                                    My.isUpdateIcon = true;
                                }else {
                                    My.isUpdateIcon = false;
                                }
                                // Each flag is true only when the server sends the string "1".
                                My.isAnniversary = jsonObject1.getString("anniversary").equals("1");
                                My.isCanUseServer = jsonObject1.getString("tcp_state").equals("1");
                                MyService.ip = jsonObject1.getString("tcp_ip");
                                MyService.port = jsonObject1.getInt("tcp_port");
                                FloatingWindowService.ip = jsonObject1.getString("tcp_ip");
                                My.back = Module.filter(jsonObject1.getString("back"));
                                My.backStr = jsonObject1.getString("back_str");
                                My.isYear = jsonObject1.getString("year").equals("1");
                                My.advertisement = jsonObject1.getString("advertisement");
                                // Runs on this same worker thread, so the blocking login HTTP call
                                // stays off the UI thread.
                                userLogin();
                            }
                        }else {
                            String content = jsonObject.getString("msg");
                            runOnUiThread(() -> {
                                Intent intent = new Intent(instance, Maintain.class);
                                intent.putExtra("content", content);
                                startActivity(intent);
                                finish();
                            });
                        }
                    }else {
                        String content = jsonObject.getString("msg");
                        runOnUiThread(() -> Toast.makeText(instance,content, Toast.LENGTH_SHORT).show());
                    }
                } catch (IOException e) {
                    // The first network failure switches lines; useUrl runs here and starts a
                    // fresh request thread.
                    if (!isUpdateUrl){
                        isUpdateUrl = true;
                        runOnUiThread(() -> Module.ta(instance,"正在自动切换线路"));
                        useUrl();
                    }else runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                } catch (JSONException e) {
                    // A parse error is reported only if no other line has already delivered good
                    // data.
                    if (!isRequestSuccess)
                        runOnUiThread(() -> Module.ta(instance,"请求数据发生了错误"));
                }
            }
        }.start();
    }
    /**
     * Reads the first line of login.txt, decodes it with byteContent into "user|password", signs
     * it with md5(user + password + My.key) and posts it with a device string. Apart from a
     * missing hash algorithm, which only shows a toast, each outcome ends in a navigation.
     */
    private void userLogin(){
        try {
            File file = new File(getFilesDir(), "login.txt");
            if (file.exists()) {
                //文件存在
                Scanner scanner = new Scanner(file);
                // An empty file goes to Login at once, without going through afterLogin.
                if (!scanner.hasNextLine()) {
                    scanner.close();
                    login();
                    return;
                }

                String nextLine = scanner.nextLine();
                scanner.close();
                nextLine = byteContent(nextLine);//解码
                String[] split = nextLine.split("\\|");
                String user = split[0];
                String password = split[1];
                MainActivity.this.password = password;
                String key = Module.md5(user + password + My.key);//加密
                // Model, brand and SDK level joined with no separator; model "ABC", brand "xyz"
                // and SDK 33 give "ABCxyz33".
                String phone = Build.MODEL + Build.BRAND+Build.VERSION.SDK_INT;

                String s = Module.http(My.url + "main/user/Login.php", new HttpBody().add("user", user).add("password", password).add("key", key).build(), phone);
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.getInt("code");
                // Code 1 stores the token and user for later requests; any other code sends the
                // user to Login.
                if (code==1){
                    My.token = jsonObject.getString("token");
                    My.user = user;
                    afterLogin(2);
                }else {//失败
                    afterLogin(1);
                }
            }else {
                //文件不存在
                afterLogin(1);
            }
        } catch (FileNotFoundException e) {
            // Error paths post afterLogin to the UI thread; it still synchronizes with the
            // transition thread.
            runOnUiThread(() -> {
                Toast.makeText(instance,"文件读取失败",Toast.LENGTH_SHORT).show();
                afterLogin(1);
            });
        } catch (NoSuchAlgorithmException e) {
            runOnUiThread(() -> Toast.makeText(instance,"数据加密失败",Toast.LENGTH_SHORT).show());
        } catch (IOException e) {
            runOnUiThread(() -> {
                Toast.makeText(instance,"登陆失败，请检查网络连接",Toast.LENGTH_SHORT).show();
                afterLogin(1);
            });
        } catch (JSONException e) {
            runOnUiThread(() -> {
                Toast.makeText(instance,"登录数据加载失败",Toast.LENGTH_SHORT).show();
                afterLogin(1);
            });
        }
    }
    //动画结束则跳转，否则记下结果由动画结束时跳转（1登录，2首页）
    private synchronized void afterLogin(int state){
        // This method and the transition thread lock the same activity, so a result recorded here
        // before the delay ends is picked up by that thread, and one arriving after the delay
        // navigates here.
        if (isLoadLayoutSuccess){
            if (state==2) home();
            else login();
        }else loginState=state;
    }
    /**
     * Watchdog: after 8 s with no successful reply and no earlier switch, it switches lines,
     * running useUrl on this thread.
     */
    private void request(){
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(8000);
                    if (!isRequestSuccess){
                        if (!isUpdateUrl){
                            isUpdateUrl = true;
                            runOnUiThread(() -> Module.ta(instance,"正在自动切换线路"));
                            useUrl();
                        }
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }
    private void useUrl(){
        // A null result means no alternate domain was found.
        String url=NetworkUtils.checkDomains(true);
        if (url==null){//无结果
            runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
        }else {
            // The request to the first line may still be running; isRequestSuccess decides which
            // reply is applied.
            request(url);
            My.useUrl = url;
        }
    }
    private void showImportPath(){
        // API 30 (Android 11) and above get the separate default path My.iAppNeedPath30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            My.iAppPath = fileState("file.txt", My.iAppNeedPath30);
        }else {
            My.iAppPath = fileState("file.txt", My.iAppNeedPath);
        }
        My.LuaPath = fileState("lua.txt",My.LuaNeedPath);
    }
    /**
     * Returns the first line of an existing file, or writes the default into a new file and
     * returns it; a read or write failure shows a toast and returns "".
     */
    private String fileState(String fileName,String fileContent){
        File file = new File(getFilesDir(), fileName);
        if (file.exists()){
            try {
                Scanner scanner = new Scanner(file);
                String nextLine = scanner.nextLine();
                scanner.close();
                return nextLine;
            } catch (FileNotFoundException e) {
                Toast.makeText(this, "文件读取失败:"+e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }else {
            // try-with-resources closes the writer even when returning from inside the block.
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(fileContent);
                return fileContent;
            } catch (IOException e) {
                Toast.makeText(this, "文件写入失败:"+e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return "";
    }
    public void url(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens this fixed web address in whatever app handles ACTION_VIEW.
        intent.setData(Uri.parse("https://www.rainyun.com/"));
        startActivity(intent);
    }
    /**
     * Called from the request worker thread, so its toasts are posted with runOnUiThread.
     */
    private void apkDelete(){
        File file = new File(My.apkPath);
        if (file.exists()){
            if (file.delete()){
                runOnUiThread(() -> Toast.makeText(this, "已自动删除趣畅云安装包", Toast.LENGTH_SHORT).show());
            }else runOnUiThread(() -> Toast.makeText(this, "安装包自动删除失败，请检查存储权限是否开启", Toast.LENGTH_SHORT).show());
        }
    }
    private void login(){
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // finish() removes this screen from the back stack, so Back does not return to the launch
        // screen.
        finish();
    }
    private void home(){
        Intent intent = new Intent(this, Home.class);
        // Home receives the password read from login.txt by userLogin.
        intent.putExtra("password",password);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
    /**
     * Turns space-separated decimal numbers into bytes and decodes them as UTF-8; "104 105" gives
     * "hi". The byte cast wraps, so "230" and "-26" give the same byte.
     */
    private String byteContent(String bytes) {
        String[] tempStr = bytes.split(" ");
        byte[] tempByte = new byte[tempStr.length];
        for (int i = 0; i < tempStr.length; i++) {
            tempByte[i] = (byte) Integer.parseInt(tempStr[i]);
        }
        return new String(tempByte, StandardCharsets.UTF_8);
    }
    /**
     * Swaps the loading animation, hides the news panel and shows the download panel. An APK
     * already at My.apkPath is installed without downloading.
     */
    public void download(){
        GifImageView gifImageView = findViewById(R.id.load);
        gifImageView.setImageResource(R.drawable.load2);
        findViewById(R.id.newSpace).setVisibility(View.GONE);
        Module.cardStart((RelativeLayout) findViewById(R.id.downSpace));
        File file = new File(My.apkPath);
        if (file.exists()){
            install(file);//存在直接安装
        }else {
            if (apkLink==null||apkLink.equals("")){
                apkLink=My.url+"file/趣畅云.apk";
            }
            final OkHttpClient client = new OkHttpClient();
            // Reset before the threads start, so the poller does not stop at once because of an
            // earlier download.
            isDownloadEnd = false;
            Request request = new Request.Builder().url(apkLink).build();
            new Thread(){
                @Override
                public void run() {
                    // The response and file sink close automatically even when reading throws.
                    try (Response execute = client.newCall(request).execute();
                         BufferedSink buffer = Okio.buffer(Okio.sink(file))) {
                        if (execute.isSuccessful() && execute.body() != null) {
                            //获得数据的输入流
                            BufferedSource bufferedSource = Okio.buffer(Okio.source(execute.body().byteStream()));
                            //获得文件数据的总大小
                            long total = execute.body().contentLength();
                            //读取缓冲区
                            byte[] bytes = new byte[2048];
                            //当前从服务器读取到数据的数量
                            long count = 0;
                            int length;
                            while ((length = bufferedSource.read(bytes)) != -1) {
                                count += length;
                                buffer.write(bytes, 0, length);
                                // Multiplying before dividing keeps integer precision; 512000 of
                                // 1024000 bytes gives 50.
                                progress = (int) (count * 100 / total);
                            }
                            buffer.flush();
                            //关闭数据的输入流和文件的输出流
                            buffer.close();
                            bufferedSource.close();
                            runOnUiThread(() -> {
                                TextView downContent = findViewById(R.id.downContent);
                                downContent.setText("若是无法跳转安装，请检查手机设置是否开启安装权限");
                            });
                            install(file);
                        }else {
                            // The partial file is deleted because download() installs any file it
                            // finds at this path.
                            file.delete();
                            runOnUiThread(() -> Module.ta(instance,"请检查网络连接"));
                        }
                    } catch (IOException e) {
                        file.delete();
                        runOnUiThread(() -> Module.ta(instance,"安装包下载失败"));
                    } finally {
                        // In finally, so the poller also stops when the download fails.
                        isDownloadEnd = true;
                    }
                }
            }.start();
            //更新进度条
            new Thread(){
                @Override
                public void run() {
                    // Checks once per second and skips 0, so "0%" is never shown.
                    while (progress!=100 && !isDownloadEnd){
                        try {
                            Thread.sleep(1000);
                            if (progress!=0){
                                updateUi(progress);
                            }
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }.start();
        }
    }
    private void updateUi(int progress){
        // Views may only change on the UI thread; the poller calls this from its worker thread.
        runOnUiThread(() -> {
            //更新进度
            TextView textView = findViewById(R.id.progress);
            textView.setText(progress+"%");
        });
    }
    private void install(File file){
        // Clearing the flag keeps onRestart from starting the install again after the installer
        // returns.
        if (installState()){//有权限
            isGetInstallPermission=false;
            try {
                //文件的真实路径转换为content://形式的路径，解决androi7.0拒绝访问的问题
                Uri data = FileProvider.getUriForFile(instance, "com.NarcissusBackstage.provider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(data, "application/vnd.android.package-archive");
                // 授予临时读取权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }catch (Exception e){
                runOnUiThread(() -> Module.ta(instance,"无法打开安装程序"));
            }

        }else {//没有权限
            if (!isGetInstallPermission){
                isGetInstallPermission = true;
                //获取安装未知来源权限
                Intent intent;
                // API 26 and above have a per-app unknown-sources screen; older versions open the
                // general security settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                } else {
                    intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                }
                Uri packageURI = Uri.parse("package:" + getPackageName());
                intent.setData(packageURI);
                startActivity(intent);
            }else {
                runOnUiThread(() -> {
                    TextView downContent = findViewById(R.id.downContent);
                    downContent.setText("无法安装应用，请检查安装权限是否开启");
                });
            }
        }
    }
    private boolean installState(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before API 26 there is no per-app install permission, so the install is always
            // attempted.
            return getPackageManager().canRequestPackageInstalls();
        }else {//8.0以下直接安装
            return true;
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the settings screen retries the install; install checks the permission
        // again.
        if (isGetInstallPermission){//从安装权限那跳转
            File file = new File(My.apkPath);
            install(file);
        }
        // Starts the flow if the permission callback has not done so yet.
        if (!isGetWritePermission){//尝试处理读写拒绝情况
            start();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Startup continues whether or not the permission was granted; a denial only shows a toast
        // below.
        isGetWritePermission = true;
        start();
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length == 0
                        || grantResults[0] !=
                        PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "无法获取文件修改权限，部分功能将受限", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    private void getWritePermission(){
        // The result arrives later in onRequestPermissionsResult, which then calls start.
        if (ContextCompat.checkSelfPermission(instance,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            isGetWritePermission = false;
            ActivityCompat.requestPermissions(instance,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
            );

        } else {
            isGetWritePermission = true;
        }
    }
}
