/*
 * Custom prize row; num, title, content start empty, unit preset.
 */
package com.BrariLin.project;

public class ApiPrizeCustomizeBean {

    public String name, num = "", chance, type, unit = "\u5929", id, title = "", content = "";

}
