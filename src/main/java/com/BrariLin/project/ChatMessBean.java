/*
 * Plain field holder for one conversation row; mess carries the unread count as text.
 */
package com.BrariLin.project;

public class ChatMessBean{
    public String user;
    public String name;
    public String head;
    public String content;
    public String time;
    public String mess;
    public boolean isOnline;
    public String id;
    public ChatMessBean(){}
}
