/*
 * Handles server pushes one kind at a time: each static method takes the received JSON and, in
 * most cases, the simple name of the current screen. It then forwards the event to that screen,
 * posts a system notification, shows a toast, or starts or stops the floating window service. Chat
 * messages and forum comments both end in chatNotification, which waits for a Glide avatar load
 * before posting. Call handling shares static state: suspend sets state, user and isShake and
 * starts a vibration loop that keeps buzzing until isShake is cleared, which endSuspend does.
 */
package com.BrariLin.project;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.assist.MyService;
import com.BrariLin.home.Chat;
import com.BrariLin.home.Home;
import com.BrariLin.home.Login;
import com.BrariLin.home.Repost;
import com.BrariLin.home.Vip;
import com.BrariLin.home.Voice;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpCommand {
    /**
     * Set to 1 by suspend when a call request arrives; this class never assigns any other value.
     */
    public static int state;
    /**
     * The "user" value from the latest call request's data, stored by suspend.
     */
    public static String user;
    /**
     * Drives the ring-vibration thread started in suspend; volatile so that a clear made on
     * another thread, as endSuspend does, is seen at the loop's next check.
     */
    public static volatile boolean isShake;

    // 聊天消息
    public static void chatMess(String activity, Activity c, JSONObject json) throws JSONException {
        // The notification and its intent use the application context. The message itself arrives
        // as a JSON-encoded string in the "data" field, so it is parsed again into its own object.
        Context context=c.getApplicationContext();
        JSONObject data=new JSONObject(json.getString("data"));
        // When the chat screen is open it renders the message itself and no notification is
        // posted; any other screen gets a notification plus an update to the home conversation
        // list.
        if(activity.equals("Chat")){
            ((Chat)c).loadNewMess(data);
        }else {
            // img is the "head" value after Module.filter and becomes the URL Glide loads for the
            // avatar. The local user only goes into the notification intent and is separate from
            // the static field of the same name.
            String name=data.getString("name"),img= Module.filter(data.getString("head"));
            String user=data.getString("user"),type=data.getString("type"),content="";
            // Builds the notification text for each message type. For example, an image message
            // with content "abc" becomes "abc[图片]", an audio message is just "[语音]" and a recall
            // becomes the fixed recall text; any other type shows its content unchanged.
            switch(type){
                case "audio":
                    content="[语音]";
                    break;
                case "image":
                    content=data.getString("content")+"[图片]";
                    break;
                case "cancel":
                    content="对方撤回了一条消息";
                    break;
                default:
                    content=data.getString("content");
                    break;
            }

            // Tapping the notification opens Repost with the sender and type "chat"; forum
            // comments reuse the same target with type "forum".
            Intent notice=new Intent(context, Repost.class);
            notice.putExtra("user",user);
            notice.putExtra("name",name);
            notice.putExtra("type","chat");
            chatNotification(context,c,img,name,content,notice);

            // The same replacements are written back into data so the home list preview matches
            // the notification. The default case needs no write because content is already the raw
            // text. Home.instance must be a live Home for the cast and call that follow.
            switch(type){
                case "audio":
                    data.put("content","[语音]");
                    break;
                case "image":
                    data.put("content",data.getString("content")+"[图片]");
                    break;
                case "cancel":
                    data.put("content","对方撤回了一条消息");
                    break;
            }
            ((Home) Home.instance).chatMess(data,false);
        }
    }

    // 聊天通知
    private  static  void chatNotification(Context context,Activity activity,String img,String name,String content,Intent notice){
        // The optional sound plays apart from the notification, whose own sound is turned off with
        // setSound(null); the player releases itself when playback completes.
        if(My.isMusic){
            MediaPlayer player=MediaPlayer.create(context,R.raw.music);
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }

        // One channel and one notification id serve every message, so each new notification
        // replaces the one already shown instead of stacking.
        String channelId = "1745";
        String channelName = "通知";
        // Channels exist only from API 26. Creating a channel whose id already exists does not add
        // a second one, so this runs on every message and still leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manger = activity.getSystemService(NotificationManager.class);
            manger.createNotificationChannel(channel);
            // Posting waits for the avatar bitmap. If the load fails, the app icon is used
            // instead.
            Glide.with(context)
                    .asBitmap()
                    .load(img)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // The back stack is built from any parent activities declared for
                            // Repost. Request code 0 with FLAG_UPDATE_CURRENT makes every
                            // notification share one PendingIntent whose extras are replaced by
                            // the newest message.
                            TaskStackBuilder builder = TaskStackBuilder.create(context);
                            builder.addNextIntentWithParentStack(notice);
                            PendingIntent pendingIntent = builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification.Builder builderS = new Notification.Builder(context, channelId)
                                    .setContentTitle(name)
                                    .setContentText(content)
                                    .setSmallIcon(R.drawable.icon)
                                    .setLargeIcon(resource)
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true)
                                    .setSound(null)
                                    .setWhen(System.currentTimeMillis());

                            // A pattern of {0} means no delay and no buzz, which silences the
                            // default vibration. With shaking enabled the pattern is buzz 400 ms,
                            // pause 200 ms, buzz 400 ms.
                            if(!My.isShake){
                                builderS.setVibrate(new long[]{0});
                            }else{
                                builderS.setVibrate(new long[]{0, 400, 200, 400});
                            }
                            activity.getSystemService(NotificationManager.class).notify(1745, builderS.build());
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // A failed avatar load still posts the notification, using the app
                            // icon decoded from resources as the large icon.
                            onResourceReady(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon), null);
                        }

                        // The bitmap is only handed to the notification builder, so there is
                        // nothing to release when Glide clears the target.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });

        }
        else{
            // Below API 26 there are no channels; the compat builder is used, and the priority and
            // vibration settings decide how the notification appears.
            Glide.with(context)
                    .asBitmap()
                    .load(img)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Here the PendingIntent opens Repost directly, with no synthesized
                            // back stack, and is flagged immutable.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notice, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder builder=new NotificationCompat.Builder(context)
                                    .setContentTitle(name)
                                    .setContentText(content)
                                    .setSmallIcon(R.drawable.icon)
                                    .setLargeIcon(resource)
                                    .setWhen(System.currentTimeMillis())
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    .setCategory(Notification.CATEGORY_MESSAGE)
                                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                                    .setContentIntent(pendingIntent)
                                    .setSound(null)
                                    .setAutoCancel(true);

                            if(!My.isShake){
                                builder.setVibrate(new long[]{0});
                            }else{
                                builder.setVibrate(new long[]{0, 400, 200, 400});
                            }
                            NotificationManagerCompat manger = NotificationManagerCompat.from(context);
                            // Uses the same id 1745 as the newer branch, so the latest message
                            // replaces the previous notification here too.
                            manger.notify(1745, builder.build());
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            onResourceReady(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon), null);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });

        }
    }

    // 在线
    public static void online(String activity,Activity c, JSONObject json){
        // Home.fragment3 marks the user online in both branches; only an open chat screen also
        // receives the event.
        if(activity.equals("Chat")){
            ((Chat)c).loginUser(json);
            Home.fragment3.userStateUpdate(true,json);
        }else{
            Home.fragment3.userStateUpdate(true,json);
        }
    }

    // 离线
    public static void endUser(String activity,Activity c, JSONObject json){
        // Mirrors online, with the state set to false.
        if(activity.equals("Chat")){
            ((Chat)c).endUser(json);
            Home.fragment3.userStateUpdate(false,json);
        }else{
            Home.fragment3.userStateUpdate(false,json);
        }

        // A peer going offline also ends any call. On the voice screen it hangs up with a toast.
        // Elsewhere the floating window is stopped only if it appears among the running services,
        // so the toast shows only when a window was actually running.
        if(activity.equals("Voice")){
            c.runOnUiThread(()->{
                Module.ta(c,"对方挂断");
            });
            ((Voice)c).hangup(null);
        }else{
            ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (FloatingWindowService.class.getName().equals(service.service.getClassName())) {
                    c.stopService(new Intent(c, FloatingWindowService.class));
                    c.runOnUiThread(()->{
                        Module.ta(c,"对方挂断");
                    });
                }
            }
        }
    }

    // 已读
    public static void chatRead(String activity,Activity c, JSONObject json){
        if(activity.equals("Chat")){
            ((Chat)c).chatRead(json);
        }
    }

    // 重复上线
    public static void endOnline(Activity c, JSONObject json){
        // Local device fingerprint: model, then brand, then SDK level. For model "X1", brand "Y"
        // and SDK 33 it is "X1Y33".
        String device= Build.MODEL+Build.BRAND+ Build.VERSION.SDK_INT;
        try {
            // The server sends the fingerprint of the device that just came online. If it differs
            // from this one, this device closes its socket and forces a return to login. A
            // matching fingerprint, or a missing "data" field, does nothing.
            if(!json.getString("data").equals(device)){
                c.runOnUiThread(()->{
                    try {
                        // A failure to close the socket is ignored, so the dialog still appears.
                        MyService.socketClose();
                    } catch (IOException e) {
                    }
                    Dialog dialog=new Dialog(c);
                    dialog.setContentView(R.layout.dialog);
                    RelativeLayout button=dialog.findViewById(R.id.button);
                    button.setOnClickListener(v -> {
                        dialog.dismiss();
                    });

                    // Both the button and any other way of dismissing the dialog lead to Login.
                    // CLEAR_TASK together with NEW_TASK removes the existing activities of the
                    // task, so Back cannot return to them.
                    dialog.setOnDismissListener(v->{
                        Intent login=new Intent(c, Login.class);
                        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        c.startActivity(login);
                    });
                    dialog.show();
                });
            }
        } catch (JSONException e) {
        }
    }

    // 心跳
    public static void heartbeat(JSONObject json){
        try {
            // Only a reply with code 1 marks the connection alive; any other code or a missing
            // field leaves MyService.isConnect as it was.
            if(json.getInt("code")==1){
                MyService.isConnect=true;
            }
        } catch (JSONException e) {
        }
    }

    // 对方离线
    public static void noOnline(Activity activity){
        // An unreachable peer closes the floating window; the toast goes through runOnUiThread, so
        // callers need not be on the UI thread.
        activity.stopService(new Intent(activity,FloatingWindowService.class));
        activity.runOnUiThread(()->{
            Module.ta(activity,"对方离线");
        });
    }

    // 对方忙线
    public static void busy(Activity activity,String type){
        activity.runOnUiThread(()->{
            Module.ta(activity,"对方忙线中");
        });
        // On the voice screen the call is hung up with the "no_suspend" argument; on any other
        // screen only the floating window is stopped.
        if(type.equals("Voice")){
            ((Voice)activity).hangupA("no_suspend");
        }else{
            activity.stopService(new Intent(activity,FloatingWindowService.class));
        }
    }

    // 挂断连接
    public static void endSuspend(Activity activity,String type,boolean isMess){
        // Clearing isShake first stops the ring loop in suspend. The loop checks the flag again
        // after each 1.8 s sleep, so no further vibration starts.
        isShake=false;

        activity.stopService(new Intent(activity,FloatingWindowService.class));

        // isMess decides only whether the hang-up toast is shown; the window service is stopped
        // either way.
        if(isMess){
            activity.runOnUiThread(()->{
                Module.ta(activity,"对方挂断");
            });
        }

        // Only the voice screen is finished; any other screen stays open.
        if(type.equals("Voice")){
            activity.finish();
        }
    }

    // 语音连接
    public static void suspend(Activity activity,JSONObject json){
        // Call request: data must hold the caller's name, head and user.
        JSONObject data;
        try {
            data=new JSONObject(json.getString("data"));
            // 打开悬浮窗
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(activity)) {
                Intent windowIntent = new Intent(activity, FloatingWindowService.class);
                windowIntent.putExtra("name",data.getString("name"));
                windowIntent.putExtra("head",data.getString("head"));
                activity.startService(windowIntent);
            }

            // state and user are stored before the Voice screen starts, and state 1 is also passed
            // to it as an extra.
            state=1;
            Intent voice = new Intent(activity, Voice.class);
            voice.putExtra("name",data.getString("name"));
            voice.putExtra("head",data.getString("head"));
            user=data.getString("user");
            voice.putExtra("state",1);
            activity.startActivity(voice);
            isShake=true;

            // Ring vibration runs on its own thread so the sleeps do not block the caller. Every
            // 1.8 s it rechecks isShake and, if the flag is still set, buzzes for 1 s on the UI
            // thread; the first buzz comes 1.8 s after the request.
            new Thread(){
                @Override
                public void run() {
                    try {
                        Vibrator vibrator=(Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
                        while (isShake){
                            Thread.sleep(1800);
                            // This second check skips one last buzz when the call ended during the
                            // sleep.
                            if(!isShake){
                                break;
                            }else{
                                if (vibrator.hasVibrator()) {
                                    activity.runOnUiThread(()-> {
                                        // 判断手机版本
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
                                        } else {
                                            vibrator.vibrate(1000);
                                        }
                                    });
                                }
                            }
                        }

                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }.start();
        } catch (JSONException e) {
            // A missing field in data ends here with a toast; steps already done before the
            // failing read, such as starting the window, are not undone.
            activity.runOnUiThread(()->{Module.ta(activity,"数据解析失败");});
        }
    }

    public static void agreeSuspend(Activity activity,String type){
        // Accepted call: marks the floating window as in a call, gives one 100 ms buzz and, on the
        // voice screen, passes "00:00:00" to updateUi.
        FloatingWindowService.isSuspend=true;
        Vibrator vibrator=(Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator.hasVibrator()){
            activity.runOnUiThread(()-> {
                // 判断手机版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(100);
                }
            });
        }

        if(type.equals("Voice")){
            Voice voice=(Voice) activity;
            activity.runOnUiThread(()-> {
                voice.updateUi("00:00:00");
            });
        }
    }

    public static void pay(Activity activity,String type){
        // A payment notice is handled only on the Vip screen, which reloads its data and then
        // closes the pay layout on the UI thread.
        if(type.equals("Vip")){
            Vip vip=(Vip)activity;
            vip.loadData();
            activity.runOnUiThread(()->{
                vip.endPayLayout(false);
            });
        }
    }

    public static void comment(Activity activity,String type,JSONObject json) throws JSONException {
        // When the current screen is ForumQuery no notification is posted, but the count below
        // still rises.
        if(!type.equals("ForumQuery")){
            Context context=activity.getApplicationContext();
            JSONObject data=new JSONObject(json.getString("data"));
            String name=data.getString("name"),img= Module.filter(data.getString("head"));
            // An is_answer of "1" marks a reply and adds the "回复了你：" prefix; any other value is
            // treated as a comment with "评论了你：".
            boolean isAnswer=data.getString("is_answer").equals("1");
            String content=isAnswer?"回复了你："+data.getString("content"):"评论了你："+data.getString("content");

            Intent notice=new Intent(context, Repost.class);
            notice.putExtra("id", data.getString("id"));
            notice.putExtra("objectId", data.getString("object_id"));
            notice.putExtra("isAnswer",isAnswer);
            notice.putExtra("type","forum");
            chatNotification(context,activity,img,name,content,notice);
        }
        // The badge is set from fragment4's mess field plus one, so mess 3 gives "4". If fragment4
        // is null the count update is skipped.
        if(Home.fragment4!=null)
            activity.runOnUiThread(()->{
                Home.fragment4.messNum(String.valueOf(Home.fragment4.mess+1));
            });
    }
}
