/*
 * Holds one shared set of values: application version, device and tracking ids, market name,
 * session id, nick, language, UTM source and a custom JSON object. They are read and written
 * through plain getters and setters. Setters are synchronized on the instance and getters are not.
 * Each field is null until it is set.
 */
package com.evraren.internal.statisticsLog.v2;

import org.json.JSONObject;

public class SelvasStatisticsFilterLog {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static SelvasStatisticsFilterLog ourInstance = new SelvasStatisticsFilterLog();

    public static SelvasStatisticsFilterLog getInstance() {
        return ourInstance;
    }

    private SelvasStatisticsFilterLog() {
    }

    private String mApplicationVer;
    private String mDeviceId;
    private String mTrackingId;
    private String mMarketName;
    private String mSessionId;
    private String mNick;
    private String mLanguage;
    private String mUtmSource;
    /**
     * The setter stores the caller's object itself, so later changes made through that object show
     * here as well.
     */
    private JSONObject mCustom;

    public String getApplicationVer() {
        return mApplicationVer;
    }

    public synchronized void setApplicationVer(String applicationVer) {
        this.mApplicationVer = applicationVer;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public synchronized void setDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public synchronized void setTrackingId(String mTrackingId) {
        this.mTrackingId = mTrackingId;
    }

    public String getMarketName() {
        return mMarketName;
    }

    public synchronized void setMarketName(String mMarketName) {
        this.mMarketName = mMarketName;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public synchronized void setSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }

    public String getNick() {
        return mNick;
    }

    public synchronized void setNick(String mNick) {
        this.mNick = mNick;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public synchronized void setLanguage(String mLanguage) {
        this.mLanguage = mLanguage;
    }

    public String getUtmSource() {
        return mUtmSource;
    }

    public synchronized void setUtmSource(String mUtmSource) {
        this.mUtmSource = mUtmSource;
    }

    public JSONObject getCustom() {
        return mCustom;
    }

    public synchronized void setCustom(JSONObject mCustom) {
        this.mCustom = mCustom;
    }

}
