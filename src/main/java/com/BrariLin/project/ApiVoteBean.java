/*
 * One vote row; isStart true means the vote is still running.
 */
package com.BrariLin.project;

public class ApiVoteBean {

    public String name;
    public String id;
    public boolean isStart;
}
