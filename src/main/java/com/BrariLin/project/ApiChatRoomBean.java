/*
 * Plain data for one chat room row; isGag selects the red notice.
 */
package com.BrariLin.project;

public class ApiChatRoomBean {
    public String id, name, content;
    public boolean isGag;
}
