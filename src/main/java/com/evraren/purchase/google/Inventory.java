/*
 * Collects the answers of one store query into two maps keyed by SKU, one of product details and
 * one of owned purchases. The adders fill the maps, the getters read them, and erasePurchase drops
 * a purchase once it has been used up.
 */
package com.evraren.purchase.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store answered: product details and owned purchases, each keyed by SKU.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /** Removes the purchase of a SKU, for example once it is consumed. */
    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a new list, so callers can change it without touching the map. Its order follows
        // the HashMap and is not fixed.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    public void addSkuDetails(SkuDetails d) {
        // A second entry for the same SKU replaces the first, so each SKU holds at most one
        // details entry and at most one purchase.
        mSkuMap.put(d.getSku(), d);
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    @Override
    public String toString() {
        return "Inventory{skus=" + mSkuMap.keySet() + ", purchases=" + mPurchaseMap.keySet() + "}";
    }
}
