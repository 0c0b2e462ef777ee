package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's AccountIdentifiers: the account id given to the flow.
 */
public class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
