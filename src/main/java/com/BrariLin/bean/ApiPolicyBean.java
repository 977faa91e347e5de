package com.BrariLin.bean;

/**
 * Minimal record of two public string fields, no behaviour.
 */
public class ApiPolicyBean {
	public String id, content;
}
