/*
 * Maps SKUs to a paid-item flag and lists the SKUs stored.
 */
package com.evraren.purchase.google;

import java.util.ArrayList;
import java.util.HashMap;

public class SelvasConsumeClass {
    private HashMap<String, Boolean> mHashMap = new HashMap<>();

    public void putConsumeItem(String sku, boolean bool_value) {
        mHashMap.put(sku, bool_value);
    }

    public boolean getIsPaidItem(String sku) {
        // Only for SKUs that were put: an unknown SKU unboxes null and throws
        // NullPointerException.
        return mHashMap.get(sku);
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(mHashMap.keySet());
    }

    public int length() {
        return mHashMap.size();
    }
}
