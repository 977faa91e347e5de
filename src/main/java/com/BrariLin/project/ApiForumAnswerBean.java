/*
 * Holds one forum reply: its id, avatar URL, name, user, content and time.
 */
package com.BrariLin.project;

public class ApiForumAnswerBean {
    public String id;
    public String head;
    public String name;
    public String user;
    public String content;
    public String time;
}
