/*
 * Display data for one ApiWebAdapter card, filled in one step through the constructor; a tap
 * forwards id and type, and isVip picks the badge.
 */
package com.BrariLin.project;

public class ApiWebBean {

    public String title;
    public String image;
    public String name;
    public String type;
    public String id;
    public boolean isVip;

    public ApiWebBean(String title, String image, String name, String type, String id, boolean isVip) {
        this.title = title;
        this.image = image;
        this.name = name;
        this.type = type;
        this.id = id;
        this.isVip = isVip;
    }
}
