/*
 * Wraps an in-app billing helper in one shared instance that sets up billing, queries owned
 * purchases and product details, starts purchases and consumes them. Each step is also reported to
 * a statistics log and to a game server. The usual order is iabInit, then iabQueryInventory to
 * fill the shared inventory, then iabPurchaseProductG4, then iabConsumeProduct; purchase and
 * consume calls report not-initialized while the helper or the inventory is missing. A purchase
 * first registers a server transaction, then starts a purchase activity, and its outcome comes
 * back through the stored purchase listener. In test mode most calls go to SelvasTestPayment
 * instead of the billing helper.
 */
package com.evraren.purchase;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;
import com.evraren.purchase.google.IabException;
import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Inventory;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SelvasIabHelper;
import com.evraren.purchase.google.SkuDetails;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An enum with a single constant yields one process-wide instance, so the helper, the cached
 * inventory and the pending purchase listener are shared by every caller.
 */
public enum SelvasPayment {
    INSTANCE;

    private static final String TAG = "SelvasPayment";

    /**
     * Holds the inventory from the last successful query. A query replaces it whole, a successful
     * purchase adds to it and a consumption erases from it. Consume and purchase calls need it
     * non-null.
     */
    private Inventory mInventory;

    /**
     * Set on each iabInit call. While true, most public methods hand off to SelvasTestPayment and
     * never touch the helper.
     */
    private boolean mIsPurchaseTestMode = false;
    /**
     * Created by iabInit. It is cleared by iabUnbindService, or whenever a helper call throws;
     * after that, calls report not-initialized until iabInit runs again.
     */
    private SelvasIabHelper mSelvasIabHelper = null;
    /**
     * Caller of the purchase now in flight. It is stored just before the purchase activity starts
     * and cleared once a result is delivered, so each purchase answers its caller only once.
     */
    private Selvas.SelvasResponseListener mPurchaseListener = null;

    /**
     * Receives the outcome of the billing purchase flow. It is exposed inside the package through
     * getSelvasIabPurchaseListener.
     */
    SelvasIabPurchaseListener mSelvasIabPurchaseListener = new SelvasIabPurchaseListener() {
        @Override
        public void onSelvasIabPurchase(IabResult result, Purchase info) {
            // On failure the billing result is mapped by dispatchSelvasIabError and the stored
            // listener is cleared; the inventory is left unchanged.
            if (result.isFailure()) {
                SelvasLog.d(TAG, "[onSelvasIabPurchase] failed, result :" + result + ", info : " + info);
                if (mPurchaseListener != null) {
                    dispatchSelvasIabError(result, mPurchaseListener);
                    mPurchaseListener = null;
                }
                return;
            }

            SelvasLog.d(TAG, "[onSelvasIabPurchase] launchPurchaseFlow result : " + result.toString());

            // purchase success
            JSONObject retJson = new JSONObject();
            JSONObject result_json = new JSONObject();
            // Adding the purchase to the cached inventory lets a following iabConsumeProduct find
            // it by SKU without a new query.
            mInventory.addPurchase(info);
            final String sku = info.getSku();
            // Details are looked up in the cached inventory by the purchased SKU, which supplies
            // the price for the statistics event.
            SkuDetails skuDetail = mInventory.getSkuDetails(sku);

            SelvasLog.d(TAG, "[onSelvasIabPurchase] info.getDeveloperPayload : " + info.getDeveloperPayload());
            SelvasLog.d(TAG, "[onSelvasIabPurchase] info.getGameProductId : " + info.getGameProductId());
            SelvasLog.d(TAG, "[onSelvasIabPurchase] info.getTransactionId : " + info.getTransactionId());

            //구매 완료 시 send purchase
            sendPurchase(info.getGameProductId(), sku, skuDetail.getPrice(), info.getTransactionId());

            try {
                // The reply nests the purchase as {"result":{"purchase":...}}, the same shape the
                // single-item consume reply uses.
                result_json.put("purchase", info);
                retJson.put("result", result_json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SelvasLog.d(TAG, "[onSelvasIabPurchase] retJson : " + retJson);

            // With no stored listener the purchase is still added to the inventory and logged, but
            // nobody is answered.
            if (mPurchaseListener != null) {
                mPurchaseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, retJson);
                mPurchaseListener = null;
            }
        }
    };

    /************************************************************************
     *                             Statistics V2
     ************************************************************************/
    //사용자가 구매를 시도한 시점에 호출
    public static void sendPurchaseStart(String game_product_id, String market_product_id, String transaction_id){
        try{
            // Sends a START event that targets the game product id, carries the store product id
            // in its payload and carries the server transaction id. If the JSON cannot be built,
            // the event is dropped and the exception is printed.
            final JSONObject payload = new JSONObject();
            payload.put("market_product_id", market_product_id);
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.START)
                    .setTarget(game_product_id)
                    .setPayload(payload)
                    .setTransactionId(transaction_id)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //구매가 성공후 호출
    public static void sendPurchase(String game_product_id, String market_product_id, String price, String transaction_id){
        try{
            // Sends a PURCHASE event whose value is the price string from the SKU details. Target,
            // payload and transaction id are filled as in the START event.
            final JSONObject payload = new JSONObject();
            payload.put("market_product_id", market_product_id);
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.PURCHASE)
                    .setTarget(game_product_id)
                    .setValue(price)
                    .setPayload(payload)
                    .setTransactionId(transaction_id)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //consumeProduct 성공후 호출
    public static void sendPurchaseEnd(Boolean is_paid_item, String market_product_id, String game_product_id, String transaction_id){
        // A null or empty store product id skips the END event without any log.
        if(market_product_id == null || market_product_id.isEmpty()){
            return;
        }
        try{
            final JSONObject payload = new JSONObject();
            payload.put("market_product_id", market_product_id);
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.END)
                    .setTarget(game_product_id)
                    .setMethod(String.valueOf(is_paid_item.compareTo(false)))
                    .setPayload(payload)
                    .setTransactionId(transaction_id)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //인벤토리에 남아있는 구매 건에 대해 호출
    public static void sendPurchaseRecovery(String market_product_id, String game_product_id, String order_id, String transaction_id){
        try{
            // Sends a RECOVERY event whose value is the order id. It is used for purchases still
            // owned when the inventory is queried.
            final JSONObject payload = new JSONObject();
            payload.put("market_product_id", market_product_id);
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.RECOVERY)
                    .setTarget(game_product_id)
                    .setValue(order_id)
                    .setPayload(payload)
                    .setTransactionId(transaction_id)
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void registerReceipt(final String littleParamStr, final ResponseListener listener) {
        JSONObject params;

        try {
            // Posts the receipt string as receiptData without attaching a token. If building the
            // request JSON throws, the method returns and the listener is never called.
            params = new JSONObject();

            JSONObject argument = new JSONObject();
            argument.put("receiptData", littleParamStr);

            params.put("argument", argument);
            params.put("method", "POST");
            params.put("object", Constants.ApiURL.REGIST_RECIPT_URL);
            params.put("isAttachToken", false);
        } catch (JSONException e) {
            return;
        }

        RequestHandler.getInstance().request(params, listener);
    }

    /**
     * Asks the server, with a GET and no token, for receipts of this app's client id and the
     * current user id. product_ids is sent exactly as the string passed in.
     */
    public static void getReceipt(final String param, final ResponseListener listener) {
        JSONObject params;
        try {
            params = new JSONObject();

            JSONObject argument = new JSONObject();
            argument.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
            argument.put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId());
            argument.put("product_ids", param);

            params.put("argument", argument);
            params.put("method", "GET");
            params.put("object", Constants.ApiURL.GET_RECIPTS_URL);
            params.put("isAttachToken", false);
        } catch (JSONException e) {
            return;
        }

        RequestHandler.getInstance().request(params, listener);
    }

    /**
     * True when no purchase is waiting for its result: either iabPurchaseProductG4 has stored no
     * listener yet, or the last result already cleared it.
     */
    boolean notHaveExternalPurchaseListener() {
        SelvasLog.d(TAG, "[notHaveExternalPurchaseListener] mPurchaseListener : " + mPurchaseListener);
        return (mPurchaseListener == null);
    }

    SelvasIabPurchaseListener getSelvasIabPurchaseListener() {
        return mSelvasIabPurchaseListener;
    }

    public SelvasIabHelper getSelvasIabHelper() {
        return mSelvasIabHelper;
    }

    public void iabInit(final String googlePublicKey, boolean isPurchaseTestMode, final Selvas.SelvasResponseListener listener) {
        // The mode flag is recorded first because every other method branches on it. In test mode,
        // success is answered at once with a null body and no helper is created.
        mIsPurchaseTestMode = isPurchaseTestMode;
        if (mIsPurchaseTestMode) {
            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
            return;
        }

        if (isAvailableGreyMarket()) {
            JSONObject json = new JSONObject();
            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, json);
        } else {
            try {
                // Builds a new helper on the application context from InternalContext with the
                // given public key; this replaces any helper held before.
                mSelvasIabHelper = new SelvasIabHelper(InternalContext.getInstance().getApplicationContext(), googlePublicKey);

                // If setup is already done, success is reported at once; otherwise the listener is
                // answered later from the setup callback, with failures mapped by
                // dispatchSelvasIabError.
                if (mSelvasIabHelper.isSetupDone()) {
                    listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                    return;
                }

                mSelvasIabHelper.startSetup(new SelvasIabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isFailure()) {
                            dispatchSelvasIabError(result, listener);
                        } else {
                            SelvasLog.d(TAG, "[iabInit] startSetup result : " + result.toString());
                            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                        }
                    }
                });
            } catch(Exception e) {
                // An exception while creating the helper or starting setup leaves no helper, so
                // later calls report not-initialized, and the listener gets the exception
                // callback.
                e.printStackTrace();
                mSelvasIabHelper = null;
                dispatchSelvasIabExceptionCallback(e, listener);
            }
        }
    }

    /**
     * Test mode always claims support. With no helper, or when the helper's check throws, the
     * answer is false.
     */
    public boolean areSubscriptionsSupported() {
        if (mIsPurchaseTestMode) return true;
        if (mSelvasIabHelper == null) return false;

        boolean isSupportable = false;
        try {
            isSupportable = mSelvasIabHelper.subscriptionsSupported();
        } catch (Exception e) {}

        return isSupportable;
    }

    public void iabUnbindService() {
        // Does nothing in test mode. Otherwise any error from dispose is swallowed and the helper
        // reference is always dropped.
        if (mIsPurchaseTestMode) return;

        if (mSelvasIabHelper != null) {
            try {
                mSelvasIabHelper.dispose();
            } catch(Exception e) {}
        }
        mSelvasIabHelper = null;
    }

    /**
     * Unlike iabQueryInventory, this one needs at least one SKU outside test mode; the reply only
     * says whether owned purchases remain, without listing them.
     */
    public void iabQueryInventoryForPendingList(String[] consumeProductSkus, final Selvas.SelvasResponseListener listener) {
        // In test mode the reply from the test inventory is reshaped: its purchase entry is
        // removed from result and replaced by isEmptyPendingList, which is true when that entry
        // was absent or empty.
        if (mIsPurchaseTestMode) {
            // the test store keeps no purchases pending
            SelvasTestPayment.getInstance().testIabQueryInventory(new Selvas.SelvasResponseListener() {
                @Override
                public void onSuccess(int statusCode, int errorCode, JSONObject json) {
                    JSONObject result = json.optJSONObject("result");
                    try {
                        List pending = (List) result.remove("purchase");
                        result.put("isEmptyPendingList", pending == null || pending.isEmpty());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onSuccess(statusCode, errorCode, json);
                }

                @Override
                public void onError(int statusCode, int errorCode, JSONObject json) {
                    listener.onError(statusCode, errorCode, json);
                }
            });
            return;
        }
        // The helper check comes before the SKU check, so an uninitialized helper is reported even
        // when the SKU array is also invalid.
        if (mSelvasIabHelper == null) {
            JSONObject retJson = new JSONObject();
            try {
                retJson.put("result", SelvasString.getString(SelvasString.se_str_IAB_NOT_INT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_SELVAS_IAB_NOT_INIT, retJson);
            return;
        }

        // A null or empty SKU array gets the invalid-parameter callback and starts no query.
        if (consumeProductSkus == null || consumeProductSkus.length < 1) {
            Util.sendInvalidParameterCallback(listener);
            return;
        }

        List additionalSkuList = new ArrayList(Arrays.asList(consumeProductSkus));

        try {
            mSelvasIabHelper.queryInventoryAsync(true, additionalSkuList, new SelvasIabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result.isFailure()) {
                        dispatchSelvasIabError(result, listener);
                    } else {
                        if (SelvasLog.getDebugMode()) {
                            SelvasLog.d(TAG, "[iabQueryInventory] result : " + result.toString());
                            SelvasLog.d(TAG, "[iabQueryInventory] inventory : " + inventory.toString());
                        }

                        // A successful query replaces the shared inventory, dropping any purchases
                        // added or erased since the last query.
                        mInventory = null;
                        mInventory = inventory;

                        List<SkuDetails> slist = mInventory.getAllSkuDetails();

                        JSONObject retJson = new JSONObject();
                        JSONObject result_json = new JSONObject();

                        try {
                            // isEmptyPendingList is true when the new inventory holds no
                            // purchases. skuinfo carries the product details list.
                            result_json.put("isEmptyPendingList", mInventory.getAllPurchases().isEmpty());
                            result_json.put("skuinfo", slist);
                            retJson.put("result", result_json);

                            // onSuccess runs inside the try block; if building the reply throws a
                            // JSONException, the JSON parse error callback is sent instead.
                            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, retJson);
                        } catch (JSONException e) {
                            Util.sendJsonParseErrorCallback(listener);
                        }
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
            // A throwing helper call drops the helper, and the caller receives the exception
            // callback.
            mSelvasIabHelper = null;
            dispatchSelvasIabExceptionCallback(e, listener);
        }

    }

    //google v3 inventory call로 구현
    public void iabQueryInventory(String[] consumeProductSkus, final Selvas.SelvasResponseListener listener) {
        // Test mode hands the whole query to SelvasTestPayment, which answers the listener itself.
        if (mIsPurchaseTestMode) {
            SelvasTestPayment.getInstance().testIabQueryInventory(listener);
            return;
        }

        if (isAvailableGreyMarket()) {
            return;
        }
        //instance check.
        if (mSelvasIabHelper == null) {
            JSONObject retJson = new JSONObject();
            try {
                retJson.put("result", SelvasString.getString(SelvasString.se_str_IAB_NOT_INT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_SELVAS_IAB_NOT_INIT, retJson);
            return;
        }
        // A null SKU array passes a null list to the helper, while a non-null array is copied into
        // a new ArrayList.
        List additionalSkuList = null;
        if(consumeProductSkus != null){
            additionalSkuList = new ArrayList(Arrays.asList(consumeProductSkus));
        }
        try {
            mSelvasIabHelper.queryInventoryAsync(true, additionalSkuList, new SelvasIabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    //V3 상품 가져오기 fail
                    if (result.isFailure()) {
                        dispatchSelvasIabError(result, listener);
                        //V3 상품 가져오기 success
                    } else {
                        if (SelvasLog.getDebugMode()) {
                            SelvasLog.d(TAG, "[iabQueryInventory] result : " + result.toString());
                            SelvasLog.d(TAG, "[iabQueryInventory] inventory : " + inventory.toString());
                        }

                        mInventory = null;
                        mInventory = inventory;

                        // Owned purchases and product details both come from the new inventory and
                        // are returned together.
                        List<Purchase> plist = mInventory.getAllPurchases();
                        List<SkuDetails> slist = mInventory.getAllSkuDetails();

                        if (SelvasLog.getDebugMode()) {
                            // A RECOVERY statistics event is sent for every owned purchase in both
                            // branches; debug mode only adds log lines for purchases and products.
                            for(Purchase purchase : plist) {
                                SelvasLog.d(TAG, "[iabQueryInventory][purchase] " + purchase.toString());
                                sendPurchaseRecovery(purchase.getSku(), purchase.getGameProductId(), purchase.getOrderId(), purchase.getTransactionId());
                            }

                            for(SkuDetails details : slist) {
                                SelvasLog.d(TAG, "[iabQueryInventory][product] " + details.toString());
                            }
                        } else {
                            //sendPurchaseRecovery까지만
                            for(Purchase purchase : plist) {
                                sendPurchaseRecovery(purchase.getSku(), purchase.getGameProductId(), purchase.getOrderId(), purchase.getTransactionId());
                            }
                        }

                        // The reply has the shape {"result":{"purchase":[...],"skuinfo":[...]}}. A
                        // JSONException is only printed, and the reply is still sent with
                        // onSuccess.
                        JSONObject retJson = new JSONObject();
                        JSONObject result_json = new JSONObject();

                        try {
                            result_json.put("purchase", plist);
                            result_json.put("skuinfo", slist);
                            retJson.put("result", result_json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, retJson);
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
            mSelvasIabHelper = null;
            dispatchSelvasIabExceptionCallback(e, listener);
        }
    }

    /**
     * Consumes one owned SKU. Test mode hands the call to the test store; otherwise both the
     * helper and a cached inventory are required.
     */
    public void iabConsumeProduct(final String inPstr_sku, final boolean isPaidItem, final Selvas.SelvasResponseListener listener) {
        SelvasLog.d(TAG, "[iabConsumeProduct] sku : " + inPstr_sku + ", isPaidItem : " + isPaidItem);
        if (mIsPurchaseTestMode) {
            SelvasTestPayment.getInstance().testIabConsumeProduct(inPstr_sku, listener);
            return;
        }

        if (isAvailableGreyMarket()) {
            return;
        }

        if (mSelvasIabHelper == null || mInventory == null) {
            JSONObject retJson = new JSONObject();
            try {
                retJson.put("result", SelvasString.getString(SelvasString.se_str_IAB_NOT_INT));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            listener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_SELVAS_IAB_NOT_INIT, retJson);
            return;
        }

        // The purchase must already be in the cached inventory; an unknown SKU gets the
        // invalid-parameter error and nothing is sent to the server.
        Purchase purchase = mInventory.getPurchase(inPstr_sku);
        SelvasLog.d(TAG, "[iabConsumeProduct] purchase : " + purchase);
        if (purchase == null) {
            JSONObject retJson = new JSONObject();
            try {
                retJson.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            listener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_PARAMETER_INVALID, retJson);
            return;
        }

        //v3 tids 요청
        finishTransaction(getSelvasTids(new String[]{inPstr_sku}), new Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int statusCode, int errorCode, JSONObject jsonObject) { }
            @Override
            public void onError(int statusCode, int errorCode, JSONObject jsonObject) { }
        });

        try {
            // On success the SKU is erased from the inventory, so a second consume of the same SKU
            // fails with invalid parameter. The END event carries the paid flag given by the
            // caller.
            mSelvasIabHelper.consumeAsync(purchase, new SelvasIabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isFailure()) {
                        dispatchSelvasIabError(result, listener);
                        return;
                    }

                    SelvasLog.d(TAG, "[iabConsumeProduct] result : " + result.toString());
                    String sku = purchase.getSku();
                    mInventory.erasePurchase(sku);
                    sendPurchaseEnd(isPaidItem, sku, purchase.getGameProductId(), purchase.getTransactionId());
                    JSONObject retJson = new JSONObject();
                    JSONObject result_json = new JSONObject();
                    try {
                        result_json.put("purchase", purchase);
                        retJson.put("result", result_json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, retJson);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
            mSelvasIabHelper = null;
            dispatchSelvasIabExceptionCallback(e, listener);
        }
    }

    /**
     * Consumes several SKUs in one helper call and reports each item's outcome in a success list
     * or a fail list.
     */
    public void iabConsumeProduct(final SelvasConsumeClass consumeClass, final Selvas.SelvasResponseListener listener) {
        SelvasLog.d(TAG, "[iabConsumeProducts] consumeClass : " + consumeClass);
        if (mIsPurchaseTestMode) {
            SelvasTestPayment.getInstance().testIabConsumeProducts(consumeClass, listener);
            return;
        }

        if (isAvailableGreyMarket()) {
            return;
        }

        if (mSelvasIabHelper == null || mInventory == null) {
            JSONObject retJson = new JSONObject();
            try {
                retJson.put("result", SelvasString.getString(SelvasString.se_str_IAB_NOT_INT));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            listener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_SELVAS_IAB_NOT_INIT, retJson);
            return;
        }

        List<Purchase> purchaseList = new ArrayList<>();
        ArrayList<String> skus = consumeClass.getSkus();

        //for finishTransaction
        JSONArray tids = new JSONArray();
        // SKUs missing from the inventory are skipped silently. For example, with skus [a, b] and
        // only a owned, one purchase is consumed and one transaction id is sent.
        for (String sku : skus) {
            Purchase purchase = mInventory.getPurchase(sku);
            if (purchase == null) {
                continue;
            }
            purchaseList.add(purchase);
            tids.put(purchase.getTransactionId());
        }

        // When no requested SKU is owned, an ITEM_NOT_OWNED billing result goes through
        // dispatchSelvasIabError, so the error code includes the same base as other billing
        // errors.
        if (purchaseList.size() < 1) {
            dispatchSelvasIabError(new IabResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER)), listener);
            return;
        }

        // As in the single-item version, the server transaction is closed ahead of consumption and
        // its answer is ignored.
        finishTransaction(tids, new Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int statusCode, int errorCode, JSONObject jsonObject) { }
            @Override
            public void onError(int statusCode, int errorCode, JSONObject jsonObject) { }
        });

        try {
            mSelvasIabHelper.consumeAsync(purchaseList, new SelvasIabHelper.OnConsumeMultiFinishedListener() {
                @Override
                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                    // Results and purchases are walked in step and paired by position; the loop is
                    // driven by the results list.
                    Iterator<IabResult> it1 = results.iterator();
                    Iterator<Purchase> it2 = purchases.iterator();

                    JSONArray faillist = new JSONArray();
                    JSONArray successlist = new JSONArray();

                    while (it1.hasNext()) {
                        IabResult result = it1.next();
                        Purchase purchase = it2.next();

                        SelvasLog.d(TAG, "result : " + result);
                        SelvasLog.d(TAG, "purchase : " + purchase);

                        // A failed item stays in the inventory. Its entry is the original store
                        // JSON plus itemtype, response and message.
                        if (result.isFailure()) {
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(purchase.getOriginalGoogleJson());
                                obj.put("itemtype", purchase.getItemType());
                                obj.put("response", result.getResponse());
                                obj.put("message", result.getMessage());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            faillist.put(obj);
                        } else {
                            // A consumed item is erased from the inventory, and its END event uses
                            // the paid flag that consumeClass keeps for that SKU.
                            String sku = purchase.getSku();
                            mInventory.erasePurchase(sku);
                            sendPurchaseEnd(consumeClass.getIsPaidItem(sku), sku, purchase.getGameProductId(), purchase.getTransactionId());

                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(purchase.getOriginalGoogleJson());
                                obj.put("itemtype", purchase.getItemType());
                                obj.put("response", result.getResponse());
                                obj.put("message", result.getMessage());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            successlist.put(obj);
                        }
                    }

                    JSONObject retJson = new JSONObject();
                    JSONObject result_json = new JSONObject();
                    try {
                        result_json.put("successlist", successlist);
                        result_json.put("faillist", faillist);
                        retJson.put("result", result_json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The overall callback is onSuccess even when every item failed, so callers
                    // must check faillist.
                    listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, retJson);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
            mSelvasIabHelper = null;
            dispatchSelvasIabExceptionCallback(e, listener);
        }
    }

    /**
     * Maps SKUs to the transaction ids of cached purchases and skips unknown SKUs, so the array
     * can be shorter than the input or empty. It reads mInventory, which callers check for null
     * first.
     */
    private JSONArray getSelvasTids(String[] inPstrings) {
        JSONArray tids = new JSONArray();
        for(String sku: inPstrings) {
            Purchase purchase = mInventory.getPurchase(sku);

            if (purchase != null) {
                tids.put(purchase.getTransactionId());
            }
        }
        return tids;
    }

    public static void finishTransaction(JSONArray tids, final Selvas.SelvasResponseListener listener) {

        // Posts the transaction ids to the finish-transaction endpoint with an x-profile header.
        // If building the JSON throws, the exception is printed and the request is still sent.
        JSONObject params = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject argument = new JSONObject();

        try {
            header.put("x-profile", "v1n");
            argument.put("transaction_ids", tids);
            params.put("object", Constants.ApiURL.FINISH_TRANSACTION_URL)
                    .put("method", "POST")
                    .put("argument", argument)
                    .put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(params, new ResponseListener() {
            @Override
            public void onResponse(String a_id, String client_api_key, int responseCode, String responseStr) {
                // A non-200 HTTP status sends the raw body under result and calls onError with
                // code 600.
                if (responseCode != 200) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("result", responseStr);
                    } catch (JSONException e) {}

                    listener.onError(responseCode, 600, ret);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(responseStr);
                    // Only an error field of 1000 counts as success. A body without that field
                    // defaults to 40 and goes to onError. A 200 body that is not valid JSON
                    // triggers neither callback.
                    int errorCode = json.optInt("error", 40);
                    if (errorCode == 1000) {
                        listener.onSuccess(responseCode, errorCode, json);
                    } else {
                        listener.onError(responseCode, errorCode, json);
                    }
                } catch(JSONException e) {}
            }
        });

    }

    private void registerTransactionG4(final String marketProductId, final String gameProductId, final Selvas.SelvasResponseListener listener) {
        // Registers a pending purchase with the client id, user id, device udid, store type and
        // both product ids; the payload field repeats the game product id.
        JSONObject params = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject argument = new JSONObject();

        try {
            header.put("x-profile", "v1n");
            argument.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId())
                    .put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId())
                    .put("market_product_id", marketProductId)
                    .put("udid", DeviceUtils.getInstance().getUdid())
                    .put("market", SelvasAppInfoClass.getInstance().getStoreType())
                    .put("game_product_id", gameProductId)
                    .put("payload", gameProductId);
            params.put("object", Constants.ApiURL.TRANSACTION_URL)
                    .put("method", "POST")
                    .put("argument", argument)
                    .put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(params, new ResponseListener() {
            @Override
            public void onResponse(String a_id, String client_api_key, int responseCode, String responseStr) {
                // Response handling matches finishTransaction: a non-200 status gives 600, an
                // error of 1000 is success, and anything else is passed to onError with its code.
                if (responseCode != 200) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("result", responseStr);
                    } catch (JSONException e) {}

                    listener.onError(responseCode, 600, ret);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(responseStr);
                    int errorCode = json.optInt("error", 40);
                    if (errorCode == 1000) {
                        listener.onSuccess(responseCode, errorCode, json);
                    } else {
                        listener.onError(responseCode, errorCode, json);
                    }
                } catch(JSONException e) {}
            }
        });
    }

    /**
     * Starts a purchase. It registers a server transaction first, then either uses the test store
     * or opens SelvasPurchaseActivity for the billing flow.
     */
    public void iabPurchaseProductG4(final Activity activity, final String marketProductId, final String gameProductId, final Selvas.SelvasResponseListener listener) {
        SelvasLog.d(TAG, "[iabPurchaseProductG4] marketProductId " + marketProductId);
        SelvasLog.d(TAG, "[iabPurchaseProductG4] gameProductId " + gameProductId);
        // The duplicate check runs only when an inventory is cached. A SKU still owned, that is
        // bought but not yet consumed, is rejected before any server call.
        if ((mInventory != null) && (mInventory.hasPurchase(marketProductId) == true)) {
            JSONObject retJson = new JSONObject();
            try {
                retJson.put("result", "Can not purchase duplicate product");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onError(200, 204, retJson);
            return;
        }

        // Everything after registration happens in this success callback, so a server failure
        // reaches the caller unchanged through onError.
        registerTransactionG4(marketProductId, gameProductId, new Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int statusCode, int errorCode, JSONObject responseObject) {
                // The transaction id is read as the string under result, or is empty when that key
                // is missing.
                String transactionId = responseObject.optString("result");

                SelvasLog.d(TAG, "[registerTransactionG4] marketProductId " + marketProductId);
                SelvasLog.d(TAG, "[registerTransactionG4] gameProductId " + gameProductId);
                SelvasLog.d(TAG, "[registerTransactionG4] transactionId " + transactionId);
                SelvasLog.d(TAG, "[registerTransactionG4] channel " + SelvasStatisticsV2Custom.getInstance().getChannel());

                // For example, game product id gem100 with transaction T42 gives the payload
                // "gem100^T42". It is passed to the test store or to the purchase activity.
                String payload = gameProductId + "^" + transactionId;
                // The test mode check comes after registration, so test purchases still get a
                // server transaction id and a START event.
                if (mIsPurchaseTestMode) {
                    sendPurchaseStart(gameProductId, marketProductId, transactionId);
                    // the test store knows its products by their store id
                    SelvasTestPayment.getInstance().testIabPurchaseProduct(activity, marketProductId, transactionId, payload, listener);
                    return;
                }

                if (isAvailableGreyMarket()) {
                    return;
                }

                // The helper and the inventory are checked only after the transaction has been
                // registered on the server.
                if (mSelvasIabHelper == null || mInventory == null) {
                    JSONObject retJson = new JSONObject();
                    try {
                        retJson.put("result", SelvasString.getString(31));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onError(200, 951, retJson);
                    return;
                }

                //purchaseStart event 발송 (G4)
                sendPurchaseStart(gameProductId, marketProductId, transactionId);

                SkuDetails skuDetail = mInventory.getSkuDetails(marketProductId);
                if (skuDetail == null) {
                    JSONObject retJson = new JSONObject();
                    try {
                        retJson.put("result", SelvasString.getString(9));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onError(200, 902, retJson);
                    return;
                }

                // The listener is stored just before the activity starts;
                // mSelvasIabPurchaseListener later answers it and clears it. Starting a second
                // purchase before the first finishes overwrites it.
                mPurchaseListener = listener;

                Intent intent = new Intent(activity, SelvasPurchaseActivity.class);
                // The extras give the activity a PURPOSE value of 1, the store SKU, the item type
                // from the cached details and the payload. FLAG_ACTIVITY_NEW_TASK is set on the
                // intent.
                intent.putExtra("com.evraren.PURPOSE", 1);
                intent.putExtra("com.evraren.SKU", marketProductId);
                intent.putExtra("com.evraren.ITEMTYPE", skuDetail.getType());
                intent.putExtra("com.evraren.PAYLOAD", payload);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }

            @Override
            public void onError(int statusCode, int errorCode, JSONObject resultObject) {
                listener.onError(statusCode, errorCode, resultObject);
            }
        });
    }

    /**
     * Puts the billing message under result and calls onError with HTTP status 200 and a code that
     * adds the billing response to a base value.
     */
    private void dispatchSelvasIabError(IabResult result, Selvas.SelvasResponseListener listener) {
        JSONObject retJson = new JSONObject();
        try {
            retJson.put("result", result.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // billing response codes are reported offset by 800
        int errorType = SelvasError.SE_SELVAS_GOOGLE_IAB_BASE_ERROR + result.getResponse();
        SelvasLog.e(TAG, "[iabError] errorCode : " + errorType + ". " + "Message : " + result.getMessage());
        listener.onError(HttpURLConnection.HTTP_OK, errorType, retJson);
    }
    /**
     * An IabException reports its raw billing response code and message with no base added; any
     * other exception reports code 3 with the exception's message. Both cases use HTTP status 200.
     */
    private void dispatchSelvasIabExceptionCallback(Exception e, Selvas.SelvasResponseListener listener) {
        int errorCode = 3;
        String errorMsg;
        if(e instanceof IabException) {
            IabException iabException = ((IabException)e);
            errorCode = iabException.getResult().getResponse();
            errorMsg = iabException.getResult().getMessage();

        } else {
            errorMsg = e.getMessage();
        }

        JSONObject retJson = new JSONObject();
        try {
            retJson.put("result", errorMsg);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        listener.onError(HttpURLConnection.HTTP_OK, errorCode, retJson);
    }

    /**
     * Returns the price as a double turned into a string, for example 1.99 gives "1.99". It
     * returns null when no inventory is cached or the SKU has no details.
     */
    public String getAmount(String inPstrSku) {
        String ret = null;
        if (mInventory != null && mInventory.hasDetails(inPstrSku)) {
            SkuDetails item = mInventory.getSkuDetails(inPstrSku);
            double amount = item.getPriceDouble();
            ret =Double.toString(amount);
        }
        return ret;
    }

    /**
     * Returns the currency from the cached SKU details, or null when there is no inventory or no
     * details for that SKU.
     */
    public String getCurrency(String inPstrSku){
        String ret = null;
        if (mInventory != null && mInventory.hasDetails(inPstrSku)) {
            SkuDetails item = mInventory.getSkuDetails(inPstrSku);
            ret = item.getCurrency();
        }

        return ret;
    }

    private boolean isAvailableGreyMarket() {
        return false;
    }
}
