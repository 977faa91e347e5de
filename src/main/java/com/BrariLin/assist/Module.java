/*
 * Static helpers shared across activities: blocking OkHttp requests whose body text is passed
 * through NEncrypt.decode unless Config.isDebug is set, startup setup in show, and a set of view,
 * dialog, animation, image-saving and file routines. State lives in static fields: the shared
 * okHttpClient, the single loading-dialog slot that loadDialog fills and endDialog clears, and
 * values on My. show writes My.width, My.height, My.isTablet, My.path and My.useUrl, which
 * filterLink, saveImage, requestErrorView and getImageSize later read, so show has to run before
 * them. loadImage's long-press sheet ends in saveImage, download writes a URL's body to a file,
 * and decompress extracts a zip archive and then deletes it.
 */
package com.BrariLin.assist;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.wanglu.photoviewerlibrary.PhotoViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class Module {

    /**
     * One client shared by the three http overloads; download builds its own client for each call
     * instead.
     */
    public static OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Slot for the single loading dialog; loadDialog overwrites it, so endDialog can only dismiss
     * the most recently opened one.
     */
    public static Dialog dialog;

    /**
     * Synchronous GET: execute() blocks until the response arrives, so this belongs off the UI
     * thread, where Android rejects network calls. Network errors surface as IOException to the
     * caller.
     */
    public static String http(String url) throws IOException {
        //创建一个请求
        Request request = new Request.Builder().url(url).build();

        //执行请求
        return Config.isDebug ? okHttpClient.newCall(request).execute().body().string() : NEncrypt.decode(okHttpClient.newCall(request).execute().body().string());
    }

    /**
     * Synchronous POST that sends My.token in a "token" header. The result is decoded under the
     * same Config.isDebug rule as the GET overload.
     */
    public static String http(String url, RequestBody requestBody) throws IOException {
        //创建一个请求
        Request request = new Request.Builder()
                .url(url)
                .header("token", My.token)
                .post(requestBody)
                .build();

        //执行请求
        return Config.isDebug ? okHttpClient.newCall(request).execute().body().string() : NEncrypt.decode(okHttpClient.newCall(request).execute().body().string());
    }

    /**
     * Synchronous POST that sends a custom User-Agent instead of the token header.
     */
    public static String http(String url, RequestBody requestBody, String userAgent) throws IOException {
        // OkHttp's header() rejects a null value, so null is turned into an empty User-Agent
        // rather than failing the request.
        if (userAgent == null) {
            userAgent = "";
        }

        //创建一个请求
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .post(requestBody)
                .build();

        //执行请求
        return Config.isDebug ? okHttpClient.newCall(request).execute().body().string() : NEncrypt.decode(okHttpClient.newCall(request).execute().body().string());
    }

    /**
     * Startup routine: it stores the screen size, loads the setting flags through getNowVer,
     * records the storage root, makes sure sql.db holds a user table, and then derives apkPath and
     * picks the first domain.
     */
    public static void show(Activity app) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = app.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        My.width = metrics.widthPixels;
        My.height = metrics.heightPixels;
        // The tablet flag is simply "not taller than wide": 1080x2340 gives false, while the same
        // screen rotated to 2340x1080 gives true.
        My.isTablet = My.width >= My.height;

        getNowVer(app);

        My.path = Environment.getExternalStorageDirectory().getAbsolutePath();

        SQLiteDatabase db = app.openOrCreateDatabase("sql.db", Context.MODE_PRIVATE, null);

        // sqlite_master lists the schema; zero matching rows means the user table has not been
        // created yet on this install.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"user"});

        if (cursor.getCount() <= 0) {
            // The table is created only once; on later launches the lookup finds it, so existing
            // rows survive.
            db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, user TEXT, name TEXT, head TEXT, password TEXT)");
        }

        // The cursor is closed before the database that owns it.
        cursor.close();
        db.close();

        // Depends on My.path, which is set a few lines above, so these two assignments cannot swap
        // places.
        My.apkPath = My.path + "/趣畅云.apk";

        // Takes the first entry of the domain list; an empty array would throw
        // ArrayIndexOutOfBoundsException here.
        My.useUrl = My.domainList[0];
    }

    /**
     * Hashes the platform-default-charset bytes of pw. BigInteger(1, …) reads the digest as a
     * positive number, and %032x left-pads with zeros, so a digest beginning with byte 0x0a still
     * yields 32 hex characters starting "0a". A null pw throws NullPointerException.
     */
    public static String md5(String pw) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(pw.getBytes());
        byte[] digest = messageDigest.digest();
        String format = String.format("%032x", new BigInteger(1, digest));

        return format;
    }

    /**
     * getIdentifier returns 0 when the framework dimen cannot be found, and that case falls
     * through to a height of 0.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Sizes a spacer to the status bar height. The cast requires the layout to sit inside a
     * LinearLayout parent. A height of 0 leaves the spacer untouched.
     */
    public static void top(Context context, LinearLayout linearLayout) {
        int statusBarHeight = getStatusBarHeight(context);
        if (statusBarHeight != 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
            params.height = statusBarHeight;
            linearLayout.setLayoutParams(params);
        }
    }

    /**
     * Builds and shows the shared loading dialog: full-width, transparent background, with an
     * animated GIF read from the drawable named load2. If reading the GIF throws an IOException, a
     * toast shows the message and the dialog still opens without the animation.
     */
    public static void loadDialog(Activity activity) {
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_layout);

        // Window attributes are a WindowManager.LayoutParams, so the cast back is valid. The width
        // change only takes effect once setAttributes hands the object back to the window.
        ViewGroup.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        GifImageView gifImageView = dialog.findViewById(R.id.gif_view);
        try {
            // The resource is looked up by name at runtime. If it is missing, openRawResource
            // throws Resources.NotFoundException, which the IOException catch does not handle.
            InputStream inputStream = activity.getResources().openRawResource(activity.getResources().getIdentifier("load2", "drawable", activity.getPackageName()));
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
            GifDrawable gifDrawable = new GifDrawable(data);
            gifImageView.setImageDrawable(gifDrawable);
            gifDrawable.start();

        } catch (IOException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        dialog.show();
    }

    /**
     * The null check makes extra calls harmless, and clearing the field lets the next loadDialog
     * start fresh.
     */
    public static void endDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Writes each signed byte in decimal, separated by spaces, using the default charset: "Hi"
     * gives "72 105", and bytes of multi-byte characters come out negative. trim drops the final
     * space, and empty input returns an empty string.
     */
    public static String bytes(String string) {
        byte[] bytes = string.getBytes(); // 将字符串转换为字节数组
        StringBuilder byteString = new StringBuilder();

        // 将每个字节转换为字节字符串并添加到StringBuilder中
        for (byte b : bytes) {
            byteString.append(b).append(" ");
        }

        // 返回去掉末尾空格的字节字符串
        return byteString.toString().trim();
    }

    /**
     * replace removes every occurrence of domainList[0], not only a leading one, and My.url is
     * then prefixed. If domainList[0] is D, D + "x.png" becomes My.url + "x.png".
     */
    public static String filter(String html) {
        if (html.contains(My.domainList[0])) {
            String substring = html.replace(My.domainList[0], "");
            return My.url + substring;
        } else {
            // Only this exact string maps to My.url; other inputs that do not contain
            // domainList[0] come back unchanged.
            if (html.equals("http://203.0.113.10/")) {
                return My.url;
            }
        }

        return html;
    }

    /**
     * Same idea as filter, but it swaps My.defaultUrl for My.useUrl, which show sets to the first
     * domain.
     */
    public static String filterLink(String link) {
        if (link.contains(My.defaultUrl)) {
            String s = link.replace(My.defaultUrl, "");
            return My.useUrl + s;
        }

        return link;
    }

    /**
     * Turns a difference in seconds into relative text, ignoring the sign. Buckets use 60, 3600
     * and 86400 seconds, a 30-day month and a 365-day year, and integer division truncates. For
     * example, 7200 gives "2小时前", 3599 gives "59分钟前", and 7,776,000 (90 days) gives "3个月前".
     */
    public static String strToTime(long strTime) {
        if (strTime < 0) {
            // Long.MIN_VALUE stays negative after negation, so it falls into the first bucket.
            strTime *= -1;
        }

        // 如果时间差小于1分钟，返回"刚刚"
        if (strTime < 60) {
            return "刚刚";
        }

        // 如果时间差小于1小时，返回"xx分钟前"
        if (strTime < 3600) {
            // Below 3600, the quotient is at most 59, so the int cast cannot overflow.
            int minutes = (int) (strTime / 60);
            return minutes + "分钟前";
        }

        // 如果时间差小于1天，返回"xx小时前"
        if (strTime < 86400) {
            int hours = (int) (strTime / 3600);
            return hours + "小时前";
        }

        // 如果时间差小于1个月，返回"xx天前"
        if (strTime < 2592000) {
            // 2,592,000 seconds is 30 days, so this branch yields between 1 and 29 days.
            int days = (int) (strTime / 86400);
            return days + "天前";
        }

        // 如果时间差小于1年，返回"xx个月前"
        if (strTime < 31536000) {
            // 31,535,999 / 2,592,000 truncates to 12, so this branch can report up to 12 months
            // before the year bucket takes over.
            int months = (int) (strTime / 2592000);
            return months + "个月前";
        }

        // 时间差大于1年，返回"xx年前"
        int years = (int) (strTime / 31536000);
        return years + "年前";
    }

    /**
     * Shows text in the custom R.layout.toast view, centered on screen. A Toast has to be created
     * on a thread with a Looper, such as the UI thread.
     */
    public static void ta(Context context, String text) {
        // 加载自定义Toast视图
        View view = LayoutInflater.from(context).inflate(R.layout.toast, null);

        TextView textView = view.findViewById(R.id.text);
        textView.setText(text);

        // 创建Toast对象
        Toast toast = new Toast(context);

        // 设置Toast的显示时间
        toast.setDuration(Toast.LENGTH_SHORT);

        // 设置Toast的视图
        toast.setView(view);

        // 设置Toast的样式和位置等属性
        toast.setGravity(Gravity.CENTER, 0, 0);

        // 显示Toast
        toast.show();
    }

    /**
     * The argument goes straight to Window.setStatusBarColor, so it is used as an ARGB color
     * value. A color resource id must be resolved first, for example with ContextCompat.getColor.
     */
    public static void setStatusBarColor(Activity activity, int colorResId) {
        Window window = activity.getWindow();

        // 修改状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The bar color only applies while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and the
        // translucent flag is cleared, which is why both flag changes come before setting the
        // color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(colorResId);
    }

    /**
     * Looks up the MediaStore DATA column for the uri. It returns an empty string when the uri or
     * cursor is null. The code reads the first row without checking that one exists.
     */
    public static String getPath(Uri uri, Context context) {
        String photoPath = "";
        if (uri != null) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri,
                    filePathColumn, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor
                        .getColumnIndexOrThrow(filePathColumn[0]);
                photoPath = cursor.getString(columnIndex);
                cursor.close();
            }
        }
        return photoPath;
    }

    /**
     * Shows the mask, then slides the view up from 1000px below its place over 500ms. The offset
     * is set before the animation starts so that the first frame is already off-screen.
     */
    public static void bottomStart(RelativeLayout mask, View view) {
        mask.setVisibility(View.VISIBLE);

        // 移动到屏幕底部外
        view.setTranslationY(1000);
        // 滑动动画
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Slides the view 1500px down over 500ms. A background thread hides the mask 400ms in, which
     * is 100ms before the slide finishes. The mask's context must be an Activity, or the cast in
     * the thread fails.
     */
    public static void bottomEnd(RelativeLayout mask, View view) {
        // 滑动动画
        view.setTranslationY(0);
        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(view, "translationY", 1500);
        animator1.setDuration(500);
        animator1.setInterpolator(new AccelerateDecelerateInterpolator());
        animator1.start();

        // 0.4秒后隐藏遮罩
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The sleep runs on the worker thread; only the visibility change is posted
                    // back to the UI thread.
                    sleep(400);
                    ((Activity) mask.getContext()).runOnUiThread(() -> mask.setVisibility(View.GONE));
                } catch (InterruptedException e) {
                    // An interrupt turns into a RuntimeException on the worker thread, and the
                    // mask then stays visible.
                    throw new RuntimeException(e);
                }
            }
        };
        thread.start();
    }

    /**
     * The alpha animation is attached first and runs on the view's next draw, so making the view
     * visible afterwards shows it fading in over 400ms.
     */
    public static void cardStart(View view) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(400);
        view.setAnimation(alphaAnimation);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Attaches a 400ms fade-out and marks the view GONE in the same step.
     */
    public static void cardEnd(View view) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(400);
        view.setAnimation(alphaAnimation);
        view.setVisibility(View.GONE);
    }

    /**
     * Saves an image as a JPEG at quality 100 under My.path/趣畅云, naming it by the current time in
     * milliseconds, then asks the media scanner to index it. Any value containing "http" is
     * fetched through Glide; anything else is decoded as a local file path. Only the Glide branch
     * checks the storage permission.
     */
    public static void saveImage(Context context, String url) {
        if (url == null || url.equals("")) return;
        if (url.contains("http")) {
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Runs on Glide's callback after the bitmap has decoded. Without
                            // permission the method stops before any directory or file is created.
                            if (!checkStoragePermission(context)) {
                                Module.ta(context, "未获取存储权限，下载失败");
                                return;
                            }

                            // 保存图片到相册等操作
                            try {
                                // Two saves in the same millisecond would share a file name, and
                                // the second would overwrite the first.
                                long currentTimeMillis = System.currentTimeMillis();

                                // 创建或获取保存图片的目标文件夹
                                String storageDir = My.path + File.separator + "趣畅云";
                                File directory = new File(storageDir);
                                if (!directory.exists()) {
                                    // mkdirs' result is not checked. If the folder cannot be made,
                                    // the FileOutputStream below throws and the failure toast
                                    // appears.
                                    directory.mkdirs();
                                }

                                // 构建保存图片的文件路径
                                String fileName = currentTimeMillis + ".jpg";
                                File file = new File(directory, fileName);

                                // 将图片保存到文件
                                OutputStream outputStream = new FileOutputStream(file);
                                resource.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                outputStream.flush();
                                outputStream.close();

                                // 更新相册
                                String[] filePaths = new String[]{file.getAbsolutePath()};
                                // Null MIME types and a null callback let the scanner infer the
                                // type and finish without notifying the app.
                                MediaScannerConnection.scanFile(context, filePaths, null, null);

                                Module.ta(context, "保存成功");
                            } catch (Exception e) {
                                Module.ta(context, "保存失败");
                            }
                        }

                        // Nothing to release here, because the bitmap is consumed in
                        // onResourceReady rather than shown in a view.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                    });
        } else {
            try {
                // 获取图片的 Bitmap 对象
                Bitmap bitmap = BitmapFactory.decodeFile(url);

                // 保存图片到相册等操作
                long currentTimeMillis = System.currentTimeMillis();

                // 创建或获取保存图片的目标文件夹
                String storageDir = My.path + File.separator + "趣畅云";
                File directory = new File(storageDir);
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                // 构建保存图片的文件路径
                String fileName = currentTimeMillis + ".jpg";
                File file = new File(directory, fileName);

                // 将图片保存到文件
                try (OutputStream outputStream = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                }

                // 更新相册
                String[] filePaths = new String[]{file.getAbsolutePath()};
                MediaScannerConnection.scanFile(context, filePaths, null, null);

                ta(context, "保存成功");
            } catch (Exception e) {
                ta(context, "保存失败");
            }
        }
    }

    /**
     * Cuts text to length user-visible characters and appends "...". Each boundary, including
     * index 0, starts a counted character. For "abcdef" with length 3, boundaries at 0, 1 and 2
     * are counted; the one at 3 pushes the count to 4, and the result is "abc...". For "abc" the
     * count stays at 3, so the text returns unchanged. A length of 0 also returns the text
     * unchanged.
     */
    public static String breakUp(String text, int length) {
        if (length == 0) return text;
        try {
            BreakIterator breakIterator = BreakIterator.getCharacterInstance();
            breakIterator.setText(text);
            int startIndex = 0;
            int wordCount = 0;
            for (int index = 0; index < text.length(); index++) {
                if (breakIterator.isBoundary(index)) {
                    wordCount++;
                    if (wordCount > length) {
                        break;
                    }
                    startIndex = index;
                }
            }

            if (wordCount > length) {
                // startIndex points at the start of the last character that fit, so adding one
                // includes that character in the substring.
                startIndex++; // 将结尾索引调整为前面的超过长度一个的位置
                text = text.substring(0, startIndex) + "...";
            }

            return text;
        } catch (Exception e) {
            // Any failure, such as from substring, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the first line of small setting files in the app files directory into flags on My.
     * music.txt and shake.txt mean true only for "1" and default to true when absent.
     * statement.txt inverts this: "1" gives false, any other line gives true, and a missing file
     * gives true. remind.txt sets true only for "1" and leaves the flag untouched when the file is
     * missing or empty.
     */
    public static void getNowVer(Context context) {
        try {
            //读取本地保存的设置
            File data1 = new File(context.getFilesDir(), "/music.txt");

            if (data1.exists()) {
                Scanner scanner = new Scanner(data1);
                // nextLine on an empty music.txt or shake.txt throws NoSuchElementException, which
                // the FileNotFoundException catch below does not handle.
                String nowVer = scanner.nextLine();
                scanner.close();
                My.isMusic = nowVer.equals("1");
            } else {
                My.isMusic = true;
            }

            File data2 = new File(context.getFilesDir(), "/shake.txt");

            if (data2.exists()) {
                Scanner scanner = new Scanner(data2);
                String nowVer = scanner.nextLine();
                scanner.close();
                My.isShake = nowVer.equals("1");
            } else {
                My.isShake = true;
            }

            File statement = new File(context.getFilesDir(), "statement.txt");

            if (statement.exists()) {
                Scanner scanner = new Scanner(statement);
                if (scanner.hasNextLine()) {
                    String nowVer = scanner.nextLine();
                    My.isLoadStatement = !nowVer.equals("1");
                }
                scanner.close();
            } else {
                My.isLoadStatement = true;
            }

            File remind = new File(context.getFilesDir(), "/remind.txt");

            if (remind.exists()) {
                Scanner scanner = new Scanner(remind);

                if (scanner.hasNextLine()) {
                    String nowVer = scanner.nextLine();
                    My.isRemind = nowVer.equals("1");
                }

                scanner.close();
            }
        } catch (FileNotFoundException e) {
        }
    }

    private static String[] byteArrToStr(byte[] data) {
        String[] arr = new String[data.length];
        for (int n = 0; n < data.length; n++) {
            arr[n] = String.valueOf((char) data[n]);
        }
        return arr;
    }

    /**
     * Opens PhotoViewer on urls at the given position, with the RecyclerView as its image
     * container. Each shown image records its url in the R.id.tag_url tag so that the long-press
     * sheet can save it later. The activity must be an AppCompatActivity for start() to accept it.
     */
    public static void loadImage(Activity activity, ArrayList<String> urls, int position, RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();

        PhotoViewer.INSTANCE.setData(urls)
                .setCurrentPage(position)
                .setImgContainer(recyclerView)
                .setShowImageViewInterface((imageView, url) -> {
                    // Remote images get a HEAD probe on a new thread first, because a network call
                    // cannot run on the UI thread. Views are only touched inside runOnUiThread.
                    if (url.contains("http")) {
                        // 使用线程来发送HEAD请求检查URL是否可访问
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    java.net.URL imageUrl = new java.net.URL(url);
                                    HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                                    connection.setRequestMethod("HEAD");
                                    // getResponseCode sends the HEAD request. Only an exact 200
                                    // counts as reachable; any other code, such as 404, takes the
                                    // error-image branch.
                                    int responseCode = connection.getResponseCode();
                                    connection.disconnect();

                                    // 检查服务器响应码，200表示正常访问
                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                        // 在Activity的主线程上加载图片
                                        activity.runOnUiThread(() -> {
                                            Glide.with(context).load(url).into(imageView);
                                            // The tag is set only after a reachable load, or in
                                            // the error branch below.
                                            imageView.setTag(R.id.tag_url, url);
                                        });
                                    } else {
                                        // 图片加载失败，显示错误图片
                                        activity.runOnUiThread(() -> {
                                            Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
                                            Glide.with(context)
                                                    .load(ContextCompat.getDrawable(context, R.drawable.error))
                                                    .into(imageView);
                                            // Even when the error image is shown, the tag keeps
                                            // the original url, so a long press still tries to
                                            // save that url.
                                            imageView.setTag(R.id.tag_url, url);
                                        });
                                    }
                                } catch (IOException e) {
                                    // 图片加载失败，提示用户
                                    activity.runOnUiThread(() -> Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show());

                                }
                            }
                        }.start();
                    } else {
                        // Local paths skip the probe and load immediately on the calling thread.
                        Glide.with(context).load(url).into(imageView);
                        imageView.setTag(R.id.tag_url, url);
                    }
                })
                .setOnLongClickListener(view -> {
                    // A new bottom-sheet dialog is built for every long press and discarded when
                    // dismissed.
                    Dialog dialog = new Dialog(activity, R.style.DialogTheme);
                    View view1 = View.inflate(activity, R.layout.bottom, null);
                    dialog.setContentView(view1);

                    // 获取对话框窗口并设置动画
                    Window dialogWindow = dialog.getWindow();
                    dialogWindow.setGravity(Gravity.BOTTOM);
                    dialogWindow.setWindowAnimations(R.style.DialogAnimation);
                    dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // 打开对话框
                    dialog.show();

                    // The save panel starts 1000px below and slides up over 400ms after the dialog
                    // is shown. A tap on the panel itself closes the sheet.
                    RelativeLayout saveSpace = dialog.findViewById(R.id.saveSpace);
                    saveSpace.setTranslationY(1000);
                    // 滑动动画
                    final ObjectAnimator animator = ObjectAnimator.ofFloat(saveSpace, "translationY", 0);
                    animator.setDuration(400);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();

                    saveSpace.setOnClickListener(view2 -> dialog.dismiss());
                    dialog.findViewById(R.id.saveHead).setOnClickListener(view2 -> {
                        dialog.dismiss();

                        // When an image failed with an IOException, no tag was set and this reads
                        // null, so saveImage returns immediately without saving.
                        String imageUrl = (String) view.getTag(R.id.tag_url);

                        saveImage(activity, imageUrl);
                    });

                    dialog.findViewById(R.id.saveEnd).setOnClickListener(view2 -> dialog.dismiss());

                })
                .start((AppCompatActivity) activity);
    }

    /**
     * Grows the view from zero to full size on both axes together over 500ms. The pivot at (0,0)
     * makes it expand from the top-left corner; the pivot is set before start() so that it is in
     * place from the first frame.
     */
    public static void expansion(View view) {
        view.setScaleX(0);//设置x轴缩放比例
        view.setScaleY(0);//设置y轴缩放比例

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f);
        animator1.setDuration(500);
        animator1.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();// 组合动画
        animatorSet.playTogether(animator, animator1); // 设置动画

        view.setPivotX(0);//设置x轴原点
        view.setPivotY(0);//设置y轴原点

        animatorSet.start();
    }

    /**
     * A color of 0 selects the loading GIF, and any other value selects loading2. The content
     * becomes INVISIBLE rather than GONE, so it keeps its space and the layout does not shift.
     */
    public static void loadingStart(GifImageView loading, TextView content, int color) {
        if (color == 0) {
            loading.setImageResource(R.drawable.loading);
        } else {
            loading.setImageResource(R.drawable.loading2);
        }

        loading.setVisibility(View.VISIBLE);
        content.setVisibility(View.INVISIBLE);
    }

    /**
     * Reverses loadingStart: the spinner leaves the layout and the content is shown again.
     */
    public static void loadingEnd(GifImageView loading, TextView content) {
        loading.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    /**
     * Synchronous download to savePath. It returns false for a non-2xx response without creating
     * the file, and true once the body has been fully copied in 4 KB chunks. Network and file
     * errors propagate as IOException; the outer finally still closes the response.
     */
    public static boolean download(String url, String savePath) throws IOException {
        boolean isSuccess;

        // 创建OkHttpClient对象
        OkHttpClient client = new OkHttpClient();

        // 创建Request对象
        Request request = new Request.Builder()
                .url(url)
                .build();

        // 发送请求并获取Response对象
        Response response = client.newCall(request).execute();

        try {
            // 检查响应是否成功
            if (response.isSuccessful()) {
                // 获取输入流
                InputStream inputStream = response.body().byteStream();

                // 创建输出流
                OutputStream outputStream = new FileOutputStream(savePath);

                try {
                    // 读取和写入数据
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    // read returns -1 at end of stream; any non-negative count is written as-is.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.flush();
                } finally {
                    // 关闭流
                    outputStream.close();
                    inputStream.close();
                }

                isSuccess = true;
            } else {
                isSuccess = false;
            }
        } finally {
            response.close();
        }

        return isSuccess;
    }

    /**
     * Extracts every zip entry under extractDir and then deletes the archive. Whenever the method
     * returns, the result is true; every failure propagates as an IOException. Because the delete
     * comes last, a failed extraction leaves the archive in place.
     */
    public static boolean decompress(String zipFilePath, String extractDir) throws IOException {
        boolean isSuccess = false;
        // 创建解压缩目标目录
        File targetDir = new File(extractDir);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        // 创建输入流读取zip文件
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));

        try {
            // 遍历zip文件中的每个文件
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String entryName = entry.getName();
                String entryDestPath = extractDir + File.separator + entryName;

                // 确保解压路径位于目标目录内
                if (!isInsideDir(new File(extractDir + File.separator), new File(entryDestPath))) {
                    throw new IOException("Invalid zip entry: " + entryName);
                }

                // 创建多级目录
                String[] subDirs = entryName.split("/");
                String currentDir = extractDir;
                for (int i = 0; i < subDirs.length - 1; i++) {
                    currentDir += File.separator + subDirs[i];
                    File subDir = new File(currentDir);
                    if (!subDir.exists()) {
                        subDir.mkdirs();
                    }
                }

                // Directory entries write nothing; their folders come from the loop above.
                if (!entry.isDirectory()) {
                    // 创建输出流写入解压缩的文件
                    FileOutputStream fileOutputStream = new FileOutputStream(entryDestPath);
                    try {
                        byte[] buffer = new byte[1024];
                        int len;
                        // Each read stops at the end of the current entry, so this loop copies
                        // exactly one file.
                        while ((len = zipInputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                }
            }

            zipInputStream.closeEntry();
        } finally {
            zipInputStream.close();
        }

        // The archive is removed only after every entry has been extracted.
        File file = new File(zipFilePath);
        file.delete();

        isSuccess = true;

        return isSuccess;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator appended to
     * the base keeps a sibling such as /data/out2 from passing for base /data/out, while
     * /data/out/x passes.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Checks only the WRITE_EXTERNAL_STORAGE runtime grant; no request is made here.
     */
    public static boolean checkStoragePermission(Context context) {
        // 检查应用是否已经获得了所需权限
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // 已经获得了权限
            return true;
        } else {
            return false;
        }
    }

    /**
     * 对话框
     *
     * @param activity Activity对象
     * @param title    标题
     * @param content  内容
     * @param dialog   点击确认后回调
     * @param ok       确认的文本
     */
    public static void dialog(Activity activity, String title, String content, DialogButton dialog, String ok) {
        // A null title leaves the dialog without a title. The positive button runs the callback
        // and the negative button only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) builder.setTitle(title);
        builder.setMessage(content).setPositiveButton(ok, (dialog1, which) -> dialog.button()).setNegativeButton("取消", (dialog1, which) ->
                // 取消逻辑
                dialog1.dismiss());
        AlertDialog dialogObject = builder.create();
        dialogObject.show();
        // AlertDialog creates its buttons during show(), so the button colors can only be applied
        // after it.
        dialogObject.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.pink));
        dialogObject.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#CCCCCC"));
    }

    /**
     * The argument named title is passed on as the message, with no title, and the confirm button
     * reads "确定".
     */
    public static void dialog(Activity activity, String title, DialogButton dialog) {
        dialog(activity, null, title, dialog, "确定");
    }

    /**
     * Same as the three-argument overload, but with caller-supplied confirm text.
     */
    public static void dialog(Activity activity, String title, DialogButton dialog, String ok) {
        dialog(activity, null, title, dialog, ok);
    }

    /**
     * Values over 1,024,000 are shown in MB using 1,048,576, values over 1000 in KB using 1024,
     * and anything else as plain bytes. For example, 1,030,000 gives "0.98MB", 1,024,000 gives
     * "1000.00KB", 1001 gives "0.98KB" and 500 gives "500B". String.format uses the default
     * locale, so the decimal separator may be a comma.
     */
    public static String size(long size) {
        String sizeStr;
        if (size > 1024000) {
            double num = (double) size / 1048576;
            String numStr = String.format("%.2f", num);
            sizeStr = numStr + "MB";
        } else if (size > 1000) {
            double num = (double) size / 1024;
            String numStr = String.format("%.2f", num);
            sizeStr = numStr + "KB";
        } else {
            sizeStr = String.valueOf(size) + "B";
        }

        return sizeStr;
    }

    /**
     * The edit text's window token identifies whose keyboard to hide. Flag 0 hides it regardless
     * of how it was opened.
     */
    public static void endInput(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and shortens it relative to now: a timestamp from the same
     * calendar day gives only "HH:mm", one from the same year gives "MM-dd", and anything else
     * gives the full date. Any parse error returns an empty string.
     */
    public static String formatDateTime(String dateTimeStr) {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date inputDate = inputFormat.parse(dateTimeStr);

            Calendar inputCalendar = Calendar.getInstance();
            inputCalendar.setTime(inputDate);

            int currentYear = calendar.get(Calendar.YEAR);
            int inputYear = inputCalendar.get(Calendar.YEAR);

            SimpleDateFormat sameDayFormat = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = sameDayFormat.format(calendar.getTime());
            String inputDateStr = sameDayFormat.format(inputDate);

            // Comparing formatted day strings requires year, month and day to all match. A
            // timestamp from the same day in a different year therefore falls through to the year
            // check.
            if (currentDate.equals(inputDateStr)) {
                // 判断是否是同一天
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                return timeFormat.format(inputDate);
            } else if (currentYear == inputYear) {
                // 判断是否是同年不同天
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
                return dateFormat.format(inputDate);
            } else {
                // 去年或以前
                SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                return fullDateFormat.format(inputDate);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The result is dp times the display density, truncated: 40dp at density 2.75 gives 110, and
     * 43dp gives 118.25, truncated to 118.
     */
    public static int dpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return (int) px;
    }

    /**
     * OR-ing into the existing visibility keeps flags set earlier, such as a light status bar,
     * while letting the layout extend under a transparent bar.
     */
    public static void transparentStatusBar(Window window) {
        // 设置系统UI控制器，使得活动的背景可以延伸到状态栏下方
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 获取当前系统UI可见性设置
        int systemUiVisibility = window.getDecorView().getSystemUiVisibility();

        // 设置系统UI控制器的可见性标志，使得内容延伸到状态栏下方
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        // 更新系统UI可见性设置
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);

        // 设置状态栏为透明
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Both branches format local time with the same pattern; java.time is only available from API
     * 26, so older devices use SimpleDateFormat.
     */
    public static String date() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 获取当前时间
            LocalDateTime currentDate = LocalDateTime.now();

            // 创建DateTimeFormatter对象并指定日期格式
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            // 将当前时间格式化为字符串
            return currentDate.format(formatter);
        } else {
            // 创建Date对象
            Date currentDate = new Date();

            // 创建SimpleDateFormat对象并指定日期格式
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // 使用SimpleDateFormat对象将Date对象格式化为字符串
            return dateFormat.format(currentDate);
        }
    }

    /**
     * Overwrites the whole visibility value without SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so the status
     * bar icons use the light default over a transparent bar.
     */
    public static void windowWhite(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Like windowWhite, but it sets the light-status-bar flag, which gives dark icons, and drops
     * LAYOUT_STABLE.
     */
    public static void windowBlack(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Adds a white, full-size overlay to rootView with a looping Lottie animation and the tip
     * text. Tapping it optionally removes the overlay and then calls restartLoad.event. Each call
     * adds another overlay; when configRemoveAllViews is false, the overlay stays and every tap
     * calls event again.
     */
    public static void requestErrorView(RelativeLayout rootView, RestartLoad restartLoad, boolean configRemoveAllViews, String tips) {
        final Context context = rootView.getContext();

        int height;
        // Choosing height on a wide screen and width otherwise always gives the shorter screen
        // side. On a 1080x2340 phone the centered box is 1080px tall.
        if (My.isTablet) {
            height = My.height;
        } else {
            height = My.width;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Pins the tip 40dp above the bottom of the centered box.
        layoutParams2.setMargins(0, 0, 0, Module.dpToPx(context, 40));

        RelativeLayout mask = new RelativeLayout(context);
        mask.setLayoutParams(layoutParams);
        mask.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        mask.setOnClickListener(view -> {
            if (configRemoveAllViews) {
                rootView.removeView(view);
            }

            restartLoad.event();
        });

        RelativeLayout amin = new RelativeLayout(context);
        amin.setLayoutParams(layoutParams3);
        mask.addView(amin);

        LottieAnimationView ani = new LottieAnimationView(context);
        ani.setAnimation(R.raw.error_amin);//设置动画
        // -1 is Lottie's infinite repeat count, so the animation loops until the view is gone.
        ani.setRepeatCount(-1);//设置重复播放
        ani.setRepeatMode(LottieDrawable.RESTART);//重复的模式 重新开始
        ani.playAnimation();//播放动画
        amin.addView(ani);

        TextView text = new TextView(context);
        text.setLayoutParams(layoutParams2);
        text.setText(tips);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(ContextCompat.getColor(context, R.color.text));
        amin.addView(text);

        rootView.addView(mask);
    }

    /**
     * Uses the default of removing the overlay on tap.
     */
    public static void requestErrorView(RelativeLayout rootView, RestartLoad restartLoad, String tips) {
        requestErrorView(rootView, restartLoad, true, tips);
    }

    /**
     * Uses the default removal behaviour and the standard network-error tip.
     */
    public static void requestErrorView(RelativeLayout rootView, RestartLoad restartLoad) {
        requestErrorView(rootView, restartLoad, true, "加载失败了，请检查你的网络连接\n点击空白区域可重新加载");
    }

    /**
     * With num 1 the size is half of (width minus 43dp); otherwise it is a third of (width minus
     * 46dp). Screens 1500px or wider get fixed sizes of 483 or 400. At width 1080 and density 2.75
     * this gives (1080-118)/2 = 481 and (1080-126)/3 = 318.
     */
    public static int getImageSize(int num, Context context) {
        int size;
        if (num == 1) {
            if (My.width < 1500) {
                size = (My.width - dpToPx(context, 43)) / 2;
            } else {
                size = 483;
            }
        } else {
            if (My.width < 1500) {
                size = (My.width - dpToPx(context, 46)) / 3;
            } else {
                size = 400;
            }
        }

        return size;
    }

    /**
     * Callback for the positive button of the dialog helpers.
     */
    public interface DialogButton {
        void button();
    }

    /**
     * Invoked when the error overlay from requestErrorView is tapped.
     */
    public interface RestartLoad {
        void event();
    }

    /**
     * Fills the update views that must exist in the activity's layout; a missing id makes
     * findViewById return null and the call fail.
     */
    public static void newsView(Activity activity, String content, String ver, News news) {
        // 更新显示
        ((TextView) activity.findViewById(R.id.newContent)).setText(content);
        ((TextView) activity.findViewById(R.id.ver)).setText(ver);

        // 更新时间动画
        Amin.fade((RelativeLayout) activity.findViewById(R.id.newSpace), 1000);

        // 下载动画
        LottieAnimationView newsAmin = activity.findViewById(R.id.newsAmin);
        // The scale animation needs a measured size, so this waits for the first layout pass that
        // gives a nonzero height.
        newsAmin.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 避免在布局未完成之前计算缩放动画
                if (newsAmin.getHeight() > 0) {
                    Amin.scaleFromCenter(newsAmin, 1000);
                    // Removing the listener makes the animation run once instead of on every later
                    // layout pass.
                    newsAmin.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // 设置url
        TextView urlDownload = activity.findViewById(R.id.urlDownload);
        // Opens My.url with an ACTION_VIEW intent; startActivity throws ActivityNotFoundException
        // if nothing on the device can handle it.
        urlDownload.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(My.url));
            activity.startActivity(intent);
        });

        // 更新按钮
        TextView download = activity.findViewById(R.id.download);
        // The actual download is left to the caller's News implementation.
        download.setOnClickListener(view -> news.download());
    }

    /**
     * Callback run by the update screen's download button.
     */
    public interface News {
        void download();
    }
}
