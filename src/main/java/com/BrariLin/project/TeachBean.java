/*
 * Public-field record for one row shown by TeachAdapter.
 */
package com.BrariLin.project;

public class TeachBean {
    public String id;
    public String image;
    public String name;
    public String content;
    public String content2;
    public String watch;
    public int vip;
}
