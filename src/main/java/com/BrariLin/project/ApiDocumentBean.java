/*
 * Row data for ApiDocumentAdapter; id is what a tap passes to documentQuery.
 */
package com.BrariLin.project;

/*api文档数组*/
public class ApiDocumentBean {

    public String name;
    public String time;
    public String id;
}
