/*
 * Plain data for one code row; isLoad marks a pending delete.
 */
package com.BrariLin.project;

public class ApiKamiBean {
    public String code,addTime,endTime,num,state,id;
    public boolean isLoad=false;
}
