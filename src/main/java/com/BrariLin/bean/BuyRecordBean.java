package com.BrariLin.bean;

/**
 * Six public string fields with no behaviour of their own.
 */
public class BuyRecordBean {
	public String name, money, time, type, state, pid;
}
