/*
 * Submits a recommend code once per new account and records the outcome in SelvasUserInfoClass.
 * queryUserForReward marks itself busy in mIsProcessed, runs isAvailableCheckRecommendCode, posts
 * the code with a channel to the reward endpoint, and sorts the reply by its error code. Each path
 * that answers the listener clears mIsProcessed first, so getIsProcessed tells whether a query is
 * in flight. The query-done mark set in user info makes later attempts fail validation. That mark
 * is set for a confirmed referral, a missing referrer id, an already-rewarded code, an invalid
 * code and for no WLAN.
 */
package com.evraren.internal.friends;

import com.evraren.api.Constants;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;

import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasRegisterRecommendCode {
    private static SelvasRegisterRecommendCode sInstance = null;
    /**
     * True while a queryUserForReward call is between its start and its final callback.
     */
    private boolean mIsProcessed = false;

    public static SelvasRegisterRecommendCode getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasRegisterRecommendCode();
        }
        return sInstance;
    }

    private SelvasRegisterRecommendCode() {
    }

    public boolean getIsProcessed() {
        return mIsProcessed;
    }

    public void queryUserForReward(final String utmSource, String sCode,
                                   final SelvasResponseListener listener) {
        final String sCodeTmp = sCode;
        // Set before validation, so callers polling getIsProcessed see the query as busy at once.
        mIsProcessed = true;
        // check validation
        if (!isAvailableCheckRecommendCode(sCodeTmp)) {
            JSONObject json = new JSONObject();
            try {
                json.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
                mIsProcessed = false;
                listener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_PARAMETER_INVALID, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        // send to server
        JSONObject jRequest = new JSONObject();
        JSONObject jHeader = new JSONObject();
        JSONObject jArgument = new JSONObject();
        try {
            jHeader.put("x-profile", "v1n");
            jArgument.put("recommend_code", sCodeTmp);

            // Without an explicit source, the channel falls back to the UTM source already stored
            // in user info.
            if (utmSource == null) {
                jArgument.put("channel", SelvasUserInfoClass.getInstance().getUtmSource());
            } else {
                jArgument.put("channel", utmSource);
            }
            jRequest.put("object", Constants.ApiURL.REWARD_CODE_URL);
            jRequest.put("method", "POST");
            jRequest.put("header", jHeader);
            jRequest.put("argument", jArgument);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(jRequest, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int nHttpCode, String responseBody) {
                // Non-200 replies are parsed for their own error code by callbackRequestError.
                if (nHttpCode != HttpURLConnection.HTTP_OK) {
                    callbackRequestError(nHttpCode, responseBody, listener);
                } else {
                    JSONObject jResponse = null;
                    try {
                        jResponse = new JSONObject(responseBody);
                        int errorCode = jResponse.optInt("error");
                        jResponse.remove("error");
                        if (errorCode == SelvasError.RESULT_CODE_SUCCESS) {
                            JSONObject jResult = jResponse.optJSONObject("result");
                            String frUserIdTmp = null;
                            if (jResult != null) {
                                // optString returns an empty string for a missing key, so
                                // frUserIdTmp stays null only when result itself is absent; both
                                // cases count as no referrer.
                                frUserIdTmp = jResult.optString("fr_user_id");
                            }
                            // A success code without a referrer id is still reported through
                            // onError, carrying the success code, and still counts as a finished
                            // query.
                            if (frUserIdTmp == null || frUserIdTmp.isEmpty()) {
                                //No frUserId;
                                SelvasUserInfoClass.getInstance().setIsQueryUserForReward(true);
                                SelvasUserInfoClass.getInstance().setUtmCampaign(null);

                                jResponse.remove("error");
                                mIsProcessed = false;
                                listener.onError(nHttpCode, errorCode, jResponse);
                            } else {
                                SelvasUserInfoClass.getInstance().setIsQueryUserForReward(true);
                                SelvasUserInfoClass.getInstance().setUtmCampaign(null);
                                // An explicit source is saved only on a confirmed referral,
                                // replacing the stored channel.
                                if (utmSource != null) {
                                    SelvasUserInfoClass.getInstance().setUtmSource(utmSource);
                                }
                                // Marks this account as one that joined through a referral.
                                SelvasUserInfoClass.getInstance().setInviteesStatus(SelvasUserInfoClass.INVITEES_STATUS.INVITEES_USER);
                                mIsProcessed = false;
                                listener.onSuccess(nHttpCode, errorCode, jResponse);
                            }

                        } else if (errorCode == SelvasError.RESULT_CODE_ERROR_ALREADY_REWARD) {

                            JSONObject result = jResponse.optJSONObject("result");
                            String frUserIdTmp = null;
                            if (result != null) {
                                frUserIdTmp = result.optString("fr_user_id");
                            }

                            // An already-rewarded code is final: the query is marked done, so
                            // validation blocks any further attempt.
                            SelvasUserInfoClass.getInstance().setIsQueryUserForReward(true);
                            SelvasUserInfoClass.getInstance().setUtmCampaign(null);

                            mIsProcessed = false;
                            listener.onError(nHttpCode, errorCode, jResponse);
                        } else if (errorCode == SelvasError.RESULT_CODE_ERROR_INVALID_RECOMMEND_CODE) {
                            // An invalid code is likewise final and also closes the query for
                            // good.
                            SelvasUserInfoClass.getInstance().setIsQueryUserForReward(true);
                            SelvasUserInfoClass.getInstance().setUtmCampaign(null);

                            mIsProcessed = false;
                            listener.onError(nHttpCode, errorCode, jResponse);
                        } else {
                            // 그 외 오류는 다시 요청할 수 있도록 처리 상태만 해제한다.
                            mIsProcessed = false;
                            listener.onError(nHttpCode, errorCode, jResponse);
                        }


                    } catch (JSONException e) {
                        // a body that is not JSON is reported as error 600
                        callbackRequestError(nHttpCode, null, listener);
                    } catch (Exception e)
                    {
                        mIsProcessed = false;
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Checked in order: empty code, not a new account, already queried, then no WLAN interface;
     * hasWlanNetworkInterfaces runs first whatever the code is.
     */
    private boolean isAvailableCheckRecommendCode(String sCode) {
        boolean hasWifi = hasWlanNetworkInterfaces();
        if (sCode == null || sCode.isEmpty()) {
            return false;
        } else if (!SelvasUserInfoClass.getInstance().getIsNewAccount()) {
            return false;        //신규 계정이 아닌 경우
        } else if (SelvasUserInfoClass.getInstance().getIsQueryUserForReward()) {
            return false;
        } else if (!hasWifi) {
            // Without WLAN the attempt is not just refused but closed for good: the query is
            // marked done and the campaign cleared.
            SelvasUserInfoClass.getInstance().setIsQueryUserForReward(true);
            SelvasUserInfoClass.getInstance().setUtmCampaign(null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Looks for any interface whose lowercased name contains wlan, so wlan0 matches and rmnet0
     * does not; an exception while listing leaves the result false.
     */
    private boolean hasWlanNetworkInterfaces() {
        boolean hasWifiInterface = false;
        try {

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                String name = intf.getName().toLowerCase();
                if (name.contains("wlan")) {
                    hasWifiInterface = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasWifiInterface;
    }

    /**
     * A non-200 reply with a body is parsed for its own error code. Without a body, or with one
     * that cannot be parsed, it becomes error 600.
     */
    private void callbackRequestError(int httpCode, String responseBody,
                                     SelvasResponseListener listener) {
        // Branch for a missing body; the recursion below also ends here.
        if (responseBody == null) {
            JSONObject json = new JSONObject();
            try {
                json.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mIsProcessed = false;
            listener.onError(httpCode, SelvasError.SE_HTTP_ERROR, json);
        } else {
            try {
                JSONObject json = new JSONObject(responseBody);
                int errorCode = json.optInt("error");
                json.remove("error");
                mIsProcessed = false;
                listener.onError(httpCode, errorCode, json);
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that fails to parse comes back in with null, which takes the first
                // branch, so the recursion goes at most one level deep.
                callbackRequestError(httpCode, null, listener);
            }
        }


    }
}
