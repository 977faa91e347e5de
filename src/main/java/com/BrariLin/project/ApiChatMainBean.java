package com.BrariLin.project;

public class ApiChatMainBean {
    /**
     * id is handed to deleteStart together with the row position.
     */
    public String id, head, name, user, content, time;
}
