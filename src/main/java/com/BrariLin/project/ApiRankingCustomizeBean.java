/*
 * Custom ranking plate: display name and id.
 */
package com.BrariLin.project;

public class ApiRankingCustomizeBean {

    public String name, id;

}
