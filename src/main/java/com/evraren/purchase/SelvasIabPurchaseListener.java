/*
 * Receives an in-app purchase result; shown callers pass a null purchase on cancellation or
 * failure.
 */
package com.evraren.purchase;

import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Purchase;

interface SelvasIabPurchaseListener {
    public void onSelvasIabPurchase(IabResult iabResult, Purchase purchase);
}
