/*
 * Runs the voice-call screen for one peer, whose name and avatar come from the intent, in one of
 * two layouts picked by the "state" extra. State 1 offers accept and reject, and state 2 shows
 * elapsed time built from FloatingWindowService's static counters. Accepting passes the overlay
 * permission check (API 23+) and then the RECORD_AUDIO check before startVoice starts
 * FloatingWindowService and writes an "agree_suspend" JSON command to MyService.outputStream.
 * Hanging up writes "end_suspend", stops the service and closes the screen. Call state is shared
 * through static flags on FloatingWindowService and TcpCommand, and the service's floating view is
 * hidden in onCreate and shown again in onStop.
 */
package com.BrariLin.home;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.BrariLin.R;
import com.BrariLin.assist.My;
import com.BrariLin.assist.MyService;
import com.BrariLin.project.FloatingWindowService;
import com.BrariLin.project.TcpCommand;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONException;
import org.json.JSONObject;

public class Voice extends AppCompatActivity {

    /**
     * Any other value, including the default 0 when the extra is absent, skips both setup branches
     * and leaves the panels and time text as the layout defines them.
     */
    private int state;//通话状态：1-对方来电待接听，2-通话中
    /**
     * Kept so that worker threads can pass the activity to Module.ta from inside runOnUiThread.
     */
    private Activity instance;
    /**
     * Application context, used for every Glide load and service intent here.
     */
    private Context context;
    /**
     * Matched in onActivityResult after the overlay settings screen returns.
     */
    private final int REQUEST_OVERLAY_PERMISSION = 1;
    /**
     * Matched in onRequestPermissionsResult after the RECORD_AUDIO prompt.
     */
    private final int GET_AUTO_CODE = 2;
    private TextView timeText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice);
        instance = this;
        context = this.getApplicationContext();
        // The two "close" icons appear only after record() or sound() toggles a flag, so they are
        // preloaded into Glide's cache ahead of time.
        Glide.with(context).load(My.url + "file/public/record_close.png").preload();
        Glide.with(context).load(My.url + "file/public/sound_close.png").preload();

        // If a call service is already running, its floating view is hidden while this full screen
        // is shown. This needs FloatingWindowService.floatingView to be set whenever the service
        // runs.
        if(isServiceRunning()){
            FloatingWindowService.floatingView.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        String nickname = intent.getStringExtra("name");
        String head = intent.getStringExtra("head");
        state = intent.getIntExtra("state", 0);

        TextView name = findViewById(R.id.name);
        name.setText(nickname);

        timeText = findViewById(R.id.time);

        // Incoming call: the suspend panel with hang-up and connect buttons replaces the connected
        // panel.
        if(state == 1){
            timeText.setText("对方向你发起通话");
            ImageView hangup2 = findViewById(R.id.hangup1);
            Glide.with(context).load(My.url+"file/public/hangup.png").diskCacheStrategy(DiskCacheStrategy.ALL).into(hangup2);
            ImageView connect = findViewById(R.id.connect);
            Glide.with(context).load(My.url+"file/public/connect.png").diskCacheStrategy(DiskCacheStrategy.ALL).into(connect);
            LinearLayout connected = findViewById(R.id.connected);
            connected.setVisibility(View.GONE);
            LinearLayout suspend = findViewById(R.id.suspend);
            suspend.setVisibility(View.VISIBLE);
        }
        else if(state == 2){
            // Zero-pads each counter below 10. For example, hour 1, min 5, second 42 gives
            // "01:05:42". An hour of 100 or more prints with three digits.
            String timeStr = "";
            if(FloatingWindowService.hour < 10){
                timeStr = timeStr + "0" + FloatingWindowService.hour + ":";
            }
            else{
                timeStr = timeStr + FloatingWindowService.hour  + ":";
            }
            if(FloatingWindowService.min < 10){
                timeStr = timeStr + "0" + FloatingWindowService.min  + ":";
            }
            else{
                timeStr = timeStr + FloatingWindowService.min  + ":";
            }
            if(FloatingWindowService.second < 10){
                timeStr = timeStr + "0" + FloatingWindowService.second;
            }
            else{
                timeStr = timeStr + FloatingWindowService.second;
            }
            timeText.setText(timeStr);
        }

        ImageView back = findViewById(R.id.back);
        Glide.with(context)
                .load(head)
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new BlurTransformation(90))))
                .into(back);

        ImageView headImage = findViewById(R.id.head);
        Glide.with(context).load(head).into(headImage);


        // These icons always start as the "open" variants, whatever isRecord and isSound currently
        // hold.
        ImageView image1 = findViewById(R.id.record);
        Glide.with(context).load(My.url+"file/public/record_open.png").diskCacheStrategy(DiskCacheStrategy.ALL).into(image1);

        ImageView image2 = findViewById(R.id.hangup);
        Glide.with(context).load(My.url+"file/public/hangup.png").diskCacheStrategy(DiskCacheStrategy.ALL).into(image2);

        ImageView image3 = findViewById(R.id.sound);
        Glide.with(context).load(My.url+"file/public/sound_open.png").diskCacheStrategy(DiskCacheStrategy.ALL).into(image3);

    }

    /**
     * Click handler for the hang-up buttons. onBackPressed also calls it with a null view, which
     * is not used.
     */
    public void hangup(View view){
        hangupA("end_suspend");
    }

    /**
     * The write runs on a new thread so that network I/O stays off the main thread. The service is
     * stopped, TcpCommand.isShake cleared and the screen closed only after a successful write. On
     * a JSON or I/O failure, or with no connection, a message is shown and the screen stays open.
     */
    public void hangupA(final String command){
        new Thread(){
            @Override
            public void run()
            {
                if (My.isTcpConnected) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("command", command);
                        // Sends text such as {"command":"end_suspend"} with no delimiter after it,
                        // encoded with the platform default charset.
                        MyService.outputStream.write(jsonObject.toString().getBytes());

                        Intent stopIntent = new Intent(context, FloatingWindowService.class);
                        stopService(stopIntent);
                        TcpCommand.isShake = false;
                        finish();
                    }
                    catch (JSONException e) {
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "数据解析失败"));
                    }
                    catch (IOException e){
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "通话挂断失败:"+e.getMessage()));
                    }
                }
                else{
                    runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "未连接服务器"));
                }
            }
        }.start();
    }


    /**
     * On API 23+ without overlay permission, this opens the system overlay settings for this
     * package, and startVoice runs later from onActivityResult only if permission was granted.
     * Otherwise it goes straight to startVoice.
     */
    public void connect(View view){
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);

        }
        else {
            startVoice();
        }
    }

    /**
     * Without RECORD_AUDIO it only requests the permission, and onRequestPermissionsResult calls
     * back here once granted. The service is started only when it is not already running, and it
     * receives the same name and head extras as this screen.
     */
    private void startVoice(){
        if (checkRecordAudioPermission()) {
            TcpCommand.isShake = false;
            if(!isServiceRunning()){
                Intent intent = new Intent(context, FloatingWindowService.class);
                intent.putExtra("name", getIntent().getStringExtra("name"));
                intent.putExtra("head", getIntent().getStringExtra("head"));
                startService(intent);
            }


            // The panels are swapped on the main thread before the network write, so the connected
            // panel shows even if the write later fails.
            LinearLayout connected = findViewById(R.id.connected);
            connected.setVisibility(View.VISIBLE);
            LinearLayout suspend = findViewById(R.id.suspend);
            suspend.setVisibility(View.GONE);
            new Thread(){
                @Override
                public void run()
                {
                    if (My.isTcpConnected) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("command", "agree_suspend");
                            MyService.outputStream.write(jsonObject.toString().getBytes());

                            // Set only after the write succeeds, so a failed accept leaves the
                            // flag unchanged.
                            FloatingWindowService.isSuspend = true;

                            // The TextView must be changed on the main thread, which is why this
                            // is posted from the worker.
                            Voice.this.runOnUiThread(() -> {
                                updateUi("00:00:00");
                            });
                        }
                        catch (JSONException e) {
                            runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "数据解析失败"));
                        }
                        catch (IOException e){
                            runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "接通失败:"+e.getMessage()));
                        }
                    }
                    else{
                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance, "未连接服务器"));
                    }
                }
            }.start();
        } else {
            requestRecordAudioPermission();
        }
    }

    /**
     * Matches running services by class name. From API 26 getRunningServices lists only the
     * caller's own services, and that still includes FloatingWindowService.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FloatingWindowService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Must be called on the main thread.
     */
    public void updateUi(String timeStr){
        timeText.setText(timeStr);
    }

    /**
     * Flips the shared static flag and then shows the icon for the new value: "open" when true,
     * "close" when false.
     */
    public void record(View view){
        FloatingWindowService.isRecord = !FloatingWindowService.isRecord;
        ImageView image1 = findViewById(R.id.record);
        if(FloatingWindowService.isRecord){
            Glide.with(context).load(My.url+"file/public/record_open.png").diskCacheStrategy(DiskCacheStrategy.ALL).into(image1);
        }
        else{
            Glide.with(context).load(My.url+"file/public/record_close.png").diskCacheStrategy(DiskCacheStrategy.ALL).into(image1);
        }
    }

    /**
     * Same pattern as record(), using the isSound flag and the sound icons.
     */
    public void sound(View view){
        FloatingWindowService.isSound = !FloatingWindowService.isSound;
        ImageView image1 = findViewById(R.id.sound);
        if(FloatingWindowService.isSound){
            Glide.with(context).load(My.url+"file/public/sound_open.png").diskCacheStrategy(DiskCacheStrategy.ALL).into(image1);
        }
        else{
            Glide.with(context).load(My.url+"file/public/sound_close.png").diskCacheStrategy(DiskCacheStrategy.ALL).into(image1);
        }
    }

    private boolean checkRecordAudioPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestRecordAudioPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                GET_AUTO_CODE);
    }

    /**
     * The result code is ignored, and the overlay permission is re-read with canDrawOverlays
     * instead. If it is still denied, a message is shown and the call is not started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this)) {
                startVoice();
            } else {
                com.BrariLin.assist.Module.ta(instance, "未获取悬浮窗权限，通话有可能受限");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty if the prompt was interrupted. Only the first entry is checked
        // because a single permission was requested.
        if (requestCode == GET_AUTO_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoice();
            } else {
                Toast.makeText(this, "未获取录音权限，通话功能将无法使用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Pairs with the hide in onCreate: when this screen leaves the foreground during a running
     * call, the floating view comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(isServiceRunning()){
            FloatingWindowService.floatingView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * For an incoming call on API 23+ without overlay permission, "end_suspend" is sent before
     * closing. In every other case the screen just closes and no command is sent.
     */
    @Override
    public void onBackPressed() {
        if(state == 1){
            if(Build.VERSION.SDK_INT >= 23){
                if (!Settings.canDrawOverlays(this)) {
                    hangup(null);
                }
            }
        }
        finish();
    }

    /**
     * Closes the screen without sending any command to the server.
     */
    public void end(View view){
        finish();
    }
}
