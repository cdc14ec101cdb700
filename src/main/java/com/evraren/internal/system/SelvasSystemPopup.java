/*
 * Sends requests for system inspection, login popups, client version and activation codes, and
 * turns each response into the listener's success or error call. The three public checks share one
 * private request method. It adds client credentials and app and device details, parses the reply,
 * and records the server's activation flag in the singleton. Internal users skip the network and
 * get fixed successful answers at once. A non-200 HTTP code becomes error 600 with a localized
 * message, and a body error other than 1000 is passed through as the error code.
 */
package com.evraren.internal.system;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasSystemPopup {
    private static SelvasSystemPopup sInstance;
    /**
     * Set from the "activation" field of each successful response handled by the private
     * checkSystemPopup; stays false until one arrives.
     */
    private boolean mIsActiavedACTCode = false;

    /**
     * Lazily creates the single shared instance on first call.
     */
    public static SelvasSystemPopup getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasSystemPopup();
        }

        return sInstance;
    }

    public boolean getIsActivatedACTCode() {
        return mIsActiavedACTCode;
    }

    /**
     * Sends the code as a GET argument. On HTTP 200 the "error" field is taken out of the body and
     * picks onSuccess for 1000 or onError otherwise, so callers never see it in the JSON.
     */
    public void checkActivationCode(String code, final Selvas.SelvasResponseListener listener) {
        try {
            JSONObject requestInfo = new JSONObject();
            JSONObject argument = new JSONObject();
            requestInfo.put("code", code);

            argument.put("object", Constants.ApiURL.ACTIVATION_CHECK2_URL);
            argument.put("method", "GET");
            argument.put("argument", requestInfo);
            // The code is checked before the activation-code login, so no user token is sent.
            argument.put("isAttachToken", false);

            RequestHandler.getInstance().request(argument, new ResponseListener() {
                @Override
                public void onResponse(String object, String method, int httpCode, String response) {
                    if (httpCode != 200) {
                        JSONObject errorObject = new JSONObject();
                        try {
                            errorObject.put("result", SelvasString.getString(13));
                        } catch (JSONException e) {
                        }
                        listener.onError(httpCode, 600, errorObject);
                        return;
                    }

                    try {
                        JSONObject resultJson = new JSONObject(response);
                        // The error field must hold an integer for this cast; a body that is not
                        // valid JSON ends in the empty catch below, and the listener gets no
                        // callback.
                        int resultCode = (int) resultJson.remove("error");

                        if (resultCode == 1000) {
                            listener.onSuccess(httpCode, resultCode, resultJson);
                        } else {
                            listener.onError(httpCode, resultCode, resultJson);
                        }

                    } catch (JSONException e) {
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Internal users get an empty popup list without a request. Otherwise the multi-language
     * endpoint is used when that mode is on, and the server's popup_list array is passed on under
     * "result".
     */
    public void loginPopup(final Selvas.SelvasResponseListener listener) {
        if (SelvasUserInfoClass.getInstance().getIsInternalUser()) {
            JSONObject resultJson = new JSONObject();
            try {
                resultJson.put("result", new JSONArray());
            } catch (JSONException e) {
            }
            listener.onSuccess(200, 1000, resultJson);
            return;
        }
        final Constants.ApiURL url = Constants.getIsMultiLang() ? Constants.ApiURL.LOGIN_POPUP_URL_EX : Constants.ApiURL.LOGIN_POPUP_URL;
        checkSystemPopup("GET", url, new Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int requestId, int errorCode, JSONObject jsonObject) {
                JSONObject result = new JSONObject();

                try {
                    // optJSONArray gives null when popup_list is missing, and org.json then drops
                    // "result", leaving an empty object.
                    result.put("result", jsonObject.optJSONArray("popup_list"));
                } catch (JSONException e) {
                }

                // Success is reported with the fixed values 200 and 1000 rather than the ones the
                // inner call delivered.
                listener.onSuccess(200, 1000, result);
            }

            @Override
            public void onError(int requestId, int errorCode, JSONObject jsonObject) {
                listener.onError(requestId, errorCode, jsonObject);
            }
        });
    }

    /**
     * Follows the same flow as loginPopup, but returns only the first entry of popup_list as the
     * result object.
     */
    public void checkClientVersion(final Selvas.SelvasResponseListener listener) {
        if (SelvasUserInfoClass.getInstance().getIsInternalUser()) {
            listener.onSuccess(200, 1000, new JSONObject());
            return;
        }
        final Constants.ApiURL url = Constants.getIsMultiLang() ? Constants.ApiURL.CHECK_VERSION_URL_EX : Constants.ApiURL.CHECK_VERSION_URL;
        checkSystemPopup("GET", url, new Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int requestId, int errorCode, JSONObject jsonObject) {
                JSONObject result = new JSONObject();

                try {
                    result.put("result", jsonObject.optJSONArray("popup_list").optJSONObject(0));
                } catch (JSONException e) {
                }

                listener.onSuccess(200, 1000, result);
            }

            @Override
            public void onError(int requestId, int errorCode, JSONObject jsonObject) {
                listener.onError(requestId, errorCode, jsonObject);
            }
        });
    }

    /**
     * Reports inspection state as a one-element array holding channelId 1; internal users always
     * get isCheckSystem false without a request.
     */
    public void checkSystemPopup(final Selvas.SelvasResponseListener listener) {
        if (SelvasUserInfoClass.getInstance().getIsInternalUser()) {
            JSONObject resultJsonObject = new JSONObject();
            JSONArray resultJsonArray = new JSONArray();
            JSONObject system = new JSONObject();
            try {
                system.put("channelId", 1);
                system.put("isCheckSystem", false);

                resultJsonArray.put(system);
                resultJsonObject.put("result", resultJsonArray);
                listener.onSuccess(200, 1000, resultJsonObject);
            } catch (JSONException e) {
            }
            return;
        }
        checkSystemPopup("POST", Constants.ApiURL.INSPECT_SYSTEM_URL, new Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int requestId, int errorCode, JSONObject jsonObject) {
                //실제 점검여부는 system_popup_id값으로 판단한다.
                JSONObject resultJsonObject = new JSONObject();
                JSONArray resultJsonArray = new JSONArray();
                JSONObject system = new JSONObject();

                // A missing id reads as 0 and reports no inspection; any other id also adds the
                // popup title and content.
                int systemPopupId = jsonObject.optInt("system_popup_id", 0);

                try {
                    system.put("channelId", 1);
                    if (systemPopupId == 0) {
                        system.put("isCheckSystem", false);
                    } else {
                        system.put("isCheckSystem", true);
                        system.put("title", jsonObject.optString("system_popup_title"));
                        system.put("content", jsonObject.optString("system_popup_content"));
                    }
                    resultJsonArray.put(system);
                    resultJsonObject.put("result", resultJsonArray);
                } catch (JSONException e) {
                }

                // Unlike the other two wrappers, this passes the request id and error code from
                // the inner call through unchanged.
                listener.onSuccess(requestId, errorCode, resultJsonObject);
            }

            @Override
            public void onError(int requestId, int errorCode, JSONObject jsonObject) {
                listener.onError(requestId, errorCode, jsonObject);
            }
        });
    }

    /**
     * Builds the request envelope. object and method name the endpoint, and argument holds client
     * id, app version, device model, OS, country and market. header carries a profile tag and an
     * Authorization value built from the client id and secret key. No user token is attached.
     */
    private void checkSystemPopup(final String method, final Constants.ApiURL url, final Selvas.SelvasResponseListener listener) {

        JSONObject paramJsonObject = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        JSONObject headerJsonObject = new JSONObject();
        try {
            headerJsonObject.put("x-profile", "v1n");

            SelvasAppInfoClass appClass = SelvasAppInfoClass.getInstance();
            DeviceUtils deviceClass = DeviceUtils.getInstance();
            SelvasUserInfoClass userClass = SelvasUserInfoClass.getInstance();

            String authorization = "client_id=\"" + appClass.getGameClientId() + "\",secret_key=\"" + appClass.getGameSecretKey() + "\"";
            headerJsonObject.put("Authorization", authorization);

            paramJsonObject.put("client_id", appClass.getGameClientId());
            paramJsonObject.put("app_version", appClass.getAppVersion());
            paramJsonObject.put("device_model", deviceClass.getDevice_model());
            paramJsonObject.put("os_name", deviceClass.getOs());
            paramJsonObject.put("country", userClass.getCountry());
            paramJsonObject.put("market", appClass.getStoreType()); //googleplay
            // Multi-language mode adds language and package name; the package name needs the
            // application context to be set already.
            if (Constants.getIsMultiLang()) {
                paramJsonObject.put("language", userClass.getInternalLanguage()); //en
                paramJsonObject.put("package_name", InternalContext.getInstance().getApplicationContext().getPackageName());
            }

            jsonObject.put("object", url);
            jsonObject.put("method", method);
            jsonObject.put("argument", paramJsonObject);
            jsonObject.put("header", headerJsonObject);
            jsonObject.put("isAttachToken", false);

            RequestHandler.getInstance().request(jsonObject, new ResponseListener() {
                @Override
                public void onResponse(String object, String method, int httpCode, String response) {
                    if (httpCode != 200) {
                        JSONObject errorObject = new JSONObject();
                        try {
                            errorObject.put("result", SelvasString.getString(13));
                        } catch (JSONException e) {
                        }
                        listener.onError(httpCode, 600, errorObject);
                        return;
                    }

                    try {
                        JSONObject resultJson = new JSONObject(response);
                        // The error code is removed from the body before use; on 1000 only the
                        // nested result object reaches the listener.
                        int resultCode = (int) resultJson.remove("error");

                        if (resultCode == 1000) {
                            JSONObject subJson = resultJson.optJSONObject("result");
                            // The activation flag is taken out of the result and stored for
                            // getIsActivatedACTCode, so the listener never receives it.
                            boolean isActivation = (boolean) subJson.remove("activation");
                            mIsActiavedACTCode = isActivation;
                            listener.onSuccess(httpCode, resultCode, subJson);
                        } else {
                            listener.onError(httpCode, resultCode, resultJson);
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        } catch (JSONException e) {
        }
    }
}
