/*
 * Reports the three purchase stages to SelvasPayment for a Galaxy Store purchase. The start stage
 * creates a tid for the product and order and caches it; the purchase and end stages look it up by
 * product id alone, so all three reports carry the same tid.
 */
package com.evraren.samsung;

import android.content.Context;

import com.evraren.purchase.SelvasPayment;

public enum EvraRenGalaxyStoreLogHelper {
    INSTANCE;

    final String sendPurchaseStart(Context context, String productType, String productId, String orderId) {
        // The other two methods fetch the tid by product id only, so they get this value only if
        // this method ran first for that product.
        String tid = EvraRenGalaxyStoreCacheHelper.INSTANCE.setTid(context, productId, orderId);
        SelvasPayment.sendPurchaseStart(productType, productId, tid);

        return tid;
    }

    final void sendPurchase(Context context, String productType, String productId, String orderId) {
        String tid = EvraRenGalaxyStoreCacheHelper.INSTANCE.getTid(context, productId);
        SelvasPayment.sendPurchase(productType, productId, orderId, tid);
    }

    final void sendPurchaseEnd(Context context, boolean bEnd, String productType, String productId) {
        String tid = EvraRenGalaxyStoreCacheHelper.INSTANCE.getTid(context, productId);
        SelvasPayment.sendPurchaseEnd(bEnd, productId, productType, tid);
    }
}
