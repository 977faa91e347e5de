/*
 * Admin list row: head image, name, user and pending-delete flag.
 */
package com.BrariLin.project;

public class ApiPlateAdminBean {

    public String head, name, user;

    public boolean isLoad;

}
