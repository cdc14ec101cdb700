/*
 * Keeps owned-product and purchase value objects from the purchase library in two maps keyed by
 * item id. Each map has its own lookup, copy-all, add and erase methods, and the two maps are
 * independent.
 */
package com.evraren.samsung;

import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 인벤토리 클래스
 *
 */
public class Inventory {

    Map<String,OwnedProductVo> mOwnedMap = new HashMap<String,OwnedProductVo>();
    Map<String,PurchaseVo> mPurchaseMap = new HashMap<String,PurchaseVo>();

    //get all node
    public List<OwnedProductVo> getAllOwned() {
        // Returns a new list, so changing it leaves the map untouched. The order follows HashMap
        // iteration, not insertion.
        return new ArrayList<OwnedProductVo>(mOwnedMap.values());
    }
    public List<PurchaseVo> getAllPurchase() {
        return new ArrayList<PurchaseVo>(mPurchaseMap.values());
    }


    //get one node
    public OwnedProductVo getOwned(String itemId) {
        return mOwnedMap.get(itemId);
    }
    public PurchaseVo getPurchase(String itemId) {
        return mPurchaseMap.get(itemId);
    }

    //add
    public void addOwned(OwnedProductVo o) {
        // The key comes from the object's own item id, so adding an id that is already present
        // replaces the old entry. Each id maps to at most one object.
        mOwnedMap.put(o.getItemId(),o);
    }
    public void addPurchase(PurchaseVo purchase) {
        mPurchaseMap.put(purchase.getItemId(),purchase);
    }

    //erase
    public void eraseOwned(String itemId) {
        // Erasing an id that is not present does nothing.
        if(mOwnedMap.containsKey(itemId)) {
            mOwnedMap.remove(itemId);
        }
    }
    public void erasePurchase(String itemId) {
        if(mPurchaseMap.containsKey(itemId)) {
            mPurchaseMap.remove(itemId);
        }
    }

}
