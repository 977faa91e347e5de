package com.BrariLin.project;

/**
 * One member row. title is matched against the three role strings when the row is bound.
 */
public class ApiGroupMemberBean {
    public String head,name,user,title;
}
