/*
 * Wallet ranking row: num, head, name, user, wallet.
 */
package com.BrariLin.project;

public class ApiRankingWalletBean {

    public String num, head, name, user, wallet;

}
