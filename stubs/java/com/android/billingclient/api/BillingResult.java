// Stand-in for the Google Play Billing Library, BillingResult (see BillingClient).
package com.android.billingclient.api;

public class BillingResult {
    private final int mResponseCode;
    private final String mDebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.mResponseCode = responseCode;
        this.mDebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return this.mResponseCode;
    }

    public String getDebugMessage() {
        return this.mDebugMessage;
    }
}
