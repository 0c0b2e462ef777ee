package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's BillingClientStateListener.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
