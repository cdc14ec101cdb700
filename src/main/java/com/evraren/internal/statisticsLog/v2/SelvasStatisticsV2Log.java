/*
 * Builds one statistics event as a JSONObject and keeps process-wide state that events share: the
 * current screen and its entry time, per-stage start times, and the offset between local and
 * server clocks. A Builder fills the event fields from a type, then build() runs the private
 * constructor, which adds a timestamp and app, device and user fields. Full-log types get every
 * field. Other types, once an access token exists, get only the fields whose value differs from
 * what the shared filter object last recorded, and each value sent is then recorded there.
 */
package com.evraren.internal.statisticsLog.v2;

import android.os.Build;

import com.evraren.api.Selvas;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SharedUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasStatisticsV2Log {
    private final JSONObject mLog;
    private final boolean mIsInstant;

    private static String sScreen;
    private static Long sScreenEnterTime;
	/**
	 * Local clock minus server clock in milliseconds; null until it is set, or until
	 * getFixedServerTime loads it from shared storage.
	 */
	private static Long sServerTimeOffset;
    /**
     * Maps a stage name to its start time in milliseconds; each entry is removed when
     * getStageStartTime reads it.
     */
    private static JSONObject sStageStartTimeMap;
    /**
     * SDK version last written into a log; while it is null the next filtered log still adds
     * application_hub, so filtered logs carry it once per process.
     */
    private static String sSdkVersion;

    public static class Builder {
        private final JSONObject log;
        final ISelvasStatisticsV2Type type;

        /** Starts the log of the given type with its event type and default event action.
         *
         * @param type the log type
         * @throws JSONException if a value cannot be put into the log
         */
        public Builder(ISelvasStatisticsV2Type type) throws JSONException {
            this.type = type;
            // The type supplies the base JSONObject, and the built log keeps this same object, so
            // setters called on the Builder after build() also change the built log.
            log = type.getLog();

            log.put("event_type", type.getType());
            log.put("event_action", type.getString());
        }

        /**
         * Overwrites the default event_action put by the constructor; with org.json a null
         * argument removes the key instead of storing it.
         */
        public Builder setAction(String action) throws JSONException {
            log.put("event_action", action);
            return this;
        }

        public Builder setTarget(String target) throws JSONException {
            log.put("event_target", target);
            return this;
        }

        public Builder setValue(String value) throws JSONException {
            log.put("event_value", value);
            return this;
        }

        public Builder setMethod(String method) throws JSONException {
            log.put("event_method", method);
            return this;
        }

        public Builder setPayload(JSONObject payload) throws JSONException {
            log.put("event_payload", payload);
            return this;
        }

        public Builder setTransactionId(String transactionId) throws JSONException {
            log.put("transaction_id", transactionId);
            return this;
        }

        public Builder setRtt(String rtt) throws JSONException {
            log.put("rtt", rtt);
            return this;
        }

        public SelvasStatisticsV2Log build() throws JSONException {
            return new SelvasStatisticsV2Log(this);
        }
    }

    /**
     * The type picks the mode: isFullLog() true calls fillExtraLog(false), which skips the change
     * filter and writes every field.
     */
    private SelvasStatisticsV2Log(Builder builder) throws JSONException {
        ISelvasStatisticsV2Type type = builder.type;
        mLog = builder.log;
        mIsInstant = type.isInstant();

        if (type.isFullLog()) {
            fillExtraLog(false);
        } else {
            fillExtraLog(true);
        }
    }

    boolean isInstant() {
        return mIsInstant;
    }

    /**
     * Takes the server time in milliseconds and stores local minus server; e.g. local 1,000,500
     * and server 1,000,000 give an offset of 500, kept both in memory and in shared storage.
     */
    public static synchronized void setServerTimeOffset(long fixedServerTime) {//ms
        sServerTimeOffset = System.currentTimeMillis() - fixedServerTime;
        SharedUtil.getInstance().putServerTimeOffset(sServerTimeOffset);
    }

    /**
     * Converts a local millisecond time to server time in whole seconds as a string; with offset
     * 500, currTime 2,000,500 gives 2,000,000 / 1000 = "2000". If no offset was set in this
     * process, the stored one is loaded on first use.
     */
    static String getFixedServerTime(long currTime) {
            if (sServerTimeOffset == null) {
                sServerTimeOffset = SharedUtil.getInstance().getServerTimeOffset();
            }
            return String.valueOf((currTime - sServerTimeOffset) / 1000);
    }

    /**
     * Records the current screen and its entry time in server-adjusted milliseconds; unlike
     * getFixedServerTime it does not load the stored offset, so before one is set the raw local
     * time is used.
     */
    public static Long setScreenInfo(String screen) {
        sScreen = screen;
        if (sServerTimeOffset != null) {
            sScreenEnterTime = System.currentTimeMillis() - sServerTimeOffset;
        } else {
            sScreenEnterTime = System.currentTimeMillis();
        }

        return sScreenEnterTime;
    }

    public static String getScreen() {
        return sScreen;
    }

    public static Long getScreenTime() {
        return sScreenEnterTime;
    }

    /**
     * Stores the start of a stage under its name, replacing any earlier start for the same name,
     * and returns that time.
     */
    public static long setStageStartTime(String stage) throws JSONException {
        long time;
        if (sServerTimeOffset != null) {
            time = System.currentTimeMillis() - sServerTimeOffset;
        } else {
            time = System.currentTimeMillis();
        }
        if (sStageStartTimeMap == null) {
            sStageStartTimeMap = new JSONObject();
        }
        sStageStartTimeMap.put(stage,time);
        return time;
    }

    /**
     * Returns and removes the stored start, so a second call for the same stage returns null, as
     * does a stage never started once the map exists; before any stage has been started it returns
     * the current adjusted time instead.
     */
    public static Long getStageStartTime(String stage) {
        if (sStageStartTimeMap == null) {
            if (sServerTimeOffset != null) {
                return System.currentTimeMillis() - sServerTimeOffset;
            } else {
                return System.currentTimeMillis();
            }
        }
        return (Long) sStageStartTimeMap.remove(stage);
    }

    JSONObject getLog() {
        return mLog;
    }

    /**
     * Adds the timestamp, identifiers and app, device and user fields. With includingFiltering and
     * a non-null access token, each optional field is sent only when it is non-null and differs
     * from the value the shared filter last saw. Otherwise every field is sent and recorded, so
     * later filtered logs compare against it.
     */
    private void fillExtraLog(boolean includingFiltering) throws JSONException {
        //common
        mLog.put("timestamp", getFixedServerTime(System.currentTimeMillis()));

        //info
        SelvasAppInfoClass appInfo = SelvasAppInfoClass.getInstance();
        DeviceUtils deviceInfo = DeviceUtils.getInstance();
        SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
        SelvasStatisticsFilterLog logFilter = SelvasStatisticsFilterLog.getInstance();

        mLog.put("channel", SelvasStatisticsV2Custom.getInstance().getChannel());
        mLog.put("application_id", appInfo.getGameClientId());
        mLog.put("session_id", SelvasSessionHandler.getInstance().getSessionId());
        mLog.put("user_country", userInfo.getCountry());

        // v2 internal (must save)
        String trackingId = deviceInfo.getUdid();
        String appVer = appInfo.getAppVersion();
        String deviceUDID = deviceInfo.getUdid();
        String marketName = appInfo.getStoreType();
        String userId = userInfo.getUserId();
        String userNick = userInfo.getUserNick();
        String lang = userInfo.getInternalLanguage();
        String utmSource = userInfo.getUtmSource();
        String accessToken = userInfo.getAccessToken();

        // user_id is written in both modes; with org.json a null id removes the key rather than
        // storing a null.
        mLog.put("user_id", userId);

        // Without an access token the filtered branch is skipped, and all fields are sent even for
        // types that are not full logs.
        if (includingFiltering && accessToken != null) {
            // driven
            if (sSdkVersion == null) {
                sSdkVersion = Selvas.SDK_VERSION;
                mLog.put("application_hub", sSdkVersion);
            }

            if (trackingId != null && !trackingId.equals(logFilter.getTrackingId())) {
                logFilter.setTrackingId(trackingId);
                mLog.put("tracking_id", trackingId);
            }

            if (appVer != null && !appVer.equals(logFilter.getApplicationVer())) {
                logFilter.setApplicationVer(appVer);
                mLog.put("application_ver", appVer);
            }

            if (deviceUDID != null && !deviceUDID.equals(logFilter.getDeviceId())) {
                logFilter.setDeviceId(deviceUDID);
                mLog.put("device_udid", deviceUDID);
            }

            if (marketName != null && !marketName.equals(logFilter.getMarketName())) {
                logFilter.setMarketName(marketName);
                mLog.put("market_name", marketName);
            }

            // Nickname, language and referrer are compared and sent only when a user id is known.
            if (userId != null) {
                if (userNick != null && !userNick.equals(logFilter.getNick())) {
                    logFilter.setNick(userNick);
                    mLog.put("user_nick_name", userNick);
                }

                if (lang != null && !lang.equals(logFilter.getLanguage())) {
                    logFilter.setLanguage(lang);
                    mLog.put("user_language", lang);
                }

                if (utmSource != null && !utmSource.equals(logFilter.getUtmSource())) {
                    logFilter.setUtmSource(utmSource);
                    mLog.put("user_referrer", utmSource);
                }
            }

            // Custom fields are compared key by key as strings; e.g. last {lv:"3"} and current
            // {lv:"4", vip:"1"} send both keys, while a current {lv:"3"} sends none. The current
            // map then becomes the base for the next comparison.
            JSONObject custom = SelvasStatisticsV2Custom.getInstance().getCustom();
            JSONObject lastCustom = logFilter.getCustom();
            if (custom != null && custom.length() > 0) {
                Iterator<String> iterator = custom.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = custom.optString(key);
                    if (lastCustom == null) {
                        mLog.put(key, value);
                    } else if (!lastCustom.optString(key).equals(value)) {
                        mLog.put(key, value);
                    }
                }

                logFilter.setCustom(custom);
            }
        } else {
            // whole
            logFilter.setTrackingId(trackingId);
            // Each value in this branch is stored into the filter as it is written, so the next
            // filtered log sends only what changed after this one.
            mLog.put("tracking_id", trackingId);

            logFilter.setApplicationVer(appVer);
            mLog.put("application_ver", appVer);

            sSdkVersion = Selvas.SDK_VERSION;
            mLog.put("application_hub", sSdkVersion);

            logFilter.setDeviceId(deviceUDID);
            mLog.put("device_udid", deviceUDID);

            // Device hardware and OS fields are written only in this branch, never in filtered
            // logs.
            mLog.put("device_screen", deviceInfo.getDisplayInfo());
            mLog.put("device_cpu", deviceInfo.getMaxFreq());
            mLog.put("device_memory", deviceInfo.getTotalMem());
            mLog.put("device_core", deviceInfo.getCpuCores());
            mLog.put("device_model", Build.MODEL);
            mLog.put("device_os", "android");
            mLog.put("device_os_ver", Build.VERSION.RELEASE);

            logFilter.setMarketName(marketName);
            mLog.put("market_name", marketName);

            if (userId != null) {
                logFilter.setNick(userNick);
                mLog.put("user_nick_name", userNick);

                logFilter.setLanguage(lang);
                mLog.put("user_language", lang);

                logFilter.setUtmSource(utmSource);
                mLog.put("user_referrer", utmSource);
            }

            JSONObject custom = SelvasStatisticsV2Custom.getInstance().getCustom();
            if (custom != null && custom.length() > 0) {
                Iterator<String> iterator = custom.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    mLog.put(key, custom.optString(key));
                }

                logFilter.setCustom(custom);
            }
        }
    }
}
