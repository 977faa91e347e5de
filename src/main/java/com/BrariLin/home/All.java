/*
 * Shows three remote preview images and a fixed download link for an .iApp archive, and on request
 * downloads that archive on a worker thread and imports it. importCode derives the archive name
 * and target folder from downloadLink, skips the download if that folder already exists, then
 * saves the file and passes it to importFile. importFile either unpacks the archive directly below
 * API 30 or hands it to another app through a FileProvider URI and a chooser. The isDownload flag
 * and the shared Module.dialog keep a second tap from starting another run while one is in
 * progress.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;
import java.io.IOException;

public class All extends AppCompatActivity {
    private Activity instance;
    /**
     * Shown in the link TextView and also parsed by importCode: the text after the
     * "file/example/iapp/" prefix is the file name, and the text before ".iApp" is the folder
     * name.
     */
    private final String downloadLink=My.url+"file/example/iapp/com.example.AllFunctions.iApp";
    /**
     * Set before the worker thread starts and cleared at its end, whether the run succeeded or
     * threw, so repeated taps are ignored while a download is running.
     */
    private boolean isDownload;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all);
        instance=this;
        //全部功能
        ImageView img1=findViewById(R.id.img1),img2=findViewById(R.id.img2),img3=findViewById(R.id.img3);
        // Glide is bound to the application context, so these three loads are not tied to this
        // activity's lifecycle.
        Context context=getApplicationContext();
        Glide.with(context)
                .load(My.url+"file/public/all_1.jpg")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(img1);
        Glide.with(context)
                .load(My.url+"file/public/all_2.jpg")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(img2);
        Glide.with(context)
                .load(My.url+"file/public/all_3.jpg")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(img3);
        ((TextView)findViewById(R.id.link)).setText(downloadLink);
    }
    public void importCode(View view) {
        // Without storage permission nothing is downloaded and only a failure message is shown.
        if(com.BrariLin.assist.Module.checkStoragePermission(this)){
            if(!isDownload){
                isDownload=true;
                com.BrariLin.assist.Module.loadDialog(instance);
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            String start=My.url+"file/example/iapp/";
                            // split treats its argument as a regular expression; when the prefix
                            // matches as literal text, index 1 is what follows it, here
                            // "com.example.AllFunctions.iApp".
                            String name=downloadLink.split(start)[1];
                            // The dot in ".iApp" is also a regex wildcard; for the name above,
                            // index 0 is "com.example.AllFunctions", which becomes the folder
                            // under My.iAppPath.
                            String folderName=name.split(".iApp")[0];
                            String folderPath=My.iAppPath+folderName;
                            File folder=new File(folderPath);
                            // An existing folder is taken to mean the example was already
                            // imported, so no download happens.
                            if(folder.exists()){
                                runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance,"文件已存在"));
                            }else{
                                String saveFile=My.path+"/"+name;
                                if(com.BrariLin.assist.Module.download(downloadLink,saveFile)){
                                    // Only a true result from importFile produces the success
                                    // message; the dialog is dismissed below in either case.
                                    if(importFile(saveFile,folderPath)){
                                        runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance,"导入成功"));
                                    }
                                }else{
                                    runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance,"下载失败"));
                                }
                            }
                        }catch (Exception e){
                            // Any exception from the split, download or import steps ends here
                            // with a generic failure message.
                            runOnUiThread(() -> com.BrariLin.assist.Module.ta(instance,"导入失败"));
                        }
                        // Runs after both the normal path and the catch, so the flag and the
                        // dialog are reset on every outcome.
                        isDownload=false;
                        // Clearing the shared reference after dismissing keeps a later dismiss
                        // from acting on this dialog again.
                        if(Module.dialog!=null){
                            Module.dialog.dismiss();
                            Module.dialog=null;
                        }
                    }
                }.start();
            }
        }else{
            com.BrariLin.assist.Module.ta(this,"导入失败，未开启存储权限");
        }
    }
    private boolean importFile(String path,String newPath) throws IOException {
        // Below API 30 the archive is unpacked straight into newPath, and decompress's result
        // becomes the return value.
        if(Build.VERSION.SDK_INT<30){
            return com.BrariLin.assist.Module.decompress(path,newPath);
        }else{
            // From API 30 on, the file is offered through a chooser to an app that handles
            // "application/iApp", and true is returned as soon as the chooser starts, without
            // knowing whether the import happened.
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(path);
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for this app; getUriForFile throws if the path lies outside that provider's
            // paths, which importCode's catch turns into the failure message.
            intent.setDataAndType(FileProvider.getUriForFile(instance,getPackageName()+".provider",file), "application/iApp");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "请选择对应的软件打开该附件！"));
            return true;
        }
    }
    public void end(View view) {
        finish();
    }
}
