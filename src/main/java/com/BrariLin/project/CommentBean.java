/*
 * Per-comment state: display fields, remaining reply count, paging offset, and the two nested
 * reply adapters kept across rebinds.
 */
package com.BrariLin.project;

public class CommentBean{
    public String user,content,head,name,time,image,id,address,answerData;
    public int vip,answer;
    public AnswerAdapter myListAdapter,myListAdapter2;
    public String preloadedId="";
    public boolean isHasNewAnswer;
    public int num=0;
    public boolean isPreloaded=false;
    public CommentBean(){}
}
