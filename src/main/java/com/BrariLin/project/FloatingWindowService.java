/*
 * Runs a voice call in the background: a foreground service with a draggable overlay bubble that
 * reopens Voice, a call clock, and a TCP link carrying raw PCM audio both ways. onCreate builds
 * the overlay and the notification. onStartCommand keeps the name and head extras, starts a thread
 * that waits for the static isSuspend flag, and arms a 60-second no-answer timer. This class only
 * clears isSuspend; once it is set true elsewhere, the waiting thread starts the clock, cancels
 * the timer and calls startSocket. startSocket sends the user id, starts hand for the microphone
 * and plays what arrives.
 */
package com.BrariLin.project;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.Voice;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class FloatingWindowService extends Service {
    /**
     * Microphone gate: while false, hand keeps the connection open but reads and sends nothing.
     */
    public static boolean isRecord=false;//是否录制
    public static volatile boolean isSuspend=false;//页面是否挂起
    /**
     * Playback gate: while false, received audio is still read from the socket but dropped.
     */
    public static boolean isSound=false;//是否播放声音
    /**
     * Elapsed call time, advanced by startTime and reset to zero in both onCreate and onDestroy.
     */
    public static int hour,min,second;
    /**
     * Server address read by startSocket when the call connects, so it must be set before
     * isSuspend turns true.
     */
    public static String ip;
    private String name,head;
    private AudioRecord audioRecord;
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * One-shot guards so the waiting thread starts the clock and the socket only once; isPlaying
     * makes the first received chunk create the player.
     */
    private boolean isTime=false,isConnected=false,isPlaying=false;
    /**
     * Cleared only by onDestroy, which is what ends the hand loop.
     */
    private volatile boolean isRecording=true;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    /**
     * Static and set to null in onDestroy, so the timeout task can tell whether the service is
     * still running.
     */
    public static View floatingView;
    private AudioTrack audioPlayer;//播放
    private Timer timer;//定时
    private TextView timeText;

    @Override
    public void onCreate() {
        super.onCreate();

        // Reset the shared flags so each new call starts unanswered, with microphone and speaker
        // enabled.
        isSuspend=false;
        isRecord=true;
        isSound=true;

        hour=0;min=0;second=0;

        floatingView=LayoutInflater.from(this).inflate(R.layout.floating_window_layout, null);

        ImageView icon=floatingView.findViewById(R.id.icon);
        Glide.with(getApplicationContext()).load(My.url+"file/public/voice_call.png").into(icon);

        // Dragging: ACTION_DOWN stores the window and finger positions, and ACTION_MOVE moves the
        // window by the finger's travel. Example: window at (0,0), touch at (100,200), finger now
        // at (130,180) gives params (30,-20). Returning false lets the view still handle the
        // touch, so the click listener below fires on a tap.
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX=params.x;
                        initialY=params.y;

                        initialTouchX=event.getRawX();
                        initialTouchY=event.getRawY();

                        break;
                    case MotionEvent.ACTION_MOVE:
                        int moveX=(int)(event.getRawX()-initialTouchX);
                        int moveY=(int)(event.getRawY()-initialTouchY);

                        params.x=initialX+moveX;
                        params.y=initialY+moveY;

                        windowManager.updateViewLayout(floatingView, params);

                        break;
                }

                return false;
            }
        });

        // Tapping the bubble reopens Voice from the top activity, passing state 2 once answered
        // and TcpCommand.state otherwise. If Voice is already on top, it is finished after the new
        // one starts, so the current Voice screen is replaced.
        floatingView.setOnClickListener(v -> {
            Activity activity=MyApplication.getInstance().getCurrentActivity();
            String className=activity.getClass().getSimpleName().replace("Activity","");
            int state;
            if(isSuspend){
                state=2;
            }else{
                state= TcpCommand.state;
            }
            Intent intent=new Intent(getApplicationContext(), Voice.class);
            intent.putExtra("name",name);
            intent.putExtra("head",head);
            intent.putExtra("state",state);
            activity.startActivity(intent);

            if(className.equals("Voice")){
                activity.finish();
            }
        });

        timeText=floatingView.findViewById(R.id.time);

        // TYPE_PHONE is used only below Android O; from O on, overlays must use
        // TYPE_APPLICATION_OVERLAY. FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            params=new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }else{
            params=new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }

        // TOP|START makes x and y offsets from the top-left corner, which the drag code adds to
        // directly.
        params.gravity= Gravity.TOP|Gravity.START;
        params.x=0;
        params.y=0;

        windowManager=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(floatingView, params);

        // From Android O the service runs in the foreground with a low-importance notification on
        // channel 222; below O, no notification is posted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel channel=new NotificationChannel("222","通话进行中",NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            Notification notification=new NotificationCompat.Builder(this,"222")
                    .setContentTitle("通话进行中")
                    .setContentText("请勿清理该通知，否则会自动断开")
                    .setSmallIcon(R.drawable.icon)
                    .build();
            int id=222;
            startForeground(id, notification);
        }

        floatingView.setVisibility(View.GONE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept only to pass on to Voice when the bubble is tapped.
        name=intent.getStringExtra("name");
        head=intent.getStringExtra("head");

        // Polls isSuspend without sleeping. On the first true reading it starts the clock, cancels
        // the no-answer timer and opens the socket, and then the thread ends.
        new Thread(){
            @Override
            public void run() {
                while(true){
                    if(isSuspend){
                        if(!isTime){//接通计时
                            isTime=true;
                            startTime();
                        }
                        if(!isConnected){//连接服务器
                            isConnected=true;
                            timer.cancel();
                            startSocket();
                            break;
                        }
                    }
                }
            }
        }.start();

        // No-answer timeout: if the overlay still exists, it hangs up an open Voice screen with
        // "no_suspend", shows a toast, stops the service and cancels the timer, so it acts at most
        // once.
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                if(floatingView!=null){
                    Activity activity=MyApplication.getInstance().getCurrentActivity();
                    String className=activity.getClass().getSimpleName().replace("Activity","");
                    if(className.equals("Voice")){
                        ((Voice)activity).hangupA("no_suspend");
                    }
                    activity.runOnUiThread(() -> Module.ta(activity,"对方未接通"));
                    stopSelf();

                    timer.cancel();
                }
            }
        };

        timer=new Timer();
        timer.schedule(task,60000,60000);

        // START_NOT_STICKY keeps the system from recreating the service without its call data
        // after it is killed.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Ticks once a second while isSuspend holds, carrying seconds into minutes and minutes into
     * hours, and formats a zero-padded HH:MM:SS string; for example 00:59:59 advances to 01:00:00.
     * The text goes, on the top activity's UI thread, to the overlay and, when Voice is on top, to
     * its updateUi.
     */
    private void startTime(){
        new Thread(){
            @Override
            public void run() {
                try {
                    while(isSuspend){
                        sleep(1000);

                        // Checked again after the sleep so a hangup during the wait adds no extra
                        // second.
                        if(isSuspend){
                            Activity activity=MyApplication.getInstance().getCurrentActivity();
                            String className=activity.getClass().getSimpleName().replace("Activity","");

                            second++;
                            if(second>=60){
                                second=0;
                                min++;
                                if(min>=60){
                                    min=0;
                                    hour++;
                                }
                            }

                            String time;

                            if(hour<10){
                                time="0"+hour+":";
                            }else{
                                time=hour+":";
                            }
                            if(min<10){
                                time+="0"+min+":";
                            }else{
                                time+=min+":";
                            }
                            if(second<10){
                                time+="0"+second;
                            }else{
                                time+=second;
                            }

                            String finalTime = time;

                            activity.runOnUiThread(() -> {
                                timeText.setText(finalTime);

                                if(className.equals("Voice")){
                                    ((Voice)activity).updateUi(finalTime);
                                }
                            });
                        }else{
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    /**
     * Opens the call connection on its own thread and sends My.user's bytes first. It then starts
     * hand to stream the microphone, reads up to 8192 bytes at a time and plays them as raw PCM,
     * creating the player on the first chunk.
     */
    private void startSocket(){
        new Thread(){
            @Override
            public void run() {
                //将编码后的地址逐字符还原为数字和点
                String[] value={"l","i","e","c","f","w","o","t","b","j","m"};
                String temp="";
                // Each character's position in the table becomes a digit and position 10 becomes a
                // dot. A character not in the table (the digits and dots of a plain IP, as MyService
                // uses it) is kept.
                for(char o : FloatingWindowService.ip.toCharArray()){
                    int index=-1;
                    for(int i=0;i<11;i++){
                        if(Objects.equals(value[i],String.valueOf(o))){
                            index=i;
                            break;
                        }
                    }

                    if(index==10){
                        temp+=".";
                    }else{
                        temp+=index<0?String.valueOf(o):String.valueOf(index);
                    }
                }

                Activity activity=MyApplication.getInstance().getCurrentActivity();

                try {
                    socket=new Socket(temp,1745);

                    outputStream=socket.getOutputStream();
                    // The user id is written before any audio, with no length or separator after
                    // it.
                    outputStream.write(My.user.getBytes());
                    hand();//向服务器发送语音数据

                    inputStream=socket.getInputStream();
                    while(socket!=null){
                        byte[] b=new byte[8192];
                        int i=inputStream.read(b);

                        // End of stream means the server closed the call.
                        if(i<0){
                            break;
                        }

                        // onDestroy nulls socket, so a read that returns after teardown stops
                        // here.
                        if(socket==null){
                            break;
                        }

                        if(!isPlaying){
                            startAudioPlayer();
                        }

                        if(isSound){
                            audioPlayer.write(b,0,i);
                        }
                    }
                } catch (IOException e) {
                    // The toast appears only while socket is non-null, so errors raised after
                    // onDestroy has cleared it stay silent.
                    if(socket!=null){
                        activity.runOnUiThread(() -> Module.ta(activity,"连接服务器失败"));
                    }
                }
            }
        }.start();
    }

    /**
     * Plays 44100 Hz 16-bit mono PCM in stream mode with the minimum buffer size, the same format
     * hand records.
     */
    private void startAudioPlayer(){
        int frequency=44100;
        int channel=AudioFormat.CHANNEL_OUT_MONO;
        int encoding=AudioFormat.ENCODING_PCM_16BIT;

        int muBufferSize=AudioTrack.getMinBufferSize(frequency,channel,encoding);

        audioPlayer=new AudioTrack(AudioManager.STREAM_MUSIC,frequency,channel,encoding,muBufferSize,AudioTrack.MODE_STREAM);
        audioPlayer.play();

        isPlaying=true;
    }

    /**
     * Records 44100 Hz 16-bit mono from the voice-communication source and writes each buffer
     * straight to the socket. Without RECORD_AUDIO permission it returns at once, and the call
     * only receives. The loop ends when onDestroy clears isRecording or when a write fails.
     */
    private void hand(){//语音通信
        new Thread(){
            @Override
            public void run() {
                int frequency=44100;
                int channel=AudioFormat.CHANNEL_IN_MONO;
                int encoding=AudioFormat.ENCODING_PCM_16BIT;

                int muBufferSize=AudioRecord.getMinBufferSize(frequency,channel,encoding);

                if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED){
                    return;
                }
                AudioRecord recorder=new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,frequency,channel,encoding,muBufferSize);
                // Saved so onDestroy can stop and release the recorder.
                audioRecord=recorder;
                recorder.startRecording();

                while(isRecording){
                    // Muted: skip reading, so nothing is sent while isRecord is false.
                    if(!isRecord){
                        continue;
                    }

                    byte[] b=new byte[muBufferSize];
                    int i=recorder.read(b,0,b.length);

                    // isRecording may have been cleared during the blocking read; stop before
                    // writing to a closed socket.
                    if(!isRecording){
                        break;
                    }
                    if(i==AudioRecord.ERROR_INVALID_OPERATION){
                        continue;
                    }

                    try {
                        outputStream.write(b,0,i);
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * Teardown cancels the no-answer timer, resets the clock and removes the overlay. The flag
     * resets and audio release run only when a socket was opened; if the call was never answered,
     * the static flags keep their values until the next onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        timer.cancel();
        hour=0;min=0;second=0;

        if(floatingView!=null){
            windowManager.removeView(floatingView);
            // Clearing the static view tells a pending timeout task that the service is gone.
            floatingView=null;
            windowManager=null;
            params=null;
        }

        if(socket!=null){
            try {
                socket.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }finally {
                // Both loops check these values: the socket reader sees null, and hand sees
                // isRecording false.
                socket=null;
                isRecord=false;
                isSuspend=false;
                isSound=false;
                isRecording=false;
                isPlaying=false;
                inputStream=null;

                if(audioRecord!=null){
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord=null;
                }
                if(audioPlayer!=null){
                    audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer=null;
                }
            }
        }
    }
}
