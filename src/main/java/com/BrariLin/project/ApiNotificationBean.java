/*
 * Plain data holder for one notification row.
 */
package com.BrariLin.project;

public class ApiNotificationBean {
    public String title,content,time,id;
}
