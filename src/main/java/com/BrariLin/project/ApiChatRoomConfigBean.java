/*
 * Row data for ApiChatRoomConfigAdapter; isLoad is true while a delete is pending.
 */
package com.BrariLin.project;

/*api群聊管理数组*/
public class ApiChatRoomConfigBean {

    public String head;
    public String name;
    public String user;
    public boolean isLoad=false;
}
