/*
 * Plain data holder for one report row, read by ApiReportAdapter; state 1 is shown as accepted.
 */
package com.BrariLin.project;

// 举报投诉Bean
public class ApiReportBean {
    public String id;
    public String head;
    public String toHead;
    public String name;
    public String user;
    public String toName;
    public String toUser;
    public String content;
    public String time;
    public String result;
    public int state;
}
