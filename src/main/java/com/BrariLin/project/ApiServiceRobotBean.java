package com.BrariLin.project;

// 机器人客服Bean
public class ApiServiceRobotBean {
    /**
     * One robot entry: its id, name, question text and answer text.
     */
    public String id;
    public String name;
    public String ask;
    public String answer;
}
