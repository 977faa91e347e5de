package com.BrariLin.bean;

import android.graphics.drawable.Drawable;

/**
 * Holds a Drawable icon beside three string fields; no logic.
 */
public class AppBean {
	public Drawable icon;
	public String name, file, size;
}
