/*
 * Prize row strings: name, money, chance and id.
 */
package com.BrariLin.project;

public class ApiPrizeMoneyBean {

    public String name, money, chance, id;

}
