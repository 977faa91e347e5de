/*
 * Downloads an APK from the start intent's "url" extra, shows download progress in a notification,
 * and then asks Home to install. onCreate prepares the NotificationManager and, on Android 8.0 and
 * later, the channel that updateNotification posts to. The OkHttp call is asynchronous and its
 * callbacks run off the main thread, so every message and the install call go through
 * Home.instance.runOnUiThread and are skipped while Home.instance is null.
 */
package com.BrariLin.assist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.BrariLin.R;
import com.BrariLin.home.Home;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadService extends Service {

    private NotificationManager notificationManager;
    /**
     * The same id is used to create the channel and to build each progress notification.
     */
    private static final String CHANNEL_ID = "DownloadChannel";

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 在Android 8.0及以上版本创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the frequent progress updates silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");
        downloadFile(url);
        // If the process is killed, the service is not recreated and the download is not resumed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void downloadFile(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (Home.instance != null) {
                    Home.instance.runOnUiThread(() -> Module.ta(Home.instance, "更新安装包下载失败：" + e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    if (Home.instance != null) {
                        Home.instance.runOnUiThread(() -> Module.ta(Home.instance, "更新安装包下载失败：" + response.message()));
                    }
                    // The body is never read on this path, so closing the response releases its
                    // connection.
                    response.close();
                    return;
                }

                // contentLength is -1 when the server sends no length, and then no progress
                // notification is posted.
                long totalBytes = response.body().contentLength();
                // FileOutputStream truncates any existing file with this fixed name under My.path.
                File file = new File(My.path + "/趣畅云.apk");

                try (InputStream inputStream = response.body().byteStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(file)) {

                    byte[] buffer = new byte[2048];
                    long downloadedBytes = 0;
                    int read;

                    while ((read = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, read);
                        downloadedBytes += read;

                        if (totalBytes > 0) {
                            // The multiplication is done in long before dividing: 1,536,000 of
                            // 6,144,000 bytes gives 153,600,000 / 6,144,000 = 25.
                            int progress = (int) (downloadedBytes * 100 / totalBytes);
                            // One notification update is posted for each buffer read of up to 2048
                            // bytes.
                            updateNotification(progress);
                        }
                    }

                    // This runs only after the read loop reaches end of stream, and it passes
                    // Home.install the file at My.apkPath.
                    if (Home.instance != null) Home.instance.runOnUiThread(() -> ((Home) Home.instance).install(new File(My.apkPath)));
                } catch (IOException e) {
                    if (Home.instance != null) {
                        Home.instance.runOnUiThread(() -> Module.ta(Home.instance, "更新安装包出现了错误：" + e.getMessage()));
                    }
                }
            }
        });
    }

    private void updateNotification(int progress) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("更新最新版趣畅云")
                .setContentText("正在下载安装包中")
                .setSmallIcon(R.drawable.icon)
                .setContentInfo(progress+"%")
                .setProgress(100, progress, false)
                .build();
        // The fixed id 1 makes each update replace the previous notification.
        notificationManager.notify(1, notification);
    }
}
