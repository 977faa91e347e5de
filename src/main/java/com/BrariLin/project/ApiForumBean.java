/*
 * Plain fields for one forum post: author details, up to three image URLs, title, content,
 * string-valued money, praise, comment and watch values, and top and VIP flags.
 */
package com.BrariLin.project;

public class ApiForumBean {
    public String id;
    public String head;
    public String name;
    public String user;
    public String time;
    public String image_1;
    public String image_2;
    public String image_3;
    public String title;
    public String content;
    public String money;
    public String praise;
    public String comment;
    public String watch;
    public boolean isTop;
    public boolean isVip;
}
