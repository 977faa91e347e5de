/*
 * One chat message; isSelf picks the bubble side, and the id "-1" means sending and "-2" means
 * failed.
 */
package com.BrariLin.project;

// 在线客服Bean
public class ApiServiceMainBean {
    public String id;
    public String content;
    public String head;
    public boolean isSelf;
}
