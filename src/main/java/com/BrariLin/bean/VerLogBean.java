package com.BrariLin.bean;

public class VerLogBean {
	/**
	 * Four public string fields, no behaviour, used as data.
	 */
	public String ver, time, content, link;
}
