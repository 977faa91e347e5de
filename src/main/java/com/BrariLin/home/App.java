/*
 * Lists installed non-system apps with name, icon and APK size so the user can pick one to upload.
 * onCreate shows a loading GIF, gathers the app data on a worker thread, then on the UI thread
 * attaches an AppAdapter and hides the loading area. select takes a chosen app's path, label and
 * size, asks for confirmation and returns them to the calling activity as result extras.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.adapter.AppAdapter;
import com.BrariLin.assist.Module;
import com.BrariLin.bean.AppBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class App extends AppCompatActivity {
    private Activity instance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app);
        instance=this;
        GifImageView load2=findViewById(R.id.load);
        load2.setImageResource(R.drawable.load);
        new Thread(){
            @Override
            public void run() {
                // The view is looked up here but only changed inside runOnUiThread, since
                // RecyclerView updates must happen on the main thread.
                RecyclerView list=findViewById(R.id.list);
                PackageManager packageManager=getPackageManager();
                // Flag 0 requests no extra metadata; on Android 11 and later the returned list is
                // limited by package visibility rules.
                List<ApplicationInfo> installedApps=packageManager.getInstalledApplications(0);
                List<AppBean> infos=new ArrayList<>();
                for (ApplicationInfo applicationInfo : installedApps) {
                    // Apps with FLAG_SYSTEM set are skipped, which also drops system apps that
                    // received updates.
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        continue;
                    }
                    AppBean app=new AppBean();
                    app.name=applicationInfo.loadLabel(packageManager).toString();
                    app.icon=applicationInfo.loadIcon(packageManager);
                    // The size counts only the base APK at sourceDir, not any split APKs.
                    app.size=getApplicationSize(applicationInfo.sourceDir);
                    app.file=applicationInfo.sourceDir;
                    infos.add(app);
                }
                runOnUiThread(() -> {
                    list.setLayoutManager(new LinearLayoutManager(instance));
                    list.setAdapter(new AppAdapter(infos,instance));
                    list.setVisibility(View.VISIBLE);
                    findViewById(R.id.loadSpace).setVisibility(View.GONE);
                });
            }
        }.start();
    }
    private String getApplicationSize(String apkPath) {
        File apkFile=new File(apkPath);
        // File.length returns 0 when the file is missing or unreadable, so such an app shows a
        // zero size as formatted by Module.size.
        long fileSizeInBytes=apkFile.length();
        return Module.size(fileSizeInBytes);
    }
    public void select(String file,String name,String size){
        // The extras are built only inside the confirmation callback; if it never runs, the caller
        // receives the default RESULT_CANCELED.
        Module.dialog(this,"确定要选择上传应用“"+name+"”吗？", () -> {
            Intent intent=new Intent();
            intent.putExtra("path",file);
            intent.putExtra("size",size);
            intent.putExtra("name",name);
            setResult(Activity.RESULT_OK,intent);
            finish();
        });
    }
    public void end(View view){
        finish();
    }
}
