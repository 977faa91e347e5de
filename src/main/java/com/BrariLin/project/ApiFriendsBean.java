/*
 * One friend row. state 1 means accepted, and isLoad marks a pending delete.
 */
package com.BrariLin.project;

public class ApiFriendsBean {
    public String id;
    public String head;
    public String name;
    public String user;
    public String time;
    public int state;  //好友申请状态 1已通过
    public boolean isLoad;
}
