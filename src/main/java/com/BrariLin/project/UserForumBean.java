/*
 * Data for one post row in UserForumListAdapter, with every value kept as a String.
 */
package com.BrariLin.project;

public class UserForumBean {
    public String content;
    public String image_1;
    public String image_2;
    public String image_3;
    public String praise;
    public String comment;
    public String praiseImg;
    public String time;
    public String id;
}
