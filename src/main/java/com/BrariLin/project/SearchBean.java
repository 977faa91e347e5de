package com.BrariLin.project;

/**
 * One search result; for idPrivate and gender, only the value 1 is checked.
 */
public class SearchBean {
    public String user;//账号
    public int idPrivate;//隐私账号
    public String name;//昵称
    public int gender;//性别
    public String head;//头像
}
