/*
 * Process-wide public static state read and written directly by other classes: server lines, the
 * key, storage paths, the logged-in user and token, media and icon settings, and feature flags. No
 * field is synchronized. path and the project paths built from it are computed once when the class
 * loads, so later changes to path do not reach them. DownloadService writes under path and
 * installs apkPath. MyService sends user and token and keeps reconnectNum and isTcpConnected here.
 */
package com.BrariLin.assist;

import android.os.Environment;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import org.json.JSONObject;

public class My {

    /**
     * 服务器地址
     */
    public static String url = "http://line1.example/";

    /**
     * There are three line addresses. defaultUrl copies url once at class load and does not follow
     * later changes to url.
     */
    public static String[] domainList = new String[]{"http://line1.example/","http://line2.example/","http://line3.example/"};

    //默认线路
    public static String defaultUrl = url;

    //当前使用的线路
    public static String useUrl;

    //是否是默认线路
    public static boolean isDefaultLine;

    //IP归属地查询接口
    public static String ipUrl = "http://ip-api.com/json/?lang=zh-CN";

    /**
     * 加解密key
     */
    public static String key = "YOUR_KEY";

    /** 外部存储根目录*/
    public static String path = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * iApp项目常规路径
     */
    public static String iAppNeedPath = path + "/iApp/ProjectApp/";

    //luaTool
    public static String LuaNeedPath = path + "/AndLua/project/";
    /**
     * iApp项目Android/data路径
     */
    public static String iAppNeedPath30 = path + "/Android/data/com.iapp.app/files/iApp/ProjectApp/";

    //iApp项目路径
    public static String iAppPath;

    //luatool
    public static String LuaPath;

    public static JSONObject newsJsonData;

    /** apk下载路径*/
    public static String apkPath;

    /**
     * MyService sends this in its "prove" handshake and compares it after a read failure to detect
     * a change of user.
     */
    public static String user;

    public static int height;
    public static int width;

    /**
     * 请求头
     */
    public static String head;

    /**
     * token
     */
    public static String token = "";

    /**
     * Stays null until assigned elsewhere.
     */
    public static RequestOptions requestOptions;

    public static DrawableCrossFadeFactory drawableCrossFadeFactory;

    /**
     * 背景图
     */
    public static String back;

    /**
     * 背景图字符串数据
     */
    public static String backStr;

    /**
     * 背景音乐
     */
    public static String music;

    /**
     * 广告图片
     */
    public static String advertisement;

    /**
     * icon_1 to icon_8 start as null, while icon_9 and icon_10 are initialized.
     */
    public static String icon_1;
    public static String icon_2;
    public static String icon_3;
    public static String icon_4;
    public static String icon_5;
    public static String icon_6;
    public static String icon_7;
    public static String icon_8;

    public static String icon_9 = "";
    public static String icon_10 = "";

    /**
     * 是否可用的服务器
     */
    public static boolean isCanUseServer;

    /**
     * 是否开启震动
     */
    public static boolean isShake;

    /**
     * 是否开启背景音乐
     */
    public static boolean isMusic;

    /**
     * 是否开启周年
     */
    public static boolean isAnniversary = false;

    /**
     * 是否开启年度报告
     */
    public static boolean isYear = false;

    /**
     * 是否需要更新菜单的icon
     */
    public static boolean isUpdateIcon = false;

    /**
     * 是否连接chatSocket
     */
    public static boolean isTcpConnected = false;

    /**
     * 调试模式
     */
    public static boolean isDebug = false;

    /**
     * 句子获取状态
     */
    public static boolean isLoadStatement = false;

    /**
     * 是否提醒
     */
    public static boolean isRemind = true;

    /**
     * 平板设备
     */
    public static boolean isTablet;

    /**
     * 重连数
     */
    public static int reconnectNum;

    public static int loginVerificationState;

}
