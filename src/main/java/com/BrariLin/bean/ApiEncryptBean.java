package com.BrariLin.bean;

import android.widget.Switch;

/**
 * Pairs a boolean flag with an Android Switch reference; no logic.
 */
public class ApiEncryptBean {
	public boolean isOpen;
	public Switch aSwitch;
}
