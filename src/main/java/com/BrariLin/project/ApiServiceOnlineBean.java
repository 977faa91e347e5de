package com.BrariLin.project;

// 在线客服Bean
public class ApiServiceOnlineBean {
    /**
     * One conversation summary; state 1 is read and 0 is unread.
     */
    public String head;
    public String name;
    public String user;
    public String content;
    public String time;
    public int state;
}
