// Stand-in for the Samsung IAP value objects (Samsung IAP is not served here): each holds the JSON the
// store answered and reads its fields from it.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseVo {
    private final String jsonString;
    protected final JSONObject json;

    public BaseVo(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.json = new JSONObject(jsonString);
    }

    public String getJsonString() {
        return jsonString;
    }

    public String getItemId() {
        return json.optString("mItemId", null);
    }

    public Double getItemPrice() {
        return json.optDouble("mItemPrice", 0);
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode", null);
    }

    public String getPaymentId() {
        return json.optString("mPaymentId", null);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId", null);
    }

    public String getPassThroughParam() {
        return json.optString("mPassThroughParam", null);
    }
}
