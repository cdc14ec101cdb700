/*
 * Parses one product's listing JSON into read-only fields and derives its price as a double from
 * the micro-unit amount.
 */
package com.evraren.purchase.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */

public class SkuDetails {
    final String mItemType;
    final String mSku;
    /**
     * mType is the JSON's own type, while mItemType is the type the caller queried with.
     */
    final String mType;
    final String mPrice;
    final String mTitle;
    final String mCurrency;
    final String mDescription;
    final long mPriceAmountMicros;
    final double mPriceDouble;
    final String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mCurrency = o.optString("price_currency_code");
        mDescription = o.optString("description");

        //Double Convert
        mPriceAmountMicros = o.optLong("price_amount_micros");
        // The price text is left-padded with zeros to at least six digits and a decimal point put
        // six digits from the end: "1200000" becomes "1.200000", or 1.2; "990" becomes ".000990",
        // or 0.00099. A missing key reads as "", pads to ".000000" and gives 0.0.
        String microsValue = o.optString("price_amount_micros");

        if(microsValue != null){
            StringBuilder stringBuilder = new StringBuilder(microsValue);
            while(microsValue.length()<6){
                microsValue = stringBuilder.insert(0,"0").toString();
            }
            stringBuilder.insert(microsValue.length()-6,".");
            // A non-numeric value makes parseDouble throw NumberFormatException out of the
            // constructor.
            mPriceDouble = Double.parseDouble(stringBuilder.toString());
        }else{
            mPriceDouble =(double)0L;
        }
    }

    public long getPriceAmountMicros(){
        return mPriceAmountMicros;
    }

    public double getPriceDouble(){ return mPriceDouble; }
    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getCurrency() { return mCurrency; }
    public String getDescription() { return mDescription; }

    @Override
    public String toString() {
        return mJson;
    }
}
