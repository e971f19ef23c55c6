/* Stand-in for Google Play Billing's BillingConfigResponseListener (com.android.billingclient:billing). */
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
