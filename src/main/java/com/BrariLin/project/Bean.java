/*
 * Public-field data record; every field is a String except vip, which is an int.
 */
package com.BrariLin.project;

public class Bean {

    public String content;
    public String name;
    public String head;
    public String gender;
    public String id, image_1, image_2, image_3, time;
    public int vip;
    public String label;
    public String address;
    public String comment;
    public String praise;
    public String praiseImg;
}
