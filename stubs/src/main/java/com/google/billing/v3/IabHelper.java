/**
 * Stand-in for the Google Play in-app billing helper: a local store without a server. The catalog
 * (sku -> price), the owned unconsumed purchases and the approval of the next purchase are static,
 * so they outlive helper instances. Only one asynchronous operation runs at a time; its answer is
 * posted to the main looper. Purchases are unpaid: they fail as cancelled by the user unless a
 * test called approveNextPurchase().
 */
package com.google.billing.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final int OK = 0, USER_CANCELED = 1, UNAVAILABLE = 3, ALREADY_OWNED = 7, NOT_OWNED = 8;
    private static final Map<String, String> catalog = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean approveNext, failSetup, inProgress;

    private final String publicKey;
    private boolean setUp, disposed;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    public IabHelper(Context context, String base64PublicKey) {
        publicKey = base64PublicKey;
        System.out.println("[IabHelper] new helper for " + (context == null ? null : context.getPackageName()));
    }

    public void enableDebugLogging(boolean enable) {
        System.out.println("[IabHelper] enableDebugLogging " + enable);
    }

    /**
     * Setup can be started again on a helper that is already set up, and the answer always comes
     * through the listener. IabHelper instead throws IllegalStateException when it is already set
     * up.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        System.out.println("[IabHelper] startSetup");
        post(() -> {
            if (disposed) return;
            boolean fail;
            synchronized (IabHelper.class) {
                fail = failSetup;
                failSetup = false;
            }
            setUp = !fail;
            if (listener != null) {
                listener.onIabSetupFinished(fail ? new IabResult(UNAVAILABLE, "Billing service unavailable")
                        : new IabResult(OK, "Setup successful"));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /** Answers with the catalog details of the asked skus (when querySkuDetails) and the owned purchases. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> items, List<String> subs,
            QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        System.out.println("[IabHelper] queryInventoryAsync details=" + querySkuDetails + " items=" + items + " subs=" + subs);
        final List<String> asked = new ArrayList<>();
        if (querySkuDetails && items != null) asked.addAll(items);
        if (querySkuDetails && subs != null) asked.addAll(subs);
        begin("queryInventory");
        answer(() -> {
            IabResult result = notSetUp();
            Inventory inventory = null;
            if (setUp) {
                inventory = new Inventory();
                synchronized (IabHelper.class) {
                    for (String sku : asked) {
                        if (catalog.containsKey(sku)) inventory.details.put(sku, new SkuDetails(catalog.get(sku)));
                    }
                    inventory.purchases.putAll(owned);
                }
                result = new IabResult(OK, "Inventory refresh successful");
            }
            if (listener != null) listener.onQueryInventoryFinished(result, inventory);
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        System.out.println("[IabHelper] launchPurchaseFlow " + sku + " request " + requestCode);
        begin("launchPurchaseFlow");
        answer(() -> {
            IabResult result;
            Purchase purchase = null;
            synchronized (IabHelper.class) {
                if (!setUp) {
                    result = notSetUp();
                } else if (owned.containsKey(sku)) {
                    result = new IabResult(ALREADY_OWNED, "Item already owned: " + sku);
                } else if (!approveNext) {
                    result = new IabResult(USER_CANCELED, "User cancelled the purchase of " + sku);
                } else {
                    approveNext = false;
                    purchase = new Purchase(sku, publicKey);
                    owned.put(sku, purchase);
                    result = new IabResult(OK, "Purchase successful: " + sku);
                }
            }
            if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        });
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        System.out.println("[IabHelper] consumeAsync " + (purchase == null ? null : purchase.getOrderId()));
        begin("consume");
        answer(() -> {
            IabResult result;
            synchronized (IabHelper.class) {
                Purchase current = purchase == null ? null : owned.get(purchase.sku);
                if (!setUp) {
                    result = notSetUp();
                } else if (current == null || !current.getOrderId().equals(purchase.getOrderId())) {
                    result = new IabResult(NOT_OWNED, "Item not owned");
                } else {
                    owned.remove(purchase.sku);
                    result = new IabResult(OK, "Successful consume of " + purchase.sku);
                }
            }
            if (listener != null) listener.onConsumeFinished(purchase, result);
        });
    }

    /** Purchases are answered without an activity result here, so no result is ever ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("[IabHelper] handleActivityResult " + requestCode + " " + resultCode + " -> false");
        // IabHelper instead returns true for the request code given to launchPurchaseFlow and
        // delivers that purchase's result from here.
        return false;
    }

    public void dispose() {
        System.out.println("[IabHelper] dispose");
        // Calls made after dispose still start operations here, and their answers are silently
        // dropped, so listeners are never called. IabHelper throws IllegalStateException from any
        // call made after dispose.
        disposed = true;
        setUp = false;
    }

    public static synchronized void addProduct(String sku, String price) { catalog.put(sku, price); }
    public static synchronized void approveNextPurchase() { approveNext = true; }
    public static synchronized void failNextSetup() { failSetup = true; }

    public static synchronized void resetStore() {
        catalog.clear();
        owned.clear();
        approveNext = false;
        failSetup = false;
        inProgress = false;
    }

    private static synchronized void begin(String operation) throws IabAsyncInProgressException {
        if (inProgress) throw new IabAsyncInProgressException(operation + ": another async operation is in progress");
        inProgress = true;
    }

    private static synchronized void end() { inProgress = false; }
    /**
     * A helper that is not set up answers through the listener with response 3. IabHelper throws
     * IllegalStateException from the call itself.
     */
    private static IabResult notSetUp() { return new IabResult(UNAVAILABLE, "Billing helper is not set up"); }

    /** Ends the running operation, then delivers its answer unless the helper was disposed meanwhile. */
    private void answer(Runnable r) {
        post(() -> {
            end();
            if (!disposed) r.run();
        });
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
