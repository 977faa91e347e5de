/*
 * Holds one chat row's fields, which ChatAdapter reads and mutates.
 */
package com.BrariLin.project;

public class ChatBean {
    public boolean isBreak;
    public String type, content, head, user, id, time, state = "0", file, size = "";
    public boolean isBottom, isPlay = false;
}
