package com.BrariLin.bean;

/**
 * String fields plus an isLoad flag that starts false; no logic.
 */
public class ApiForumBuyBean {
	public String id, time, name, user, head, money;
	public boolean isLoad = false;
}
