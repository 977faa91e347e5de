package com.BrariLin.project;

// 投票选项Bean
public class ApiSelectBean {
    /**
     * One vote option: its id, display name and vote count as text.
     */
    public String id;
    public String name;
    public String num;
}
