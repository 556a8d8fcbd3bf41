/*
 * Callbacks the billing service uses to report inventory loading and consumption results.
 */
package com.priraro.hummingbird.googleplaylibrary.billing;

public interface BillingInterface {

    void IssetSkuInformationDone();

    void errorConsumedPurchase(String productPurchasing, String productPurchased);

    void consumedPurchase(Object productPurchased);
}
