/*
 * One group admin row. isLoad is true while a delete is pending.
 */
package com.BrariLin.project;

public class ApiGroupAdminBean {
    public String head;
    public String name;
    public String user;
    public boolean isLoad;
}
