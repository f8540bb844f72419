/*
 * Exposes productId, title and price read-only; with no setters or constructor arguments, the
 * values come only from the Gson fill.
 */
package com.welnolix.object;

/**
 * Filled by Gson from the billing service's product details JSON.
 */
public class InAppDetailsData {

    private String productId;
    private String title;
    private String price;

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
