package com.BrariLin.bean;

/**
 * Six public string fields; a passive record without any methods.
 */
public class ApiUserLogoutBean {
	public String id, user, head, time, content, name;
}
