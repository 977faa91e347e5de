/*
 * Keeps a TCP link to ip:port, which must be set before the service starts. socketConnect opens it
 * on a new thread, sends a "prove" JSON with user, token and device string, starts the heartbeat
 * timer, then blocks in socketGetData. socketGetData dispatches each server message by its
 * "command" field to TcpCommand handlers for the current activity. Socket, streams, timer and
 * flags are static, so socketClose and other classes act on the same link. Connection attempts are
 * counted in My.reconnectNum, which is reset on every start, and the service stops itself once the
 * count reaches 3 and another attempt fails.
 */
package com.BrariLin.assist;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.BrariLin.project.MyApplication;
import com.BrariLin.project.TcpCommand;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {

    /**
     * Heartbeat handshake flag: the timer clears it when it sends a heartbeat and treats it still
     * being false at the next tick as a lost link. socketConnect sets it true.
     */
    public static boolean isConnect = true;

    public static String ip;
    public static int port;

    public static Socket socket;

    public static OutputStream outputStream;

    public static InputStream inputStream;

    public static boolean isConnected;

    /**
     * socketGetData stops the service on a read failure only while this is false.
     */
    private boolean isReConnect = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static fields outlive a destroyed service in the same process, so each new instance
        // resets them.
        socket = null;
        outputStream = null;
        inputStream = null;
        isConnected = false;
        timer = null;
        isStart = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("启动服务2");
        // socketConnect increments before each try: attempts give counts 1, 2 and 3, and a failure
        // at 3 stops the service, so there are three tries in all.
        My.reconnectNum = 0;
        socketConnect();
        // The system may recreate the service after a kill. The intent is not used here, so a null
        // redelivery is harmless.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("服务销毁");
        try {
            socketClose();
        } catch (IOException e) {
            System.out.println("SocketError:" + e.getMessage());
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 创建连接
     */
    public void socketConnect() {
        My.reconnectNum++;

        new Thread() {
            public void run() {
                Activity activity = MyApplication.getInstance().getCurrentActivity();
                try {
                    // The blocking connect runs on this worker thread, not on the main thread.
                    socket = new Socket(ip, port);

                    outputStream = socket.getOutputStream();

                    JSONObject data = new JSONObject();
                    data.put("command", "prove");
                    JSONObject body = new JSONObject();
                    body.put("user", My.user);
                    body.put("token", My.token);
                    // Model, brand and SDK level are joined with no separator.
                    body.put("agent", Build.MODEL + Build.BRAND + Build.VERSION.SDK_INT);
                    data.put("data", body);

                    // getBytes uses the platform default charset, which is UTF-8 on Android,
                    // matching the UTF-8 reader on the receive side.
                    outputStream.write(data.toString().getBytes());

                    isConnected = true;
                    isReConnect = false;
                    isConnect = true;

                    // 心跳
                    heartbeat(activity);

                    if (socket != null) {
                        inputStream = socket.getInputStream();
                        //获取server端返回的数据
                        socketGetData(activity);
                    }
                } catch (IOException e) {
                    // A retry calls socketConnect, which starts a fresh thread, so retries do not
                    // deepen this stack.
                    if (My.reconnectNum >= 3) {
                        activity.runOnUiThread(() -> Module.ta(activity, "连接代理服务器失败，此问题不影响正常使用"));
                        stopSelf();
                        isStart = false;
                    } else {
                        System.out.println("尝试重连：" + My.reconnectNum);
                        socketConnect();
                    }
                } catch (JSONException e) {
                    activity.runOnUiThread(() -> Module.ta(activity, "数据解析失败:" + e.getMessage()));
                }
            }
        }.start();
    }

    /**
     * 获取server端返回的数据
     */
    public void socketGetData(Activity activity) throws IOException {
        // The user is captured now so that a read failure after an account switch does not stop
        // the service.
        String user = My.user;
        // The server's JSON objects follow one another with no separator: each is read whole,
        // however the reads split or join them.
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        reader.setLenient(true);
        TypeAdapter<JsonElement> json = new Gson().getAdapter(JsonElement.class);
        // The loop ends when the socket is nulled here or by socketClose, on an IOException, or
        // after any message that leaves My.isTcpConnected false.
        while (socket != null) {
            try {
                // peek blocks until the next token arrives. END_DOCUMENT means the server closed
                // the stream.
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    String info = json.read(reader).toString();

                    System.out.println("Socket数据：" + info);
                    JSONObject socketData = new JSONObject(info);

                    // A message without "code" or "command" throws JSONException. That exception
                    // is reported and the loop goes on to the next message.
                    int code = socketData.getInt("code");
                    String command = socketData.getString("command");

                    Activity getActivity = MyApplication.getInstance().getCurrentActivity();
                    // Handlers get the screen name without the suffix, for example ChatActivity
                    // becomes "Chat".
                    String activityName = getActivity.getClass().getSimpleName().replace("Activity", "");

                    switch (command) {
                        case "chatMess":
                            TcpCommand.chatMess(activityName, getActivity, socketData);
                            break;
                        case "login":
                            // Only code 1 marks the link as logged in.
                            My.isTcpConnected = code == 1;
                            break;
                        case "endUser":
                            TcpCommand.endUser(activityName, getActivity, socketData);
                            break;
                        case "online":
                            TcpCommand.online(activityName, getActivity, socketData);
                            break;
                        case "chatRead":
                            TcpCommand.chatRead(activityName, getActivity, socketData);
                            break;
                        case "endOnline":
                            TcpCommand.endOnline(getActivity, socketData);
                            break;
                        case "heartbeat":
                            TcpCommand.heartbeat(socketData);
                            break;
                        case "noOnline":
                            TcpCommand.noOnline(getActivity);
                            break;
                        case "busy":
                            TcpCommand.busy(getActivity, activityName);
                            break;
                        case "endSuspend":
                            // endSuspend and noSuspend share one handler, told apart by the
                            // boolean.
                            TcpCommand.endSuspend(getActivity, activityName, true);
                            break;
                        case "suspend":
                            TcpCommand.suspend(getActivity, socketData);
                            break;
                        case "pay":
                            TcpCommand.pay(getActivity, activityName);
                            break;
                        case "comment":
                            TcpCommand.comment(getActivity, activityName, socketData);
                            break;
                        case "agreeSuspend":
                            TcpCommand.agreeSuspend(getActivity, activityName);
                            break;
                        case "noSuspend":
                            TcpCommand.endSuspend(getActivity, activityName, false);
                            break;
                        default:
                            // Unknown commands must carry "msg", which is handed to Module.ta on
                            // the UI thread.
                            String msg = socketData.getString("msg");
                            getActivity.runOnUiThread(() -> Module.ta(getActivity, msg));
                    }

                    // Until a "login" with code 1 has set the flag, the loop exits after the first
                    // message it handles, leaving the socket open.
                    if (!My.isTcpConnected) {
                        break;
                    }
                } else {
                    socket = null;
                }
            } catch (IOException e) {
                // The service stops only if the user is unchanged, the socket was not already
                // nulled, and no reconnect is marked.
                if (user.equals(My.user) && socket != null && !isReConnect) {
                    stopSelf();
                }
                break;
            } catch (JSONException e) {
                activity.runOnUiThread(() -> Module.ta(activity, "数据解析失败:" + e.getMessage()));
            }
        }
    }

    private static Timer timer;

    public void heartbeat(Activity activity) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks do nothing until the handshake stream exists and login has succeeded.
                if (outputStream != null && My.isTcpConnected) {
                    try {
                        if (isConnect) {
                            System.out.println("响应心跳");
                            isConnect = false;
                            JSONObject data = new JSONObject();
                            data.put("command", "heartbeat");

                            outputStream.write(data.toString().getBytes());
                        } else {
                            if (My.reconnectNum >= 3) {
                                activity.runOnUiThread(() -> Module.ta(activity, "连接代理服务器失败，此问题不影响正常使用：Heartbeat"));
                                stopSelf();
                            } else {
                                System.out.println("心跳重连：" + My.reconnectNum);
                                // socketClose cancels the timer held in the static field before a
                                // new connection starts another. reconnectNum is not reset on
                                // success, so these reconnects add to the same count.
                                socketClose();
                                socketConnect();
                            }
                        }
                    } catch (JSONException | IOException e) {

                    }
                }
            }
        };

        timer = new Timer();
        // The first tick comes 10 s after connect and then every 60 s, so a heartbeat sent at 10 s
        // is checked at 70 s.
        timer.schedule(timerTask, 10000, 60000);
    }

    /**
     * Does nothing when no socket is open. Clearing isTcpConnected also ends the read loop after
     * its next message.
     */
    public static void socketClose() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
            outputStream.close();
            inputStream.close();
            My.isTcpConnected = false;
            timer.cancel();
        }
    }

    /**
     * Set true in onCreate and false when socketConnect gives up after its third failed try.
     */
    public static boolean isStart = false;
}
