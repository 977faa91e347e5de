package com.BrariLin.bean;

/**
 * Three string fields and an isUse flag, default false.
 */
public class ApiUserTitleBean {
	public String title, id, time;
	public boolean isUse;
}
