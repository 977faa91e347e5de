package com.BrariLin.bean;

/**
 * String fields with an isWebView flag defaulting to false.
 */
public class BannerBean {
	public String image, url, id;
	public boolean isWebView = false;
}
