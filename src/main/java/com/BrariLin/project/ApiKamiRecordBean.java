/*
 * Plain data for one used-code record row.
 */
package com.BrariLin.project;

public class ApiKamiRecordBean {
    public String code,user;
}
