/*
 * Plain mutable record of five public string fields; no behaviour.
 */
package com.BrariLin.bean;

public class ApiAdsBean {
	public String id, image, name, link, isWebView;
}
