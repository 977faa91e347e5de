/*
 * Row data for ApiFeedbackAdapter; id is what a tap passes to feedbackQuery.
 */
package com.BrariLin.project;

/*api反馈数据*/
public class ApiFeedbackBean {

    public String head;
    public String name;
    public String user;
    public String title;
    public String time;
    public String id;
}
