/*
 * Plain data holder for one group chat row.
 */
package com.BrariLin.project;

public class ApiGroupChatBean {
    public String head,name,user,content,time,title,id;
}
