/*
 * Logs a user in with a single request to the v2 login endpoint, with no previous-guest check, and
 * rewrites the returned user id to include the server's shard id. _login builds the game, device
 * and filter payload, adds a mobile country code when the device provides one, and posts it. In
 * the response callback, user_id in the result is replaced by a string with a four-digit shard
 * suffix and user_id2 holds the numeric form. So the listener sees shard-qualified ids while the
 * SelvasUserInfoClass singleton keeps the raw id. After success it sends statistics logs,
 * optionally registers for FCM, connects chat when enabled and checks the recommend code.
 */
package com.evraren.internal.account;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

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
import com.evraren.internal.util.OperatorData;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another Account login strategy; the only state it keeps is its single instance.
 */
public class AccountV2WithShardId extends Account {

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static AccountV2WithShardId getInstance() {
        if (null == sInstance) sInstance = new AccountV2WithShardId();
        return sInstance;
    }

    private static AccountV2WithShardId sInstance;

    private AccountV2WithShardId() { }

    @Override
    protected void _login(final Activity activity, final Selvas.SelvasResponseListener listener, final String activationCode) {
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
            // mccCode is added only when getMccCode returns data; otherwise the key is left out of
            // deviceInfo.
            OperatorData mccCode = DeviceUtils.getMccCode(context);
            if (mccCode != null) {
                deviceInfo.put("mccCode", mccCode.getMcc());
            }

            argumentJson.put("deviceInfo", deviceInfo);

            filterInfo.put("user_referrer", userInfo.getUtmSource());
            filterInfo.put("device_screen", deviceUtils.getDisplayInfo());
            filterInfo.put("device_cpu", deviceUtils.getMaxFreq());
            filterInfo.put("device_memory", deviceUtils.getTotalMem());
            filterInfo.put("device_core", deviceUtils.getCpuCores());
            filterInfo.put("device_network", deviceUtils.checkNetworkStatus());
            filterInfo.put("session_id", SelvasSessionHandler.getInstance().getSessionId());

            argumentJson.put("filterInfo", filterInfo);


            //external login
            if (userInfo.getExternalId() != null) {
                loginInfo.put("id", userInfo.getExternalId());
                loginInfo.put("type", userInfo.getExternalType());

                argumentJson.put("loginInfo", loginInfo);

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

                    try {
                        JSONObject json = new JSONObject(rawData);
                        // A missing or non-numeric error value throws here and ends in the
                        // JSON-exception callback below.
                        int error = json.getInt("error");
                        json.remove("error");

                        if (SelvasError.RESULT_CODE_SUCCESS == error) {
                            //로그인 성공
                            JSONObject result = json.getJSONObject("result");
                            String userId = result.getString("user_id");

                            // An empty user_id is reported as an internal error before any stored
                            // field changes.
                            if (userId == null || userId.isEmpty()) {
                                JSONObject errorResult = new JSONObject();
                                errorResult.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
                                listener.onError(httpResponseCode, SelvasError.RESULT_CODE_ERROR_INTERNAL, errorResult);
                                return;
                            }

                            // shard_id defaults to 0 when absent. For example, user_id "123" with
                            // shard 7 becomes user_id "1230007" and user_id2 1230007. These puts
                            // change result inside json, so the listener's success JSON carries
                            // both rewritten ids.
                            int shardId = result.optInt("shard_id", 0);
                            result.put("user_id", getUserIdWithShardId(userId, shardId));
                            // A non-numeric user_id makes this throw NumberFormatException. That
                            // happens after getUserIdWithShardId has sent its debug event and
                            // before any userInfo change, so the listener gets the JSON-exception
                            // callback.
                            result.put("user_id2", getLongUserIdWithShardId(userId, shardId));

                            String beforeUserId = userInfo.getUserId();
                            // The same-user check and setUserId below use the raw userId, not the
                            // shard-qualified one.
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
                            // stored country changes only for a non-empty value.
                            String country = result.optString("country");

                            if (country != null && country.length() > 0)
                                userInfo.setCountry(country);

                            userInfo.setUserNick(result.optString("nick_name", null));
                            // a guest's nickname is kept for getGuestNickName
                            if (userInfo.getExternalId() == null) SharedUtil.getInstance().putGuestNick(result.optString("nick_name", null));
                            userInfo.setUserGender(result.optString("gender", null));
                            userInfo.setUserAge(result.optInt("age", -1));
                            userInfo.setLevel(result.optInt("level", -1));

                            userMappingToSession(userInfo);

                            // Without an activation code, a funnel log goes out only for a newly
                            // created account, which is then flagged as new; with a code, a
                            // session log for the current screen is sent.
                            if (activationCode == null) {

                                if (result.optBoolean("creation", false)) {
                                    String funnelTarget = userInfo.getUtmSource() == null ? "none" : userInfo.getUtmSource();
                                    try {
                                        SelvasStatisticsV2Log funnelLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.FUNNEL).setTarget(funnelTarget).build();
                                        SelvasStatisticsV2.getInstance().sendLog(funnelLog);
                                    } catch (JSONException e) {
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

                            // A failure building the RTT log is not caught locally and reaches the
                            // outer catch before the listener has been told of success.
                            SelvasStatisticsV2Log rttLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Misc.RTT)
                                    .setTarget("login")
                                    .setValue(elapsedTime)
                                    .build();
                            SelvasStatisticsV2.getInstance().sendLog(rttLog);

                            selvasAppInfo.setIsFirstInstalled(false);

                            if (listener != null) {
                                listener.onSuccess(httpResponseCode, SelvasError.RESULT_CODE_SUCCESS, json);
                            }

                            // Chat and the recommend-code check below run whatever this flag says;
                            // only FCM registration depends on it.
                            if (!selvasAppInfo.isFunPlus()) {
                                EvraRenFCMManager.getInstance().registerFCMToken(InternalContext.getInstance().getApplicationContext());
                            }

                            if (selvasAppInfo.isEnabledChat())
                                SelvasXmppConnectManager.getInstance().connect(null);

                            AccountV2WithShardId.this.checkRecommendCode();
                        } else {
                            if (listener != null) {
                                listener.onError(httpResponseCode, error, json);
                            }
                        }
                    } catch (Exception e) {
                        // Missing keys, a non-numeric user id and a failed RTT log build all end
                        // here as the JSON-exception callback.
                        Selvas.getInstance().sendJsonExceptionCallback(listener);
                    }
                }
            });
        }
        catch (JSONException e) {
            // A failure while building the request also reaches the listener as the JSON-exception
            // callback.
            Selvas.getInstance().sendJsonExceptionCallback(listener);
        }
    }

    // Appends the shard id as four digits; logs a debug event if the result is not numeric.
    private String getUserIdWithShardId(String userId, int shardId) {
        // %04d under a fixed US locale pads to at least four ASCII digits, so 12 becomes "0012"
        // and 12345 stays "12345".
        String s = userId + String.format(Locale.US, "%04d", shardId);
        try {
            // The parse only tests the joined string. Its value is discarded, and s is returned
            // whether or not the parse succeeded.
            Long.parseLong(s);
        } catch (Exception e) {
            try {
                // The debug event records the joined string, both inputs and the current locale; a
                // failure to build it is ignored.
                SelvasStatisticsV2Log sessionLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
                        .setAction("sh_userlog")
                        .setTarget("DEBUG")
                        .setValue("s: " + s + ", userId: " + userId + ", shardId: " +  shardId + ", locale: " + getCurrentLocale())
                        .build();
                SelvasStatisticsV2.getInstance().sendLog(sessionLog);
            } catch (JSONException e2) {
            }
        }
        return s;
    }


    /**
     * Numeric form of the same id: userId moved four decimal places left plus shardId, so 123 and
     * 7 give 1230007. It matches getUserIdWithShardId digit for digit for shard ids 0 to 9999.
     */
    private long getLongUserIdWithShardId(String userId, int shardId) throws Exception {
        return Long.parseLong(userId) * 10000 + shardId;
    }

    /**
     * Returns the first configured locale. From API 24 (Android 7.0) it reads the locale list; on
     * earlier versions it reads the single locale field. It is used only in the debug event text.
     */
    private Locale getCurrentLocale(){
        Context context = InternalContext.getInstance().getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            return context.getResources().getConfiguration().locale;
        }
    }
}
