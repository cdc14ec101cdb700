package com.evraren.purchase.google;

import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.Base64;
import com.evraren.internal.util.SelvasLog;
import com.evraren.purchase.SelvasPayment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long   mPurchaseTime;
    private final int    mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mMarketType;
    private final String mMarketType2;

    private final String mGameProductId;
    private final String mTid;
    /**
     * mChannel is null in every constructed Purchase, so the receipt's channel is null.
     */
    private final String mChannel;
    private String mSelvasReceiptDataEx;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature, String obfuscatedAccountId) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        SelvasLog.d("Purchase", "[Purchase] jsonPurchaseInfo " + mOriginalJson);
        SelvasLog.d("Purchase", "[Purchase] obfuscatedAccountId " + obfuscatedAccountId);
        // Missing string keys read as empty strings and missing numbers as 0, since opt* is used;
        // only malformed JSON throws JSONException.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");

        // Prefers a "token" key and falls back to "purchaseToken"; with neither, the token is
        // empty.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mMarketType = o.optString("market", "GooglePlayStore_IAP");
        // Both fields take "market" when present; they differ only when it is absent, one using a
        // fixed label, the other the store type from app info. The second is written into the
        // receipt.
        mMarketType2 = o.optString("market", SelvasAppInfoClass.getInstance().getStoreType());

        // With no account id there is no game product id or transaction id; getGameProductId then
        // falls back to the SKU.
        if (obfuscatedAccountId == null || obfuscatedAccountId.isEmpty()) {
            mDeveloperPayload = null;
            mGameProductId = null;
            mTid = null;
            mChannel = null;
        } else {
            mDeveloperPayload = obfuscatedAccountId;   // "gameProductId^transactionId"

            // Expects "gameProductId^tid", e.g. "p100^abc" gives p100 and abc; without a '^' there
            // is no transaction id.
            String tokens[] = obfuscatedAccountId.split("\\^");
            mGameProductId = tokens[0];
            mTid = tokens.length > 1 ? tokens[1] : null;
            mChannel = null;
        }

        mItemType = itemType;
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long   getPurchaseTime() { return mPurchaseTime; }
    public int    getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalGoogleJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    public String getMarket() {return mMarketType;}
    /**
     * Returns the base64 receipt, not Play's JSON; getOriginalGoogleJson and toString give the raw
     * purchase data.
     */
    public String getOriginalJson() {
        return getOriginalJsonEx();
    }

    public String getChannel() {return mChannel;}
    public String getOriginalJsonEx() {
        // Built on first call and cached, so app info, user id, amount and currency are read once;
        // later changes to them do not alter the returned receipt.
        if (mSelvasReceiptDataEx == null) {
            JSONObject purchaseData = new JSONObject();
            try {
                purchaseData.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
                purchaseData.put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId());
                purchaseData.put("channel", mChannel);

                JSONArray productsArray = new JSONArray();
                JSONObject groupProduct = new JSONObject();
                groupProduct.put("order_id", mOrderId);
                groupProduct.put("market_product_id", mSku);
                groupProduct.put("game_product_id", getGameProductId());
                groupProduct.put("amount", SelvasPayment.INSTANCE.getAmount(mSku));
                groupProduct.put("currency", SelvasPayment.INSTANCE.getCurrency(mSku));
                productsArray.put(groupProduct);
                purchaseData.put("products", productsArray);
                purchaseData.put("receiptData", mOriginalJson); // raw purchase JSON string
                purchaseData.put("market", mMarketType2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mSelvasReceiptDataEx = Base64.encode(purchaseData.toString().getBytes());
        }
        return mSelvasReceiptDataEx;
    }

    public String getGameProductId() {
        // E.g. account id "p100^abc" gives p100; with no account id it gives the SKU.
        return (mGameProductId == null) ? mSku : mGameProductId;
    }

    public String getTransactionId() {
        return mTid;
    }

    @Override
    public String toString() {
        return mOriginalJson;
    }
}
