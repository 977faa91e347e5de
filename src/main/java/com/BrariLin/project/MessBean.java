/*
 * Flat message record; objectId defaults to "-1", and the other fields default to null or false.
 */
package com.BrariLin.project;

public class MessBean {
    public String id;
    public String objectId="-1";
    public String head;
    public String name;
    public String content;
    public String time;
    public String user;
    public String image;
    public boolean isRead;
    public boolean isAnswer;
}
