/**
 * Stand-in for the Google Play in-app billing helper's purchase: a generated order id, its JSON
 * receipt (orderId, productId, purchaseTime, purchaseToken) and a signature derived from that JSON.
 */
package com.google.billing.v3;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

public class Purchase {
    final String sku;
    private final String orderId;
    private final String json;
    private final String signature;

    Purchase(String sku, String publicKey) {
        this.sku = sku;
        this.orderId = "order-" + UUID.randomUUID();
        this.json = "{\"orderId\":" + quote(orderId) + ",\"productId\":" + quote(sku)
                + ",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseToken\":" + quote(UUID.randomUUID().toString()) + "}";
        // The signature is a Base64 SHA-256 digest, not an RSA signature from Google Play, so it
        // will not pass a check against the app's public key.
        this.signature = sign(publicKey + json);
    }

    public String getOrderId() { return orderId; }
    public String getOriginalJson() { return json; }
    public String getSignature() { return signature; }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
