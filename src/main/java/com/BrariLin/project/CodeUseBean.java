/*
 * Plain record of code, type and time strings, each shown verbatim.
 */
package com.BrariLin.project;

public class CodeUseBean{
    public String code;
    public String type;
    public String time;
    public CodeUseBean(){}
}
