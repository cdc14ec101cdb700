/*
 * Declares the billing operations the purchase code calls: connect and report setup through a
 * listener, fill an Inventory with purchases or SKU details, consume a purchase token, start a
 * purchase, and release the connection; the int results are response codes.
 */
package com.evraren.purchase.google;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;

public interface GoogleIab {
    public void connect(final SelvasIabHelper.OnIabSetupFinishedListener listener, Context context);
    public int queryPurchases(String itemType, String signatureBase64, String packageName, Inventory inventory) throws JSONException, RemoteException;
    public int querySkuDetails(String itemType, ArrayList<String> skuList, String packageName, Inventory inventory);
    public int consume(String purchaseToken, String itemType);
    public int launchPurchaseFlow(String sku, String itemType, String gameProductId, String tid, int requestCode, final Activity activity);
    public void disposed(Context context);
    public boolean isSupportSubscription();
    public boolean isConnected();
}
