/*
 * One user row for ApiUserAdapter; ban equal to 1 marks a banned user.
 */
package com.BrariLin.project;

public class ApiUserBean {

    public String name;
    public String head;
    public String user;
    public int ban;
}
