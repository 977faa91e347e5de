/*
 * Static app settings: a version string and a debug switch.
 */
package com.BrariLin.assist;

public class Config {

    /**
     * 版本
     */
    public static String ver = "2.5";

    /**
     * 开发者模式
     */
    public static boolean isDebug = false;
}
