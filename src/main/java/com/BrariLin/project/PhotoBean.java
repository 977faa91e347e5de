package com.BrariLin.project;

/**
 * One file-browser entry; type "dir" or "return" marks non-file rows.
 */
public class PhotoBean {
    public String id;//文件id
    public String image;//文件图片
    public String name;//文件名称
    public String time;//上传日期
    public String size;//文件大小
    public String link;//文件链接
    public String type;//文件类型
    public boolean isQuery;//查询授权
}
