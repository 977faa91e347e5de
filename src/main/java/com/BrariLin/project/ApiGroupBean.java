/*
 * One group row. state 1 means the group is muted.
 */
package com.BrariLin.project;

public class ApiGroupBean {
    public String id;
    public String name;
    public String content;
    public String user;
    public int state;
}
