package com.evraren.purchase.google;

/**
 * The outcome of a billing operation: a billing response code (0 is success, negative codes are
 * the SDK's own) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message becomes "response: 7" for code 7. Otherwise "Owned" becomes
        // "Owned (response: 7)".
        if (message == null || message.trim().length() == 0) {
            mMessage = "response: " + response;
        } else {
            mMessage = message + " (response: " + response + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Only 0 counts as success. Every other code, including the SDK's negative ones, is a
        // failure.
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
