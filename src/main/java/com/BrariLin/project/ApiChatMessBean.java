/*
 * Plain data for one two-user conversation row in ApiChatMessAdapter.
 */
package com.BrariLin.project;

public class ApiChatMessBean {
    public String user1, head1, name1, user2, head2, name2, content, time;
}
