package com.BrariLin.project;

public class ApiRankingBean {

    /**
     * num is shown as text and also passed to rankingQuery.
     */
    public String num, head, name, user, id;

}
