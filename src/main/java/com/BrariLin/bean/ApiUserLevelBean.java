package com.BrariLin.bean;

/**
 * Four public string fields with no behaviour or validation.
 */
public class ApiUserLevelBean {
	public String id, level, experience, title;
}
