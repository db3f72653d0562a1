/** Stand-in for the Google Play in-app billing helper's product details: the catalog price of a sku. */
package com.google.billing.v3;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) { this.price = price; }
    public String getPrice() { return price; }
}
