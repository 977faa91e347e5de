/*
 * Holds one comment's fields plus its reply state: the loaded replies, their adapter, and num, the
 * count fetched so far.
 */
package com.BrariLin.project;

import java.util.List;

public class ApiForumCommentBean {
    public String id;
    public String head;
    public String name;
    public String user;
    public String content;
    public String time;
    public int answer;

    public List<ApiForumAnswerBean> data;
    public ApiForumAnswerAdapter myListAdapter;
    public int num;
}
