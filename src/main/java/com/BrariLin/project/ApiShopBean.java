package com.BrariLin.project;

// 商城Bean
public class ApiShopBean {
    /**
     * One goods item, with every value held as a string; num "-1" means unlimited stock and an
     * empty shopClass means no category.
     */
    public String id;
    public String name;
    public String content;
    public String money;
    public String vipMoney;
    public String type;
    public String num;
    public String shopClass;
}
