package com.BrariLin.project;

/**
 * One notification row; image is compared with the default image paths before display.
 */
public class NotificationBean {
    public String image;//图片
    public String title;//标题
    public String content;//内容
    public String url;//链接
    public String id;//定位
}
