package com.BrariLin.project;

// 商城购买Bean
public class ApiShopRecordBean {
    /**
     * One purchase record: the buyer's avatar URL, name, user and time as text.
     */
    public String head;
    public String name;
    public String user;
    public String time;
}
