package com.BrariLin.bean;

/**
 * Six public string fields, all plain text; holds no logic.
 */
public class ApiRankingExperienceBean {
	public String num, user, head, name, experience, level;
}
