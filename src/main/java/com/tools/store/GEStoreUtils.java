/*
 * Store bridge for native code. buy sends a SKU to Alipay, to an Amazon helper or to Google Play
 * billing, chosen by ChannelConfig. Google results are not passed back at once but parked in
 * static state: listeners fill purchases and set purchaseDone, purchaseSucceeded and
 * currentPurchase. reportTransaction, called from outside, turns that state into one
 * transactionSuccess or transactionFailed call. checkUnfinished queries owned items once and
 * afterwards re-offers the first stored purchase. consumOrder consumes a purchase by order id, and
 * a successful consume removes it from the list.
 */
package com.tools.store;

import android.util.Log;

import com.google.billing.v3.IabHelper;
import com.google.billing.v3.IabResult;
import com.google.billing.v3.Inventory;
import com.google.billing.v3.Purchase;
import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.ChannelConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GEStoreUtils 
{
	/**
	 * Stays true until an inventory query succeeds; while it is true, checkUnfinished runs the
	 * query instead of re-offering stored purchases.
	 */
	static boolean inventoryPending = true;
	/**
	 * Purchases known but not yet consumed, added by the purchase flow and by the inventory scan.
	 * An entry is removed by its order id once its consume succeeds.
	 */
	static ArrayList<Purchase> purchases = new ArrayList<Purchase>();
	/**
	 * The purchase that reportTransaction reports and that consumeAsync consumes; removePurchase
	 * sets it to null.
	 */
	static Purchase currentPurchase = null;
	
	public final static IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() 
	{
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			Log.d("GEStoreUtils", "Consumption finished. Purchase: " + purchase + ", result: " + result);
			// On success the purchase leaves the list by its order id. On failure the next
			// reportTransaction reports a failed transaction.
			if (result.isSuccess()) 
			{
				GEStoreUtils.removePurchase(purchase.getOrderId());
			}
			else
			{
				GEStoreUtils.purchaseSucceeded = false;
				GEStoreUtils.purchaseDone = true;
			}
		}
	};
	
	static IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d("GEStoreUtils", "Purchase finished: " + result + ", purchase: " + purchase);
			// A failed flow only sets the flags; nothing is added to the list and currentPurchase
			// keeps its old value.
			if (result.isFailure())
			{
				GEStoreUtils.purchaseSucceeded = false;
				GEStoreUtils.purchaseDone = true;
			}
			else 
			{
				Log.d("GEStoreUtils", "setCurrentPurchase:" + purchase.getOrderId());
				// The purchase is stored before the flags are set, because reportTransaction reads
				// currentPurchase as soon as purchaseDone is true.
				purchases.add(purchase);
				currentPurchase = purchase;
				GEStoreUtils.purchaseSucceeded = true;
				GEStoreUtils.purchaseDone = true;
				Log.d("GEStoreUtils", "Purchase successful.");
	        }
		}
	};
	
	/**
	 * Registered product ids are the keys. SetProductID stores "undefine" as every value, and
	 * sendProductData passes these values on as names.
	 */
	public static HashMap<String, String> productIds = new HashMap<String, String>();
	
	private static IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d("GEStoreUtils", "Query inventory finished.");
			// On failure inventoryPending stays true, so the next checkUnfinished runs the query
			// again.
			if (result.isFailure())
			{
				Log.d("GEStoreUtils", "Failed to query inventory ");
			}
			else
			{
				Log.d("GEStoreUtils", "Query inventory was successful.");

				Purchase purchase = null;
				// Only ids registered in productIds are checked, so owned items with other SKUs
				// are ignored.
				Iterator<String> it = productIds.keySet().iterator();
				while(it.hasNext())
				{
					String productId = it.next();
					if (inventory.hasPurchase(productId))
					{
						purchase = inventory.getPurchase(productId);
						purchases.add(purchase);
					}
				}
				
				// Once a query succeeds, the inventory is not queried again. consumePurchase(null)
				// then offers the first stored purchase, if there is one, as a succeeded
				// transaction.
				inventoryPending = false;
				consumePurchase(null);
			}
		}
	};
	
	/**
	 * Set by the listeners and by consumePurchase(null), and cleared only in reportTransaction.
	 * Together with purchaseSucceeded it hands the result over to native code.
	 */
	private static boolean purchaseDone = false;
    private static boolean purchaseSucceeded = false;
    
    private static String pendingSku = null;
    private static String pendingToken = null;
    private static String pendingOrderId = null;
	
	public static void init()
	{
		initJNI();
	}
	
	public static void SetProductID(String productId)
	{
		// Registering an id again only overwrites its placeholder, so each id appears once.
		productIds.put(productId, "undefine");
	}
	
	public static void initGPStore()
	{		
		List<String> productIdList = new ArrayList<String>();
		
		Iterator<String> it = productIds.keySet().iterator();
		while(it.hasNext())
		{
			productIdList.add(it.next());
		}
		
		// The list order follows HashMap iteration, not the order of registration.
		AppActivity.instance.setupBilling(productIdList);		
	}
	
	public static void buy(String sku)
	{		
		if (ChannelConfig.isChinaChannel())
		{
			com.tools.sdk.alipay.AlipayPay.pay(sku);
		}
		else if (ChannelConfig.isAmazonChannel())
		{
			com.amazon.device.iap.b.a(sku);
		}
		else if (AppActivity.storeRefreshPending)
		{	
			try
			{
				// 10001 is the request code for the purchase flow; the result arrives in
				// purchaseListener.
				AppActivity.instance.billingHelper.launchPurchaseFlow(AppActivity.instance, sku, 10001, purchaseListener);
	        } 
	        catch (IabHelper.IabAsyncInProgressException e) 
	        {
	            e.printStackTrace();
	        	// A flow that is already in progress is reported as a failure that was not
	        	// cancelled.
	        	transactionFailed(false);
	        }
		}
		else
		{
			transactionFailed(false);
		}
	}
	
	public static void checkUnfinished()
	{	
		if (AppActivity.storeRefreshPending)
		{       
			if (ChannelConfig.isAmazonChannel())
			{
				com.amazon.device.iap.b.a(false);
			}
			else // google play
			{
				if (inventoryPending)
				{
					// The query runs on the UI thread. If another async operation is in progress,
					// the exception is only printed and inventoryPending stays true, so a later
					// call retries.
					AppActivity.instance.runOnUiThread(new Runnable() 
				    {
				        @Override
				        public void run()
				        {
				        	try
							{
				        		AppActivity.instance.billingHelper.queryInventoryAsync(inventoryListener);
				            }
				            catch (IabHelper.IabAsyncInProgressException e)
				            {
				                e.printStackTrace();
				            }
				        }
				    });
				}
				else
				{
					consumePurchase(null);
				}
			}
		}
	}
	
	public static void consumOrder(String transactionId)
	{
		if (AppActivity.storeRefreshPending)
		{
			// Only an id equal to a stored purchase's order id leads to a consume; an unknown id
			// does nothing.
			consumePurchase(transactionId);
		}
	}
	
	private static void consumePurchase(String sku)
	{
		if (AppActivity.storeRefreshPending)
		{	
            if (!ChannelConfig.isAmazonChannel())
            {       
                if (null != purchases && !purchases.isEmpty())
                {  
                    Iterator<Purchase> it = purchases.iterator();
                    while (it.hasNext())
                    { 
                        Purchase v = (Purchase)it.next();
                        // With null the first stored purchase is picked; otherwise the one whose
                        // order id equals the argument. Example: with [A(order "x"), B(order
                        // "y")], "y" consumes B, while null makes A the current purchase and marks
                        // it as succeeded.
                        if (null == sku || sku.equals(v.getOrderId()))
                        {
                            if (null == sku)
                            {
                                currentPurchase = v;
                                // With null the purchase is only marked for reportTransaction. It
                                // stays in the list until consumOrder is called with its order id
                                // and the consume succeeds.
                                purchaseDone = true;
                                purchaseSucceeded = true;
                            }
                            else
                            {
                                currentPurchase = v;
                                // The Runnable reads the static currentPurchase when it runs on
                                // the UI thread.
                                AppActivity.instance.runOnUiThread(new Runnable() 
                                {
                                    @Override
                                    public void run() 
                                    {
                                        try
                                        {
                                            AppActivity.instance.billingHelper.consumeAsync(
                                                    currentPurchase, consumeListener);
                                        }
                                        catch (IabHelper.IabAsyncInProgressException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                });  
                            }
                            
                            // The break stops after the first match, so at most one purchase is
                            // handled per call.
                            break;
                        }
                    }
                }
            }
		}
	}
	
	private static void removePurchase(String purchaseJSON)
	{
		// currentPurchase is cleared even when no entry matches. Removal by index is followed at
		// once by a break, so the loop never walks on over the shifted list.
		currentPurchase = null;
        if (null != purchases && !purchases.isEmpty())
        {
            int listIndex = 0;
            while (listIndex < purchases.size())
            {
                Purchase item = purchases.get(listIndex);
                
                if (item.getOrderId().equals(purchaseJSON))
                {
                                    purchases.remove(listIndex);
                    break;
                }
                ++listIndex;
            }
        }
	}
	
	public static void release()
	{
		// releaseJNI is queued as a gameScene event instead of being called on the caller's
		// thread.
		AppActivity.instance.gameScene.queueEvent(new Runnable() 
		{
			@Override
			public void run()
			{
				releaseJNI();
			}
        });
	}	
	
	public static void sendProductData() 
	{
		// Both arrays are filled in parallel: slot i of each comes from the same map entry. With
		// no registered ids, both are empty.
		String[] ids = new String[productIds.size()];
		String[] names = new String[productIds.size()];
		
		int index = 0;
		Iterator<String> it = productIds.keySet().iterator();
		while(it.hasNext())
		{
			ids[index] = it.next();
			names[index] = productIds.get(ids[index]);
			++index;
		}
		
		productDataReceived(ids, names);
	}	
	
	public static void reportTransaction()
	{	
		// Reports at most once per finished flow. purchaseDone is cleared afterwards, so repeated
		// calls do nothing until a listener or consumePurchase(null) sets it again. On success the
		// order id, the original JSON and the signature fill the purchaseJSON, receiptToken and
		// receiptData parameters.
		if (purchaseDone)
	    {
            if (purchaseSucceeded)
            {
                transactionSuccess(currentPurchase.getOrderId(),
                                    currentPurchase.getOriginalJson(), currentPurchase.getSignature());
            }
            else
            {
                transactionFailed(false);
            }
            
            purchaseDone = false;
	    }
	}
	
	private static native void initJNI();
	
	private static native void releaseJNI();
	
	public static native void transactionSuccess(String purchaseJSON,
			String receiptToken, String receiptData);
	
	public static native void transactionFailed(boolean cancelled);
	
	public static native void productDataReceived(String[] ids, String[] names);
}
