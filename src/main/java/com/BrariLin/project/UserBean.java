/*
 * Data for one UserAdapter row; type "1" marks the add-account entry.
 */
package com.BrariLin.project;

public class UserBean {
    public String head;
    public String name;
    public String type;
    public String user = "";
    public String password = "";
    public boolean isDelete;
    public boolean isLoad;
}
