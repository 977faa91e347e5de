package com.BrariLin.bean;

/**
 * Four public string fields; a passive record, no methods.
 */
public class DocumentNewBean {
	public String type, name, required, explanation;
}
