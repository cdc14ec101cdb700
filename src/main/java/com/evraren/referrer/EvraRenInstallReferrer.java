/*
 * Connects to the Play Install Referrer service once, reads the install referrer string,
 * URL-decodes it and splits it into key/value pairs, then copies utm_source, utm_campaign and
 * fb_source into the SelvasUserInfoClass singleton. GetReferrerData only builds the client and
 * starts the connection. All parsing runs later in onInstallReferrerSetupFinished, which closes
 * the connection whatever the response code. When utm_source contains "sh_", utm_campaign is
 * non-empty and an access token is already set, it also calls Selvas.checkRecommendCode.
 */
package com.evraren.referrer;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.evraren.api.Selvas;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SelvasLog;

import java.net.URLDecoder;
import java.util.HashMap;

public class EvraRenInstallReferrer {

    private static final String TAG = "EvraRenInstallReferrer";

    /**
     * Returns at once; the result arrives on the listener callback, which ends the connection.
     */
    public static void GetReferrerData(final Context context) {

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            // getInstallReferrer can throw, and so can the decoding below. The
                            // catch swallows any exception, so control still reaches the break and
                            // endConnection.
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                            SelvasLog.d(TAG, "ReferrerUrl : " + referrerUrl);
                            SelvasLog.d(TAG, "ReferrerClickTime : " + referrerClickTime);
                            SelvasLog.d(TAG, "AppInstallTime: " + appInstallTime);
                            SelvasLog.d(TAG, "InstantExperienceLaunched : " + instantExperienceLaunched);

                            // Decoding happens before splitting, so encoded separators such as %26
                            // and %3D become & and = and take part in the split. For example,
                            // "utm_source%3Dsh_a%26utm_campaign%3Dx" yields two pairs. A malformed
                            // % escape throws IllegalArgumentException, which is caught, and
                            // nothing is stored.
                            referrerUrl = URLDecoder.decode(referrerUrl, "UTF-8");
                            String[] pairs = referrerUrl.split("&");
                            HashMap<String, String> map = new HashMap<>();
                            if (pairs.length > 0) {
                                for (String pair : pairs) {
                                    if (pair != null) {
                                        // A pair with no "=" or with an empty value splits into
                                        // fewer than two parts and is skipped. For "a=b=c" only
                                        // "b" becomes the value. A repeated key overwrites the
                                        // earlier value.
                                        String[] temp = pair.split("=");
                                        if (temp != null && temp.length > 1) {
                                            SelvasLog.d(TAG, "key : " + temp[0] + ", value : " + temp[1]);
                                            map.put(temp[0], temp[1]);
                                        }
                                    }
                                }
                                if (map.containsKey("utm_source")) {
                                    String utm_source = map.get("utm_source");
                                    // utm_source is stored whatever its value, but utm_campaign is
                                    // stored only when the source contains "sh_".
                                    SelvasUserInfoClass.getInstance().setUtmSource(utm_source);
                                    if (null != utm_source && utm_source.contains("sh_")) {
                                        if (map.containsKey("utm_campaign")) {
                                            String utm_campaign = map.get("utm_campaign");

                                            SelvasUserInfoClass.getInstance().setUtmCampaign(utm_campaign);

                                            if (null != utm_campaign && utm_campaign.length() > 0) {
                                                // Without an access token only the campaign is saved
                                                // and checkRecommendCode is not called.
                                                if (SelvasUserInfoClass.getInstance().getAccessToken() != null) {
                                                    Selvas selvas = Selvas.getInstance();
                                                    if (selvas != null)
                                                        selvas.checkRecommendCode();
                                                }
                                            }
                                        }
                                    }
                                }

                                // fb_source is read independently of the utm keys, so it is stored
                                // even when utm_source is absent.
                                if (map.containsKey("fb_source")) {
                                    String fb_source = map.get("fb_source");
                                    SelvasUserInfoClass.getInstance().setFbSource(fb_source);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // For these codes nothing is read, but the connection is still ended below.
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        break;
                }
                // the referrer is read once; the connection to the store ends here
                referrerClient.endConnection();
            }
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
