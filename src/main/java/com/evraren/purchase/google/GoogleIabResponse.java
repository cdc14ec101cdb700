/*
 * Holds a billing response code and debug message, set from explicit values or copied from a Play
 * Billing BillingResult, so an async listener can hand one object to GoogleIabTask.
 */
package com.evraren.purchase.google;

import com.android.billingclient.api.BillingResult;

public class GoogleIabResponse {

    private int         response = -1;
    private String      message = null;
    public GoogleIabResponse(int responseCode) {
        response = responseCode;
        message = "empty message";
    }

    public GoogleIabResponse(int responseCode, String messageString) {
        response = responseCode;
        message = messageString;
    }

    public GoogleIabResponse(BillingResult billingResult) {
        // A null BillingResult becomes code -1000 with a fixed message instead of throwing, so a
        // caller still gets a code to read.
        if (billingResult == null) {
            response = -1000;
            message = "BillingResult is null";
        } else {
            response = billingResult.getResponseCode();
            message = billingResult.getDebugMessage();
        }
    }

    public int getResponseCode() {
        return response;
    }

    public String getDebugMessage() {
        return message;
    }
    public void setResponseCode(int val) {
        this.response = val;
    }

    public void setDebugMessage(String msg) {
        this.message = msg;
    }
}
