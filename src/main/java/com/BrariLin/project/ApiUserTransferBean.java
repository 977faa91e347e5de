/*
 * One transfer record; amount and time are kept as display strings.
 */
package com.BrariLin.project;

public class ApiUserTransferBean {

    public String head;
    public String name;
    public String user;
    public String money;
    public String time;
}
