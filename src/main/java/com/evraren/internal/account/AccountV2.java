/*
 * Logs a user in through the v2 login endpoint, and checks first for an earlier guest account when
 * no external id is set. _login is the entry point. For a guest it sends a GET through
 * checkPrevGuestAccount, then either goes straight to __login or, on result 5101, shows a dialog
 * whose buttons call updatePrevGuestAccount, which continues to __login on success. __login posts
 * the full game, device and filter payload. On success it stores tokens and profile in the shared
 * SelvasUserInfoClass singleton, sends statistics logs and notifies the listener. It then starts
 * FCM registration, chat and the recommend-code check.
 */
package com.evraren.internal.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.chat.SelvasXmppConnectManager;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.fcm.EvraRenFCMManager;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SharedUtil;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each step of the login runs inside the ResponseListener callback of the step before it, so no
 * method here returns a result; every outcome reaches the caller's SelvasResponseListener.
 */
public class AccountV2 extends Account {

    /**
     * The single shared instance, created the first time getInstance is called.
     */
    private static AccountV2 sInstance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards; the
     * private constructor below means no other code can make another one.
     */
    public static AccountV2 getInstance() {
        if (null == sInstance)
            sInstance = new AccountV2();
        return sInstance;
    }

    private AccountV2() { }

    /**
     * Sends the guest re-join request and goes on to __login with the same listener and activation
     * code only when the result code is success. The dialog in _login sends reset false from its
     * positive button and reset true from its negative button. A non-200 reply goes to
     * callbackRequestError; any other result code goes to listener.onError.
     */
    private void updatePrevGuestAccount(final Selvas.SelvasResponseListener listener, final boolean reset, final String activationCode) {
        try {
            DeviceUtils deviceUtils = DeviceUtils.getInstance();

            JSONObject argumentJson = new JSONObject();
            JSONObject requestJson = new JSONObject();

            argumentJson.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
            argumentJson.put("android_id", deviceUtils.getAndroidId());
            argumentJson.put("udid", deviceUtils.getUdid());
            argumentJson.put("reset", reset);
            argumentJson.put("type", "guest");
            argumentJson.put("adid", deviceUtils.getAdid());


            requestJson.put("object", Constants.ApiURL.UPDATE_LOGINEX_2_URL);
            requestJson.put("method", "POST");
            requestJson.put("argument", argumentJson);
            // Like every login request in this file, this one is sent with isAttachToken false.
            requestJson.put("isAttachToken", false);

            RequestHandler.getInstance().request(requestJson, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int httpResponseCode, String rawData) {
                    if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                        Selvas.getInstance().callbackRequestError(httpResponseCode, rawData, listener);
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(rawData);
                        // remove both returns the error value and strips it from json, so onError
                        // below receives only the remaining fields.
                        int error = (int) json.remove("error");
                        if (SelvasError.RESULT_CODE_SUCCESS == error) {
                            //계정 재가입 성공
                            __login(listener, activationCode);
                        } else {
                            listener.onError(httpResponseCode, error, json);
                        }
                    } catch (JSONException e) {
                        Selvas.getInstance().sendJsonExceptionCallback(listener);
                    }
                }
            });
        } catch (JSONException e) {
            // If building the request JSON fails, the exception is only printed and the listener
            // gets no callback.
            e.printStackTrace();
        }
    }

    /**
     * Sends the guest-account check as a GET with the same device identifiers as
     * updatePrevGuestAccount except reset. It passes the raw reply to the caller's listener, and
     * _login reads the result code.
     */
    private void checkPrevGuestAccount(final ResponseListener responseListener) {
        try {
            DeviceUtils deviceUtils = DeviceUtils.getInstance();

            JSONObject argumentJson = new JSONObject();
            JSONObject requestJson = new JSONObject();

            argumentJson.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
            argumentJson.put("android_id", deviceUtils.getAndroidId());
            argumentJson.put("udid", deviceUtils.getUdid());
            argumentJson.put("type", "guest");
            argumentJson.put("adid", deviceUtils.getAdid());

            requestJson.put("object", Constants.ApiURL.CHECK_LOGINEX_2_URL);
            requestJson.put("method", "GET");
            requestJson.put("argument", argumentJson);
            requestJson.put("isAttachToken", false);

            RequestHandler.getInstance().request(requestJson, responseListener);
        } catch (JSONException e) {
            // On a JSON build failure only the stack trace is printed and responseListener is
            // never called.
            e.printStackTrace();
        }
    }

    /**
     * Performs the login request and applies its result. _login calls it directly for external
     * users and after a success or 5100 check for guests; updatePrevGuestAccount calls it after a
     * successful re-join.
     */
    private void __login(final Selvas.SelvasResponseListener listener, final String activationCode) {
        try {
            Context context = InternalContext.getInstance().getApplicationContext();

            JSONObject requestJson = new JSONObject();

            JSONObject argumentJson = new JSONObject();
            JSONObject gameInfo = new JSONObject();
            JSONObject loginInfo = new JSONObject();
            JSONObject deviceInfo = new JSONObject();
            JSONObject idsInfo = new JSONObject();
            JSONObject filterInfo = new JSONObject();
            SelvasAppInfoClass selvasAppInfo = SelvasAppInfoClass.getInstance();

            gameInfo.put("client_id", selvasAppInfo.getGameClientId());
            gameInfo.put("secret_key", selvasAppInfo.getGameSecretKey());
            gameInfo.put("package_name", context.getPackageName());
            gameInfo.put("app_ver", selvasAppInfo.getAppVersion());
            // The hub version is the SDK's own version; it is not read from the app info.
            gameInfo.put("hub_ver", Selvas.SDK_VERSION);

            // market type
            gameInfo.put("market", selvasAppInfo.getStoreType());

            argumentJson.put("gameInfo", gameInfo);

            DeviceUtils deviceUtils = DeviceUtils.getInstance();
            deviceInfo.put("udid", deviceUtils.getUdid());
            deviceInfo.put("device_model", deviceUtils.getDevice_model());
            deviceInfo.put("os_name", deviceUtils.getOs());
            deviceInfo.put("os_version", deviceUtils.getAndroidVersion());
            deviceInfo.put("android_id", deviceUtils.getAndroidId());
            deviceInfo.put("adid", deviceUtils.getAdid());

            SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
            deviceInfo.put("country", userInfo.getCountry());
            deviceInfo.put("language", userInfo.getInternalLanguage());

            argumentJson.put("deviceInfo", deviceInfo);

            filterInfo.put("user_referrer", userInfo.getUtmSource());
            filterInfo.put("device_screen", deviceUtils.getDisplayInfo());
            filterInfo.put("device_cpu", deviceUtils.getMaxFreq());
            filterInfo.put("device_memory", deviceUtils.getTotalMem());
            filterInfo.put("device_core", deviceUtils.getCpuCores());
            filterInfo.put("device_network", deviceUtils.checkNetworkStatus());
            // The current session id is sent with the request, which happens before any session
            // reset below for a changed user.
            filterInfo.put("session_id", SelvasSessionHandler.getInstance().getSessionId());

            argumentJson.put("filterInfo", filterInfo);


            //external login
            if (userInfo.getExternalId() != null) {
                // An external id takes precedence: with one set, activationCode does not affect
                // the endpoint or payload, though it still chooses which statistics log is sent
                // after login.
                loginInfo.put("id", userInfo.getExternalId());
                loginInfo.put("type", userInfo.getExternalType());

                argumentJson.put("loginInfo", loginInfo);

                // idsInfo is added only when an IDS session id exists; its open_id repeats the
                // external id.
                if (userInfo.getIDSSessionId() != null) {
                    idsInfo.put("game_id", userInfo.getIDSGameId());
                    idsInfo.put("open_id", userInfo.getExternalId());
                    idsInfo.put("sessionid", userInfo.getIDSSessionId());
                    idsInfo.put("market", selvasAppInfo.getStoreType());
                    argumentJson.put("idsInfo", idsInfo);
                }
                requestJson.put("object", Constants.ApiURL.LOGINEX_URL_2);
            } else if (activationCode == null) {
                //normal user
                requestJson.put("object", Constants.ApiURL.LOGINEX_URL_2);
            } else {
                // Only a guest with an activation code sends the code, and that request goes to
                // the separate code endpoint.
                argumentJson.put("activation_code", activationCode);
                requestJson.put("object", Constants.ApiURL.LOGINEX_URL_2_CODE);
            }

            requestJson.put("argument", argumentJson);
            requestJson.put("method", "POST");
            requestJson.put("isAttachToken", false);

            RequestHandler.getInstance().request(requestJson, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int httpResponseCode, String rawData) {
                    if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                        Selvas.getInstance().callbackRequestError(httpResponseCode, rawData, listener);
                        return;
                    }

                    // reported turns true just before onSuccess, which lets the catch below tell a
                    // failure while applying the result from one raised during or after the
                    // success callback.
                    boolean reported = false;
                    try {
                        JSONObject json = new JSONObject(rawData);
                        // getInt throws when error is missing or not numeric; that lands in the
                        // catch below and becomes the JSON-exception callback.
                        int error = json.getInt("error");
                        json.remove("error");

                        if (SelvasError.RESULT_CODE_SUCCESS == error) {
                            //로그인 성공
                            JSONObject result = json.getJSONObject("result");
                            String userId = result.getString("user_id");

                            // An empty user_id is reported as an internal error carrying the
                            // localized unknown-error text, and no stored user field has been
                            // changed at this point.
                            if (userId == null || userId.isEmpty()) {
                                JSONObject errorResult = new JSONObject();
                                errorResult.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
                                listener.onError(httpResponseCode, SelvasError.RESULT_CODE_ERROR_INTERNAL, errorResult);
                                return;
                            }

                            String beforeUserId = userInfo.getUserId();
                            // Switching to a different user clears the stats channel, the session
                            // and the FCM instance before the new id is stored. This must run
                            // before setUserId, because it compares against the previous id.
                            if (beforeUserId != null && !beforeUserId.equals(userId)) {
                                SelvasStatisticsV2Custom.getInstance().setChannel(null);
                                SelvasSessionHandler.getInstance().resetSession();
                                EvraRenFCMManager.getInstance().deleteFCMInstance();
                            }

                            userInfo.setUserId(userId);
                            userInfo.setIsInternalUser(result.optBoolean("access", false));
                            userInfo.setAccessToken(result.getString("access_token"));
                            userInfo.setRefreshToken(result.getString("refresh_token"));

                            // optString gives an empty string when country is absent, so the
                            // stored country is replaced only by a non-empty value from the
                            // server.
                            String country = result.optString("country");

                            if (country != null && country.length() > 0)
                                userInfo.setCountry(country);

                            userInfo.setUserNick(result.optString("nick_name", null));
                            // a guest's nickname is kept for getGuestNickName
                            if (userInfo.getExternalId() == null) SharedUtil.getInstance().putGuestNick(result.optString("nick_name", null));
                            userInfo.setUserGender(result.optString("gender", null));
                            // -1 is stored when the server sends no age or level.
                            userInfo.setUserAge(result.optInt("age", -1));
                            userInfo.setLevel(result.optInt("level", -1));

                            // Runs after every user field above is set, so it receives the updated
                            // userInfo.
                            userMappingToSession(userInfo);

                            // Without an activation code, a funnel log is sent only when the
                            // server reports creation, and its target is the referrer or "none"
                            // when none is stored. With a code, a session log for the current
                            // screen is sent instead.
                            if (activationCode == null) {

                                if (result.optBoolean("creation", false)) {
                                    String funnelTarget = userInfo.getUtmSource() == null ? "none" : userInfo.getUtmSource();
                                    try {
                                        SelvasStatisticsV2Log funnelLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.FUNNEL).setTarget(funnelTarget).build();
                                        SelvasStatisticsV2.getInstance().sendLog(funnelLog);
                                    } catch (JSONException e) {
                                        // A failed funnel log build is only printed; the account
                                        // is still flagged as new.
                                        e.printStackTrace();
                                    }

                                    userInfo.setIsNewAccount(true);
                                }

                            } else {
                                try {
                                    SelvasStatisticsV2Log sessionLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION)
                                            .setTarget(SelvasStatisticsV2Log.getScreen()).build();
                                    SelvasStatisticsV2.getInstance().sendLog(sessionLog);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The RTT log records the request's elapsed time. Its JSONException is
                            // not caught here, so a build failure reaches the outer catch before
                            // onSuccess. The listener then gets the JSON-exception callback
                            // although userInfo already holds the new tokens.
                            SelvasStatisticsV2Log rttLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Misc.RTT)
                                    .setTarget("login")
                                    .setValue(elapsedTime)
                                    .build();
                            SelvasStatisticsV2.getInstance().sendLog(rttLog);

                            selvasAppInfo.setIsFirstInstalled(false);

                            if (listener != null) {
                                reported = true;
                                // The success JSON is the reply without its error key.
                                listener.onSuccess(httpResponseCode, SelvasError.RESULT_CODE_SUCCESS, json);
                            }

                            // FCM registration, the chat connection (when enabled) and the
                            // recommend-code check all start only after the listener has been told
                            // of success.
                            EvraRenFCMManager.getInstance().registerFCMToken(InternalContext.getInstance().getApplicationContext());

                            if (selvasAppInfo.isEnabledChat())
                                SelvasXmppConnectManager.getInstance().connect(null);

                            AccountV2.this.checkRecommendCode();
                        } else {
                            if (listener != null) {
                                listener.onError(httpResponseCode, error, json);
                            }
                        }
                    } catch (Exception e) {
                        // A login already reported as a success is not reported again as a
                        // failure when its listener or the work after it throws.
                        if (!reported) Selvas.getInstance().sendJsonExceptionCallback(listener);
                    }
                }
            });
        }
        catch (JSONException e) {
            Selvas.getInstance().sendJsonExceptionCallback(listener);
        }
    }

    @Override
    protected void _login(final Activity activity, final Selvas.SelvasResponseListener listener, final String activationCode) {
        String externalId = SelvasUserInfoClass.getInstance().getExternalId();

        //If user logged in with an external account, then we skip checking guest account.
        if (externalId == null) {
            //check previous guest account
            checkPrevGuestAccount(new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int httpResponseCode, String rawData) {
                    if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                        Selvas.getInstance().callbackRequestError(httpResponseCode, rawData, listener);
                        return;
                    }
                    try {
                        JSONObject result = new JSONObject(rawData);
                        // Same unboxing cast as in updatePrevGuestAccount; here the catch of
                        // Exception does cover a missing key.
                        int error = (int) result.remove("error");

                        // Success and 5100 both continue to a normal login, 5101 stops to ask the
                        // user, and any other code goes to onError with the check's reply.
                        if (error == SelvasError.RESULT_CODE_SUCCESS || error == 5100) {
                            AccountV2.this.__login(listener, activationCode);
                        } else if (error == 5101) {

                            // The dialog is posted to the activity's UI thread because Android
                            // views must be built there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog cannot be cancelled, so login waits for one of
                                    // the two buttons. The listener hears nothing until the
                                    // re-join reply arrives.
                                    new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                            .setCancelable(false)
                                            .setMessage(SelvasString.getString(SelvasString.se_str_PREV_ACCOUNT_CONTENT))
                                            .setPositiveButton(
                                                    SelvasString.getString(SelvasString.se_str_USE_PREV_ACCOUNT),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            //내 계정으로 복원하기
                                                            AccountV2.this.updatePrevGuestAccount(listener, false, activationCode);
                                                        }
                                                    }
                                            )
                                            .setNegativeButton(
                                                    SelvasString.getString(SelvasString.se_str_CREATE_NEW_ACCOUNT),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            //새로운 계정 으로 가입
                                                            AccountV2.this.updatePrevGuestAccount(listener, true, activationCode);
                                                        }
                                                    }
                                            )
                                            .create()
                                            .show();
                                }
                            });
                        } else {
                            listener.onError(httpResponseCode, error, result);
                        }
                    } catch (Exception e) {
                        Selvas.getInstance().sendJsonExceptionCallback(listener);
                    }
                }
            });
        } else {
            // External users skip the guest check and log in directly.
            __login(listener, activationCode);
        }
    }
}
