/*
 * Name shown by DocumentAdapter and the type string choosing its color and target.
 */
package com.BrariLin.project;

public class DocumentBean {
    public String name;
    public String type;
}
