/*
 * Simulates the in-app billing flows against a test store server, so purchases, consumes and
 * inventory queries can run without a real store. The inventory query fetches the product list
 * through RequestHandler, turns each entry into a SkuDetails and caches it in mSkuMap by SKU. A
 * purchase first fetches the user's cash, then shows a confirmation dialog built from the cached
 * SkuDetails, so the inventory query has to have cached that product first. On confirmation it
 * posts the purchase and answers with a Purchase built from fixed order and token values. The
 * consume methods build the same kind of Purchase locally, with no request, and reuse the
 * developer payload stored by the last purchase; every outcome reaches the caller through a
 * Selvas.SelvasResponseListener.
 */
package com.evraren.purchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.SelvasLog;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SkuDetails;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private singleton; all state lives in the one instance, so the SKU cache and payload
 * persist across calls for the life of the process.
 */
final class SelvasTestPayment {
    /**
     * SKU cache keyed by SkuDetails.getSku(). It is filled by testIabQueryInventory and read by
     * the purchase dialog. A repeated query with the same SKU replaces the entry, and nothing here
     * ever removes one.
     */
    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * Developer payload of the most recent purchase call. It stays null until the first purchase.
     * Android's JSONObject.put drops the key for a null value, so consume results then carry no
     * developerPayload field.
     */
    private String mDeveloperPayload = null;

    /**
     * Created lazily by getInstance and then reused.
     */
    private static SelvasTestPayment sInstance = null;
    private static String TAG = "SelvasTestPayment";

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private SelvasTestPayment(){
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    static SelvasTestPayment getInstance(){
        if(sInstance == null)
            sInstance = new SelvasTestPayment();

        return sInstance;
    }

    /**
     * Two-step flow. A GET of the charge endpoint reads the cash balance, and the user confirms in
     * a dialog. A POST of the purchase endpoint then completes the purchase. The listener gets
     * exactly one of onSuccess or onError per path, except when a JSON parse fails inside a
     * callback.
     */
    void testIabPurchaseProduct(final Activity activity, final String product_id, final String transactionId, String developerPayload, final Selvas.SelvasResponseListener listener){

        // Stored before any request so the purchase success path and later consume calls can read
        // it; a second purchase overwrites the first payload.
        mDeveloperPayload = developerPayload;

        // Request descriptor read by RequestHandler: "object" names the endpoint and "method" the
        // HTTP verb; no argument is needed for the balance query.
        JSONObject jsSrc = new JSONObject();
        try {
            jsSrc.put("object", Constants.ApiURL.VSTORE_CHARGE);
            jsSrc.put("method", "GET");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The response arrives asynchronously in this listener; everything after the balance check
        // happens inside it.
        RequestHandler.getInstance().request(jsSrc, new ResponseListener(){

            @Override
            public void onResponse(String url, String apiUrl, int hcode, String response) {
                // Any non-200 status is reported with code 904 and string resource 13 and returns
                // before the body is parsed.
                if( hcode != HttpURLConnection.HTTP_OK) {
                    JSONObject reason = new JSONObject();
                    try {
                        reason.put("result", SelvasString.getString(13));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onError(hcode, 904, reason);
                    return;
                }

                try {
                    JSONObject jRoot = new JSONObject(response);
                    // optInt yields 0 when "error" is absent, so a body without it takes the error
                    // branch below rather than throwing.
                    int result = jRoot.optInt("error");
                    // 1000 is the success value used by both test endpoints here; any other value
                    // goes to the else branch with the server's own code.
                    if(1000 == result) {
                        JSONObject jData = jRoot.getJSONObject("result");
                        // getInt throws if "cash" is missing, which lands in the outer catch and
                        // leaves the listener without a callback.
                        final int cash = jData.getInt("cash");

                        SelvasLog.d(TAG, "cash : " + cash + ", product_id : " + product_id);

                        // Looks up the product cached by testIabQueryInventory; the dialog below
                        // reads its title and price.
                        final SkuDetails skudetail = mSkuMap.get(product_id);
                        if (skudetail == null) {
                            SelvasLog.d(TAG, "skudetail IS NULL");
                        } else {
                            SelvasLog.d(TAG, "skudetail.getTitle() : " + skudetail.getTitle());
                        }


                        // Dialogs must be built on the UI thread, so the dialog is posted to the
                        // activity rather than shown from the network callback.
                        activity.runOnUiThread(new Runnable() {
                            @SuppressLint({"NewApi", "InlinedApi"})
                            @Override
                            public void run() {
                                // Shows product title, price and cash balance. The positive button
                                // starts the purchase request, while the negative button and
                                // cancelling both report code 906.
                                new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog)
                                        .setTitle("SelvasPurchase")
                                        .setMessage("?\ufffd\ud488\t :" + skudetail.getTitle() + "\n\uac00\ufffd?t : " + skudetail.getPrice() + "\n?\ufffd\uace0\t : " + cash)
                                        .setPositiveButton("?\ufffd\uc778", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                // A fresh descriptor for the second request, POSTing
                                                // the product id as the argument.
                                                JSONObject jsSrc = new JSONObject();
                                                JSONObject jsArg = new JSONObject();
                                                try {
                                                    jsArg.put("productId", product_id);

                                                    jsSrc.put("object", Constants.ApiURL.VSTORE_PURCHASE);
                                                    jsSrc.put("method", "POST");
                                                    jsSrc.put("argument", jsArg);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                // Second asynchronous round trip; its handling
                                                // mirrors the balance request: non-200 gives 904,
                                                // 1000 gives success, and anything else passes the
                                                // server's code through.
                                                RequestHandler.getInstance().request(jsSrc, new ResponseListener() {
                                                    @Override
                                                    public void onResponse(String url, String apiUrl, int hcode, String response) {
                                                        if( hcode != HttpURLConnection.HTTP_OK) {
                                                            JSONObject reason = new JSONObject();
                                                            try {
                                                                reason.put("result", SelvasString.getString(13));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            listener.onError(hcode, 904, reason);
                                                            return;
                                                        }

                                                        try {
                                                            JSONObject jRoot = new JSONObject(response);
                                                            int result = jRoot.optInt("error");
                                                            // On success the result is a locally built Purchase;
                                                            // the server response carries no purchase data that
                                                            // is used here.
                                                            if (result == 1000) {
                                                                JSONObject retJson = new JSONObject();

                                                                JSONObject resultObject = new JSONObject();
                                                                JSONObject purchaseObject = new JSONObject();

                                                                // Application context is used only for the package
                                                                // name placed in the purchase JSON.
                                                                Context appContext = InternalContext.getInstance().getApplicationContext();
                                                                try {
                                                                    // Fixed order id, the same one the consume methods
                                                                    // use, so every simulated purchase shares one order
                                                                    // id.
                                                                    purchaseObject.put("orderId", "12999763169054705758.1330846630103550");
                                                                    purchaseObject.put("packageName", appContext.getPackageName());
                                                                    purchaseObject.put("productId", product_id);
                                                                    // Purchase time is the current epoch milliseconds as
                                                                    // a string, e.g. 1700000000000 becomes
                                                                    // "1700000000000".
                                                                    purchaseObject.put("purchaseTime", Long.toString(System.currentTimeMillis()));
                                                                    // Stored as the string "0" here, while
                                                                    // testIabConsumeProduct stores the integer 0.
                                                                    purchaseObject.put("purchaseState", "0");
                                                                    purchaseObject.put("developerPayload", mDeveloperPayload);
                                                                    purchaseObject.put("token", "cypwoytcyrziqtlanschgkea.AO-J1OzT7ApnNjHQQhrB7qp-ROx5hw-sauWMv13y3Lof1ni2M3eF5Lewa9FAP1sX00UYk0DVxybjBF1ELerhblWmNIh6Kgw8K-mEl_7oXf1Vp6hySAUrMGheWAekjw7jTMu]jz5x5yLiT");

                                                                    // the payload "gameProductId^transactionId" travels as
                                                                    // the account id, as with the store
                                                                    Purchase purchase = new Purchase("inapp", purchaseObject.toString(), "MIIBIjANBgkq", mDeveloperPayload);

                                                                    // report the purchase to statistics
                                                                    try {
                                                                        // Statistics payload carries the store SKU from the
                                                                        // cached SkuDetails.
                                                                        JSONObject payload = new JSONObject();
                                                                        payload.put("market_product_id", skudetail.getSku());

                                                                        // One purchase event: target is the SKU, value the
                                                                        // price string, and the caller's transaction id
                                                                        // links it to the purchase.
                                                                        SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.PURCHASE)
                                                                                .setTarget(skudetail.getSku())
                                                                                .setValue(skudetail.getPrice())
                                                                                .setPayload(payload)
                                                                                .setTransactionId(transactionId)
                                                                                .build();
                                                                        SelvasStatisticsV2.getInstance().sendLog(log);
                                                                    } catch (JSONException e){
                                                                        // A JSON failure here skips only the statistics log;
                                                                        // the purchase still reports success below.
                                                                        e.printStackTrace();
                                                                    }

                                                                    // Product id is passed for both id arguments,
                                                                    // together with the caller's transaction id.
                                                                    SelvasPayment.sendPurchaseEnd(true, product_id, product_id, transactionId);

                                                                    // The Purchase object itself is stored, not its
                                                                    // JSON, so the listener gets a live Purchase in
                                                                    // result.purchase.
                                                                    resultObject.put("purchase", purchase);
                                                                    retJson.put("result", resultObject);
                                                                } catch (JSONException e) {

                                                                    // If a put fails, retJson may be empty or partial,
                                                                    // yet onSuccess below is still called.
                                                                    e.printStackTrace();
                                                                }
                                                                SelvasLog.d(TAG, "mSelvasIabPurchaseListener retJson : " + retJson);
                                                                // Result codes are fixed at HTTP 200 and 1000 rather
                                                                // than echoing the server's values.
                                                                listener.onSuccess(HttpURLConnection.HTTP_OK, 1000, retJson);

                                                            } else {
                                                                // getString throws when the body lacks "result"; the
                                                                // catch below then leaves the listener without a
                                                                // callback.
                                                                String strReason = jRoot.getString("result");
                                                                JSONObject reason = new JSONObject();
                                                                try {
                                                                    reason.put("result", strReason);
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                SelvasLog.e(TAG, "mSelvasIabPurchaseListener reason : " + reason);
                                                                // Passes the server's own error code and reason text
                                                                // to the caller.
                                                                listener.onError(hcode, result, reason);
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });

                                            }
                                        })
                                        .setNegativeButton("\ucde8\uc18c", new DialogInterface.OnClickListener() {
                                            // Declining the dialog reports code 906 with HTTP 200
                                            // and string resource 1; no purchase request is sent.
                                            public void onClick(DialogInterface dialog, int which) {
                                                JSONObject reason = new JSONObject();
                                                try {
                                                    reason.put("result", SelvasString.getString(1));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                listener.onError(HttpURLConnection.HTTP_OK, 906, reason);
                                            }
                                        }).setCancelable(true)
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            // setCancelable(true) lets back-press or an outside
                                            // tap dismiss the dialog; that case reports the same
                                            // 906 error as the negative button.
                                            @Override
                                            public void onCancel(DialogInterface arg0) {
                                                JSONObject reason = new JSONObject();
                                                try {
                                                    reason.put("result", SelvasString.getString(1));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                listener.onError(HttpURLConnection.HTTP_OK, 906, reason);
                                            }
                                        })
                                        .show();
                                    }
                                });
                    } else {
                        // A non-1000 balance response skips the dialog and forwards the server's
                        // reason and code.
                        String strReason = jRoot.getString("result");
                        JSONObject reason = new JSONObject();
                        try {
                            reason.put("result", strReason);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onError(hcode, result, reason);
                    }

                } catch (JSONException e) {
                    // Parse failures are only printed; the caller receives no callback in this
                    // case.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Answers synchronously with one success entry per requested SKU and an empty fail list; no
     * request is sent.
     */
    void testIabConsumeProducts(SelvasConsumeClass scc, Selvas.SelvasResponseListener listener){
        // 테스트 용

    	JSONObject retJson = new JSONObject();
		try {
			Context appContext = InternalContext.getInstance().getApplicationContext();
			
			JSONArray successjsonarray = new JSONArray();
			JSONArray failjsonarray = new JSONArray();
			// With zero SKUs the loop is skipped and the reply still succeeds, with both lists
			// empty.
			int productsize = scc.getSkus().size();
			if (productsize > 0) {
				
				// One template object is reused for every SKU; only productId changes between
				// iterations.
				JSONObject jsonobject = new JSONObject();

				jsonobject.put("orderId", "12999763169054705758.1330846630103550");
				jsonobject.put("packageName", appContext.getPackageName());
				jsonobject.put("purchaseTime", Long.toString(System.currentTimeMillis()));
				jsonobject.put("purchaseState", "0");
				jsonobject.put("developerPayload", mDeveloperPayload);
				jsonobject.put("token", "cypwoytcyrziqtlanschgkea.AO-J1OzT7ApnNjHQQhrB7qp-ROx5hw-sauWMv13y3Lof1ni2M3eF5Lewa9FAP1sX00UYk0DVxybjBF1ELerhblWmNIh6Kgw8K-mEl_7oXf1Vp6hySAUrMGheWAekjw7jTMu]jz5x5yLiT");
				
				// Fixed signature shared with testIabConsumeProduct and attached to every Purchase
				// built here.
				String sig = "Ws3GCiPMrYQqgZqzjP73kRq/b7R3EV9R4QayvBj2wKnu+Y3BnB0fQi3jLDFQ5bjtOMkuesB7M9GEJ/Q2r6vrJ/3tZKLaNq0KYaY2NfUStvgFSrRRy7BRwrPMWuCXcYE5QsVxsz3bLj9zavdmr5v+ZJL5gtCRhi0zNBXVyiliGNpYif4VW7EKZvWVwERb5j4CnfaCGl6fGx4h35eY3mn4y02kcfnOTi6lMxCwzgpQPUvvRE/SQTTloIFDAYAoxIcmPSnklEGivNRVKQqAk6cq+qTpLwLlA4hLDTwtZMfOh+L3iuZKXjeICJur0oKkQKlYWr9tOY4HWtMicdC4sSGZ2A==";
				
				ArrayList<String> skuarray = scc.getSkus();
				for (int i = 0; i < productsize; i++) {
					// Clears the previous iteration's productId before setting this SKU's.
					jsonobject.remove("productId");
					jsonobject.put("productId", skuarray.get(i));
					
					// toString() snapshots the template now, so later changes to jsonobject do not
					// alter this Purchase.
					Purchase purchase = new Purchase("inapp", jsonobject.toString(), sig, null);
					
					// Re-parses the purchase JSON and adds itemtype, response 0 and a message. For
					// SKU "gem_10" the message reads "Successful consume of gem_10 (response :
					// 0:OK".
					JSONObject successjsonobject = new JSONObject(purchase.getOriginalGoogleJson());
					
					successjsonobject.put("itemtype", purchase.getItemType());
					successjsonobject.put("response", 0);
					successjsonobject.put("message", "Successful consume of " + skuarray.get(i) + " (response : 0:OK");
					successjsonarray.put(successjsonobject);
				}
			}
			
			// faillist is always empty since nothing here can fail a SKU.
			JSONObject retJsonResult = new JSONObject();
			retJsonResult.put("successlist", successjsonarray);
			retJsonResult.put("faillist", failjsonarray);
			
			retJson.put("result", retJsonResult);
			SelvasLog.d(TAG, "[iabConsumeProducts] returnJson : " + retJson); 
            // Reached only if every JSON step succeeded; a JSONException skips the callback
            // entirely.
            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, retJson);

		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Single-product consume that answers synchronously with a locally built Purchase and sends no
     * request.
     */
    void testIabConsumeProduct(String productId, Selvas.SelvasResponseListener listener){
            
        // json 객체 생성 테스트
		JSONObject retJson = new JSONObject();
		JSONObject retJsonResult = new JSONObject();

		// Context is used only for the package name.
		Context appContext = InternalContext.getInstance().getApplicationContext();

		try {
			JSONObject jsonPricePurchase = new JSONObject();
			jsonPricePurchase.put("orderId", "12999763169054705758.1330846630103550");
			jsonPricePurchase.put("packageName", appContext.getPackageName());
			jsonPricePurchase.put("productId", productId);
			jsonPricePurchase.put("purchaseTime", Long.toString(System.currentTimeMillis()));
			// Integer 0 here, unlike the string "0" used by the purchase flow.
			jsonPricePurchase.put("purchaseState", 0);
			jsonPricePurchase.put("developerPayload", mDeveloperPayload);
			jsonPricePurchase.put("token", "cypwoytcyrziqtlanschgkea.AO-J1OzT7ApnNjHQQhrB7qp-ROx5hw-sauWMv13y3Lof1ni2M3eF5Lewa9FAP1sX00UYk0DVxybjBF1ELerhblWmNIh6Kgw8K-mEl_7oXf1Vp6hySAUrMGheWAekjw7jTMu]jz5x5yLiT");
			String sig = "Ws3GCiPMrYQqgZqzjP73kRq/b7R3EV9R4QayvBj2wKnu+Y3BnB0fQi3jLDFQ5bjtOMkuesB7M9GEJ/Q2r6vrJ/3tZKLaNq0KYaY2NfUStvgFSrRRy7BRwrPMWuCXcYE5QsVxsz3bLj9zavdmr5v+ZJL5gtCRhi0zNBXVyiliGNpYif4VW7EKZvWVwERb5j4CnfaCGl6fGx4h35eY3mn4y02kcfnOTi6lMxCwzgpQPUvvRE/SQTTloIFDAYAoxIcmPSnklEGivNRVKQqAk6cq+qTpLwLlA4hLDTwtZMfOh+L3iuZKXjeICJur0oKkQKlYWr9tOY4HWtMicdC4sSGZ2A==";
			Purchase purchase = new Purchase("inapp", jsonPricePurchase.toString(), sig, null);
			// Stores the Purchase object itself under result.purchase.
			retJsonResult.put("purchase", purchase);
			retJson.put("result",retJsonResult);

		} catch (JSONException e) {
			e.printStackTrace();
		} 
        // Outside the try, so onSuccess is called even after a JSONException, with whatever
        // retJson holds by then.
        listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, retJson);

    }

    /**
     * Fetches the product list from the test server and returns it as SkuDetails. It also fills
     * mSkuMap, which the purchase dialog reads.
     */
    void testIabQueryInventory(final Selvas.SelvasResponseListener listener){
        // VStore Product 얻어오기
        JSONObject jsSrc = new JSONObject();
        try {
            jsSrc.put("object", Constants.ApiURL.VSTORE_PRODUCTS);
            jsSrc.put("method", "GET");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(jsSrc, new ResponseListener(){

            @Override
            public void onResponse(String elapsedTime, String requestId, int hcode, String response) {
                // Non-200 status reports SelvasError.UNKNOWN with the HTTP-failure string and
                // skips parsing.
                if( hcode != HttpURLConnection.HTTP_OK) {
                    JSONObject reason = new JSONObject();
                    try {
                        reason.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onError(hcode, SelvasError.UNKNOWN, reason);
                    return;
                }

                try {
                    JSONObject jRoot = new JSONObject(response);
                    // getInt throws when "error" is missing, unlike the optInt used in the
                    // purchase flow; the outer catch then leaves the listener without a callback.
                    int error = jRoot.getInt("error");
                    if(error == SelvasError.RESULT_CODE_SUCCESS) {
                        JSONObject result = jRoot.getJSONObject("result");
                        JSONArray productslist = result.getJSONArray("productslist");

                        SelvasLog.d(TAG, "result : " + result.toString());
                        SelvasLog.d(TAG, "productslist : " + productslist.toString());

                        // Always returned empty: the test inventory reports no owned purchases.
                        ArrayList<Purchase> purchaseList = new ArrayList<Purchase>();
                        List<SkuDetails> skuInfo = new ArrayList<SkuDetails>();

                        // Converts each server product into the JSON shape SkuDetails parses, with
                        // type fixed to "inapp".
                        for(int i = 0;i<productslist.length();i++){
                            JSONObject product = productslist.getJSONObject(i);

                            JSONObject productJson = new JSONObject();
                            productJson.put("productId", product.optString("product_id"));
                            productJson.put("type", "inapp");
                            // Price is read as an int and turned into a string, e.g. 1200 becomes
                            // "1200"; optInt gives 0 when price is missing or not numeric.
                            productJson.put("price", String.valueOf(product.optInt("price")));
                            productJson.put("title", product.optString("title"));
                            productJson.put("description", product.optString("description"));

                            SelvasLog.d(TAG, "[TestPurchase] skuDetails : " + productJson.toString());

                            SkuDetails skuDetails = new SkuDetails("inapp", productJson.toString());
                            skuInfo.add(skuDetails);
                            // Keyed by the SKU that SkuDetails reports, which is the product_id
                            // copied in above.
                            mSkuMap.put(skuDetails.getSku(), skuDetails);
                        }

                        JSONObject retJson = new JSONObject();
                        JSONObject retJsonResult = new JSONObject();
                        // Both lists are stored as Java List objects inside the JSON rather than
                        // as JSONArray.
                        retJsonResult.put("purchase", purchaseList);
                        retJsonResult.put("skuinfo", skuInfo);
                        retJson.put("result", retJsonResult);
                        // Echoes the server's HTTP code and error value, both of which are success
                        // values here.
                        listener.onSuccess(hcode, error, retJson);


                    } else {
                        // A missing "result" makes getString throw; the outer catch then leaves
                        // the listener without a callback.
                        String strReason = jRoot.getString("result");
                        JSONObject reason = new JSONObject();
                        try {
                            reason.put("result", strReason);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onError(hcode, error, reason);

                    }

                } catch (JSONException e) {
                    // Any parse failure while walking products is only printed, so mSkuMap may be
                    // partly updated and no callback is made.
                    e.printStackTrace();
                }
            }
        });



    }
}
