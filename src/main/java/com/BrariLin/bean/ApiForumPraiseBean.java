package com.BrariLin.bean;

/**
 * Four string fields and an isLoad flag defaulting to false.
 */
public class ApiForumPraiseBean {
	public String id, user, name, head;
	public boolean isLoad = false;
}
