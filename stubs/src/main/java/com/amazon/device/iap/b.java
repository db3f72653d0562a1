/**
 * Stand-in for the Amazon in-app purchasing service (obfuscated entry class): it records the
 * purchase and purchase-updates requests. No listener is registered and there is no store here,
 * so no purchase ever succeeds.
 */
package com.amazon.device.iap;

import java.util.ArrayList;
import java.util.List;

public final class b {
    private static final List<String> requests = new ArrayList<>();

    /** Purchase request for a sku. */
    public static synchronized void a(String sku) {
        requests.add("purchase " + sku);
        System.out.println("[AmazonIap] purchase request " + sku + " (no listener, not fulfilled)");
    }

    /** Purchase-updates request; reset asks for the whole history instead of changes since last time. */
    public static synchronized void a(boolean reset) {
        requests.add("purchaseUpdates reset=" + reset);
        System.out.println("[AmazonIap] purchase updates request reset=" + reset + " (no listener)");
    }

    /** Test hook: the requests made so far, oldest first, e.g. "purchase gem_pack", "purchaseUpdates reset=false". */
    public static synchronized List<String> getRequests() { return new ArrayList<>(requests); }
}
