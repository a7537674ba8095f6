/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), not the real SDK: an account reported to StatService.
 */
package com.tencent.stat;

public class StatMultiAccount {

    public enum AccountType {
        PHONE_NO
    }

    private final AccountType accountType;
    private final String account;
    private long lastTimeSec;

    public StatMultiAccount(AccountType accountType, String account) {
        this.accountType = accountType;
        this.account = account;
    }

    public void setLastTimeSec(long lastTimeSec) {
        this.lastTimeSec = lastTimeSec;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public String getAccount() {
        return account;
    }
}
