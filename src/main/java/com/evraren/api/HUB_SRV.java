/*
 * Lists the hub server environments, each with a base URL and an HTTPS flag given separately from
 * the URL. Constants.setHubSrvType reads the URL through package-private getSrvURL to seed the
 * base URL. In every listed entry the flag matches the URL scheme.
 */
package com.evraren.api;

public enum HUB_SRV {
    KR_OBT ("https://fr-api2.hub.example", true),
    HP_API ("https://hp-api.partner.example", true),
    HP_IDS_TEST ("http://ids-test.partner.example:4430", false),
    HP_DEV  ("http://donut.hub.example", false),
    HP_QA   ("http://eclair.hub.example", false),
    HP_PANHU_REVIEW ("http://203.0.113.10:80", false),
    HP_APPLE_REVIEW ("http://203.0.113.11:80", false),
    HP_INTER_CBT("http://api-cbt.partner.example:80", false),
    HP_INTER_PUB("http://203.0.113.12:80", false),
    HP_KR_CBT("http://hub-web-elb.hub.example:80", false),
    FR_KR_CBT("https://fr-api.hub.example", true),
    TT_KR ("https://tt-api.hub.example", true),
    DEV     ("https://donut.hub.example", true),
    PRODUCT_SELVAS   ("https://api.hub.example", true),
    PRODUCT_PLAY_SELVAS   ("https://api-play.hub.example:10443", true);

    private final boolean mIsHttps;
    private final String mUrl;


    HUB_SRV(String url, boolean isHttps) {
        mUrl = url;
        mIsHttps = isHttps;
    }

    String getSrvURL() { return mUrl; }

    /**
     * Returns the declared flag; Constants.isHttps instead checks the current base URL text.
     */
    public boolean isHttps() {
        return mIsHttps;
    }
}
