/*
 * Exposes the purchased product's id, read-only, as filled from the purchase JSON.
 */
package com.welnolix.object;

/**
 * Filled by Gson from the billing service's purchase JSON.
 */
public class InAppPurchaseData {

    private String productId;

    public String getProductId() {
        return productId;
    }
}
