package com.BrariLin.project;

public class ApiUserFollowBean {

    public String head;
    public String name;
    public String user;
    public String id;
    /**
     * True while a delete for this row is pending; both follow adapters read and reset it.
     */
    public boolean isLoad;
}
