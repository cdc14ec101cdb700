/*
 * Holds up to five UTM campaign values and rebuilds them into a query-style string with getUrl. A
 * value left null is omitted from that string. Values arrive only through the constructors and
 * setters and are neither validated nor encoded.
 */
package com.evraren.referrer;

public class FunnelReferrer {

    private String mUtmSource = null;
    private String mUtmCampaign = null;
    private String mUtmMedium = null;
    private String mUtmTerm = null;
    private String mUtmContent = null;

    /**
     * The other four values stay null, so getUrl returns just "utm_source=..." or "" when the
     * source is null.
     */
    public FunnelReferrer(String utm_source) {
        this.mUtmSource = utm_source;
    }

    public FunnelReferrer(String utm_source, String utm_medium, String utm_term, String utm_content, String utm_campaign) {

        setUtmCampaign(utm_campaign);
        setUtmContent(utm_content);
        setUtmMedium(utm_medium);
        setUtmSource(utm_source);
        setUtmTerm(utm_term);
    }

    public String getUtmSource() {
        return mUtmSource;
    }

    public void setUtmSource(String utm_source) {
        this.mUtmSource = utm_source;
    }

    public String getUtmCampaign() {
        return mUtmCampaign;
    }

    public void setUtmCampaign(String utm_campaign) {
        this.mUtmCampaign = utm_campaign;
    }

    public String getUtmMedium() {
        return mUtmMedium;
    }

    public void setUtmMedium(String utm_medium) {
        this.mUtmMedium = utm_medium;
    }

    public String getUtmTerm() {
        return mUtmTerm;
    }

    public void setUtmTerm(String utm_term) {
        this.mUtmTerm = utm_term;
    }

    public String getUtmContent() {
        return mUtmContent;
    }

    public void setUtmContent(String utm_content) {
        this.mUtmContent = utm_content;
    }

    /**
     * Appends in a fixed order: source, campaign, medium, term, content. When the source is null
     * but another value is set, the result begins with "&". For example, campaign "x" alone gives
     * "&utm_campaign=x", and all null gives "".
     */
    public String getUrl() {
        String url = "";
        if (mUtmSource != null) {
            url = "utm_source=" + mUtmSource;
        }
        if (mUtmCampaign != null) {
            url += "&utm_campaign=" + mUtmCampaign;
        }
        if (mUtmMedium != null) {
            url += "&utm_medium=" + mUtmMedium;
        }
        if (mUtmTerm != null) {
            url += "&utm_term=" + mUtmTerm;
        }
        if (mUtmContent != null) {
            url += "&utm_content=" + mUtmContent;
        }
        return url;
    }
}
