/*
 * Serves grey-market in-app purchases. queryInventory fetches the product list from the server,
 * turns each entry into a SkuDetails cached by sku, and reports it together with the purchases
 * still stored for consumption. purchaseAlipay reads the product's price from that cache, so
 * queryInventory must have succeeded first, and hands the sale to AlipayPurchaseManager while a
 * flag blocks a second purchase. Purchases recorded through addConsumeData are kept both in memory
 * and in a private SharedPreferences file keyed by sku, and consumeProduct removes them from both
 * as it returns them.
 */
package com.evraren.purchase.greymarket;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.purchase.alipay.AlipayPurchaseManager;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SkuDetails;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the product cache, the pending-consume store and the in-progress flag
 * across all calls.
 */
public class GreyMarketManager {
    private static final String TAG = "GreyMarketManager";

    private static GreyMarketManager sInstance = null;

    /**
     * Filled by queryInventory and keyed by each SkuDetails' sku; entries are only added or
     * overwritten, never removed.
     */
    private Map<String, SkuDetails> mProductMap = null;

    private SharedPreferences mConsumeDataPref = null;

    /**
     * Maps an sku to the stored string of a Purchase awaiting consumption, mirrored in
     * mConsumeDataPref so pending items persist between runs.
     */
    private HashMap<String,String> mConsumeDataMap = null;

    /**
     * Set while an Alipay purchase is open; cleared when that purchase reports success or error,
     * or when the product is not in the cache.
     */
    private boolean mIsProccessPurchase = false;

    /**
     * Created lazily on the first call, so the application context in InternalContext must already
     * be set by then.
     */
    public static GreyMarketManager getInstance() {
        if (sInstance == null) {
            sInstance = new GreyMarketManager();
        }
        return sInstance;
    }

    private GreyMarketManager() {
        mProductMap = new HashMap<>();
        mConsumeDataMap = new HashMap<>();

        mConsumeDataPref = InternalContext.getInstance().getApplicationContext().getSharedPreferences("GreyMarketConsumeData", Context.MODE_PRIVATE);
        // Loads every stored entry so purchases recorded in an earlier run still appear in
        // queryInventory and can be consumed.
        mConsumeDataMap = (HashMap<String, String>) mConsumeDataPref.getAll();
    }

    /**
     * Sends a GET for this client's products in its store, with no token attached. The listener
     * gets onError for a non-200 status, a server error code other than success, or a parse
     * failure. Otherwise it gets onSuccess with result.purchase and result.skuinfo.
     */
    public void queryInventory(final Selvas.SelvasResponseListener listener) {

        JSONObject requestBodyObj = new JSONObject();
        JSONObject argument = new JSONObject();
        try {
            argument.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
            argument.put("market", SelvasAppInfoClass.getInstance().getStoreType());

            requestBodyObj.put("object", Constants.ApiURL.GREY_MARKET_PRODUCT);
            requestBodyObj.put("method", "GET");
            requestBodyObj.put("isAttachToken", false);
            requestBodyObj.put("argument", argument);

            RequestHandler.getInstance().request(requestBodyObj, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int statusCode, String response) {
                    SelvasLog.d(TAG, "[queryInventory] status : "+statusCode);
                    SelvasLog.d(TAG, "[queryInventory] response : "+response);

                    // A non-200 status is reported as SE_HTTP_ERROR with a localized message, and
                    // the body is not parsed.
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        JSONObject errorObj = new JSONObject();
                        try {
                            errorObj.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onError(statusCode, SelvasError.SE_HTTP_ERROR, errorObj);

                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int error = jsonObject.optInt("error");
                            // The server reports its own outcome in "error"; only the success code
                            // leads to reading "result" as the product array.
                            if (error == SelvasError.RESULT_CODE_SUCCESS) {
                                JSONArray productArray = jsonObject.optJSONArray("result");

                                int size = productArray.length();

                                JSONObject jsonInappDetailJSON;
                                ArrayList<SkuDetails> skuList = new ArrayList<>();
                                ArrayList<Purchase> purchaseList = new ArrayList<>();

                                for (int i = 0; i < size; i++) {
                                    // Each server entry is rewritten into the layout SkuDetails
                                    // parses: market_product_id becomes productId and amount_cn
                                    // becomes a decimal price string, so an amount of 6 becomes
                                    // "6.0".
                                    jsonInappDetailJSON = productArray.getJSONObject(i);
                                    JSONObject skuDetailObj = new JSONObject();
                                    skuDetailObj.put("productId", jsonInappDetailJSON.optString("market_product_id"));
                                    skuDetailObj.put("type", "inapp");
                                    skuDetailObj.put("price", String.valueOf(jsonInappDetailJSON.optDouble("amount_cn")));
                                    skuDetailObj.put("title", jsonInappDetailJSON.optString("market_product_name"));
                                    skuDetailObj.put("description", jsonInappDetailJSON.optString("market_product_description"));
                                    SkuDetails skuDetails = new SkuDetails("inapp",skuDetailObj.toString());
                                    skuList.add(skuDetails);
                                    // purchaseAlipay depends on this cache for the price, so a
                                    // product appears there only after a successful query.
                                    mProductMap.put(skuDetails.getSku(), skuDetails);
                                }

                                // Every purchase still awaiting consumption is reported again on
                                // each query, rebuilt from its stored string with an empty
                                // signature.
                                if (!mConsumeDataMap.isEmpty()) {
                                    for (Map.Entry<String, String> entity : mConsumeDataMap.entrySet()) {
                                        purchaseList.add(new Purchase("inapp", entity.getValue(), "", null));
                                    }
                                }

                                JSONObject resultObj = new JSONObject();
                                JSONObject resultInnerObj = new JSONObject();

                                resultInnerObj.put("purchase", purchaseList);
                                resultInnerObj.put("skuinfo", skuList);

                                resultObj.put("result", resultInnerObj);

                                listener.onSuccess(statusCode, error, resultObj);
                            } else {
                                // The server's code is passed on as the listener's errorCode, so
                                // it is removed from the body that goes with it.
                                jsonObject.remove("error");
                                listener.onError(statusCode, error, jsonObject);
                            }

                        } catch (JSONException e) {
                            // Any parse failure, including an array element that is not an object,
                            // becomes SE_JSON_PARSE_ERROR with the status as received.
                            e.printStackTrace();
                            JSONObject failObj = new JSONObject();
                            try {
                                failObj.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            listener.onError(statusCode, SelvasError.SE_JSON_PARSE_ERROR, failObj);
                        }
                    }

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject errorObj = new JSONObject();
            try {
                errorObj.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // The request body could not be built, so nothing was sent; the error goes out with
            // HTTP_OK as its status.
            listener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_JSON_PARSE_ERROR, errorObj);
        }
    }

    /**
     * Rejects a product still waiting in the consume store with code 958, and any call while
     * another purchase is open with code 960. Otherwise it opens the Alipay flow on the UI thread
     * with the cached price.
     */
    public void purchaseAlipay(final Activity activity, final String productId, final String developerPayload, final Selvas.SelvasResponseListener listener) {

        SelvasLog.d(TAG, "productID : " + productId + ", mIsProcessPurchase : " + mIsProccessPurchase);

        if (mConsumeDataMap.containsKey(productId)) {
            JSONObject failObj = new JSONObject();
            try {
                failObj.put("result", SelvasString.getString(2));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            listener.onError(HttpURLConnection.HTTP_OK, 958, failObj);
            return;
        }

        if (mIsProccessPurchase) {
            JSONObject alreadyObj = new JSONObject();
            try {
                alreadyObj.put("result", SelvasString.getString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onError(HttpURLConnection.HTTP_OK,960,alreadyObj);
            return;
        }

        // The flag is set before the work is posted to the UI thread, so a second call that
        // arrives in between is rejected as well.
        mIsProccessPurchase = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A product not cached by queryInventory ends the attempt with code 908, and the
                // flag is cleared so a later purchase can start.
                if (mProductMap.containsKey(productId)) {
                    SkuDetails sku = mProductMap.get(productId);
                    String price = sku.getPrice();
                    AlipayPurchaseManager mgr = AlipayPurchaseManager.getInstance();
                    // Both outcomes clear the flag before forwarding the result unchanged to the
                    // caller's listener.
                    mgr.init(activity, productId, price, developerPayload, new Selvas.SelvasResponseListener() {
                        @Override
                        public void onSuccess(int responseCode, int errorCode, JSONObject jsonObject) {
                            mIsProccessPurchase = false;
                            listener.onSuccess(responseCode, errorCode, jsonObject);
                        }

                        @Override
                        public void onError(int responseCode, int errorCode, JSONObject jsonObject) {
                            mIsProccessPurchase = false;
                            listener.onError(responseCode, errorCode, jsonObject);
                        }
                    });
                    // show runs only after init has been given the activity, product, price,
                    // payload and listener.
                    mgr.show();
                } else {
                    mIsProccessPurchase = false;
                    JSONObject failObj = new JSONObject();
                    try {
                        failObj.put("result", SelvasString.getString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onError(HttpURLConnection.HTTP_OK, 908, failObj);
                }
            }
        });
    }

    /**
     * Runs synchronously and reports success in both branches. With one sku, a stored purchase is
     * returned and removed from the store. An sku that is not stored still gets a new Purchase
     * built from the package name, the sku and the current time, with an empty token. With two or
     * more skus, only the stored ones are returned in successlist and removed; the others are left
     * out of the result.
     */
    public void consumeProduct(SelvasConsumeClass selvasConsumeClass, Selvas.SelvasResponseListener listener) {
        ArrayList<String> skus = selvasConsumeClass.getSkus();
        // Fewer than two skus takes the single-item path, whose result carries one "purchase"
        // object instead of lists.
        if (skus.size()<2) {
            String sku = skus.get(0);
            Purchase purchase = null;
            JSONObject resultObj = new JSONObject();
            JSONObject resultInnerObj = new JSONObject();

            if (mConsumeDataMap.containsKey(sku)) {
                // The purchase is read before it is removed, because getPurchase looks it up in
                // mConsumeDataMap.
                purchase = getPurchase(sku);
                removeConsumeData(sku);
            } else {
                JSONObject purchaseJSON = new JSONObject();
                try {
                    purchaseJSON.put("packageName", InternalContext.getInstance().getApplicationContext().getPackageName());
                    purchaseJSON.put("productId", sku);
                    // The purchase time is the moment of consumption, since no purchase was stored
                    // for this sku.
                    purchaseJSON.put("purchaseTime", System.currentTimeMillis());
                    purchaseJSON.put("market", "SelvasMarket_IAP");
                    purchaseJSON.put("purchaseState", 0);
                    purchaseJSON.put("token", "");
                    purchase = new Purchase("inapp", purchaseJSON.toString(), "", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                resultInnerObj.put("purchase", purchase);
                resultObj.put("result", resultInnerObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, resultObj);
        } else {
            //For multi consume product
            JSONArray faillist = new JSONArray();
            JSONArray successlist = new JSONArray();
            for (String productId : skus) {
                // Skus with no stored purchase are skipped, so successlist can be shorter than the
                // request or empty.
                if (mConsumeDataMap.containsKey(productId)) {
                    Purchase purchase = getPurchase(productId);
                    removeConsumeData(productId);
                    successlist.put(purchase);
                }
            }
            JSONObject resultObj = new JSONObject();
            JSONObject resultInnerObj = new JSONObject();

            try {
                resultInnerObj.put("successlist", successlist);
                resultInnerObj.put("faillist", faillist);
                resultObj.put("result", resultInnerObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, resultObj);
        }
    }

    /**
     * Rebuilds a Purchase from the string stored for the sku. It returns null if that string
     * cannot be parsed, and the caller's result then carries no purchase.
     */
    private Purchase getPurchase(String productId){
        String itemUrl = mConsumeDataMap.get(productId);
        Purchase purchase=null;
        try {
            purchase = new Purchase("inapp",itemUrl,null,null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return purchase;
    }

    /**
     * Records a purchase as pending consumption under its sku, replacing any earlier entry for the
     * same sku, both in memory and in preferences. apply writes to disk in the background.
     */
    public void addConsumeData(Purchase purchase) {
        mConsumeDataMap.put(purchase.getSku(), purchase.toString());
        SharedPreferences.Editor editor = mConsumeDataPref.edit();
        editor.putString(purchase.getSku(), purchase.toString());
        editor.apply();
    }

    /**
     * Removes the sku from memory and from preferences together, so a restart does not bring back
     * a consumed item.
     */
    private void removeConsumeData(String sku) {
        mConsumeDataMap.remove(sku);
        SharedPreferences.Editor editor = mConsumeDataPref.edit();
        editor.remove(sku);
        editor.apply();
    }
}
