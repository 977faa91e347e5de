/*
 * Keeps a process-wide handle to the application and records the activity most recently created,
 * started or resumed, using lifecycle callbacks. On each resume it decides whether MyService needs
 * relaunching. That happens only when MyService.isStart is set, My.isTcpConnected is false and the
 * service is not in the running-service list. After relaunching it refreshes the visible screen:
 * the chat if the resumed activity is Chat, otherwise the fragment held in Home.fragment3.
 */
package com.BrariLin.project;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.BrariLin.assist.My;
import com.BrariLin.assist.MyService;
import com.BrariLin.home.Chat;
import com.BrariLin.home.Home;

public class MyApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null until the application object has been
     * created.
     */
    private static MyApplication instance;
    /**
     * Updated on create, start and resume only. Pause, stop and destroy leave it unchanged, so it
     * can still point at an activity that is no longer visible.
     */
    private Activity currentActivity;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;


        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                setCurrentActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                setCurrentActivity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                setCurrentActivity(activity);

                // All three conditions must hold. A service already running or a live TCP
                // connection skips both the restart and the refresh below.
                if (MyService.isStart && !My.isTcpConnected && !isServiceRunning()) {
                    Intent intent = new Intent(MyApplication.getInstance().getApplicationContext(), MyService.class);
                    startService(intent);

                    // 启动成功前台刷新
                    String simpleName = activity.getClass().getSimpleName();
                    // Matches on the simple class name with any "Activity" text removed, so
                    // "ChatActivity" and "Chat" both become "Chat" here.
                    if ("Chat".equals(simpleName.replace("Activity", ""))) {
                        Chat chat = (Chat) activity;
                        chat.loadChat(true, true);
                    } else if (Home.fragment3 != null) {
                        Home.fragment3.num = 0;
                        Home.fragment3.loadData(false, true);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Passes Integer.MAX_VALUE as the limit so every running service is scanned. Each one is
        // matched on MyService's fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
