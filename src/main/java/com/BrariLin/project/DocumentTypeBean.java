/*
 * One DocumentTypeAdapter row; isNew picks DocumentQueryNew over DocumentQuery.
 */
package com.BrariLin.project;

public class DocumentTypeBean {
    public String name;
    public String url;
    public String file;
    public String type;
    public boolean isNew;
}
