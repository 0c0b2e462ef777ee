package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's ConsumeResponseListener.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
