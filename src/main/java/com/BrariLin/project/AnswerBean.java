/*
 * Fields of one reply shown by AnswerAdapter; both flags start false.
 */
package com.BrariLin.project;

public class AnswerBean {
    public String
            id, user, name, image, head, address, time,
            content, text, toUser, toName;
    public int commentPosition;
    public int vip;
    public boolean isAnswerType, isPreloaded;

    public AnswerBean() {
        isAnswerType = false;
        isPreloaded = false;
    }
}
