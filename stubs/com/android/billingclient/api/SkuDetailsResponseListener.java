package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play billing library's SkuDetailsResponseListener.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
}
