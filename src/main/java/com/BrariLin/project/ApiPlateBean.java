/*
 * One plate's image, name, type, id, content and user strings.
 */
package com.BrariLin.project;

public class ApiPlateBean {

    public String image, name, type, id, content, user;

}
