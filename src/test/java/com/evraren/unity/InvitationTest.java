/*
 * Covers invitations: store links with referral parameters, SMS invites, LINE and WeChat invites,
 * and reading a recommend code back from a received SMS. setUp installs DeviceContacts as the
 * "sms" provider, hosts an initialized Unity instance and logs in, keeping the user id whose
 * recommend code the hub reports. install() and the WeChat metadata change Robolectric's package
 * manager so the SDK finds those apps. lastStarted() returns the next Activity intent the
 * application started.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.awaitJson;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.initializedUnityHost;
import static com.evraren.HubTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.evraren.DeviceContacts;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InvitationTest {
    private Activity activity;
    /**
     * The logged-in user, used to ask the hub for the recommend code the SDK should embed.
     */
    private String userId;

    @After
    public void tearDown() throws Exception {
        com.evraren.HubTestSupport.settleDown();
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, "sms");
        activity = initializedUnityHost();
        userId = login().getString("user_id");
    }

    /** Installs an app with a launcher Activity on the device. */
    private void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Registers the Activity together with a MAIN/LAUNCHER filter, so a query for the
        // package's launch Activity finds it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static Intent lastStarted() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started intent or null.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void inviteLinksCarryTheUsersRecommendCodeAndTheReferrer() throws Exception {
        EvraRenBridge.storeLinkUrlForSNS("line");
        JSONObject result = awaitJson("Cb.onStoreLinkUrl(").getJSONObject("result");
        assertEquals("line", result.getString("target"));
        // original_url is URL-encoded. Decoding it exposes utm_source=sh_line and the user's
        // recommend_code.
        String market = URLDecoder.decode(result.getString("original_url"), "UTF-8");
        assertTrue(market, market.contains("utm_source=sh_line") && market.contains("recommend_code=" + hub().recommendCode(userId)));

        com.unity3d.player.UnityPlayer.messages.clear();
        // The campaign, term and content arguments are expected in the referrer that the hub
        // records.
        EvraRenBridge.storeLinkUrlEx("", "src", "med", "camp", "term", "cont");
        awaitJson("Cb.onStoreLinkUrl(");
        List<JSONObject> sent = hub().received("/reward/url/invitation");
        String referrer = sent.get(sent.size() - 1).getJSONObject("args").getString("referrer");
        assertTrue(referrer, referrer.contains("utm_campaign=camp") && referrer.contains("utm_term=term") && referrer.contains("utm_content=cont"));
    }

    @Test
    public void anSmsInvitationIsSentFromTheDeviceAndAnEmptyNumberRefused() throws Exception {
        // Turns on the telephony feature and a ready SIM so the SDK sends SMS from the device.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        EvraRenBridge.inviteBySms("", "join me");
        // An empty number is expected to be refused with 907.
        assertEquals(907, awaitJson("Cb.onFailedToInviteBySms(").getInt("statusCode"));
        EvraRenBridge.inviteBySms("+1 650 555 0123", "join me " + userId);
        awaitJson("Cb.onInviteBySms(");
        // The shadow SmsManager records the last text sent, which shows the invite went to the
        // given number.
        assertEquals("+1 650 555 0123", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        EvraRenBridge.sendSms("6505550123", "hello");
        awaitJson("Cb.onSendSms(");
        // sendSms opens a messaging app through an ACTION_SENDTO intent with sms_body, rather than
        // sending directly.
        Intent intent = lastStarted();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("hello", intent.getStringExtra("sms_body"));
    }

    @Test
    public void messengerInvitationsGoToTheInstalledAppOnly() throws Exception {
        // With LINE not installed, canOpenLine is false and the invite fails.
        assertFalse(EvraRenBridge.canOpenLine());
        EvraRenBridge.inviteByLine("join");
        assertNotNull(awaitJson("Cb.onFailedToSendInvitationMessage("));
        install("jp.naver.line.android");
        assertTrue(EvraRenBridge.canOpenLine());
        EvraRenBridge.inviteByLine("join line");
        // Polls because the intent is started asynchronously. The message is URL-encoded in the
        // data URI, so "join line" ends with join%20line.
        assertTrue(com.evraren.HubTestSupport.await(() -> {
            Intent i = lastStarted();
            return i != null && "jp.naver.line.android".equals(i.getPackage()) && i.getData().toString().endsWith("join%20line");
        }));
    }

    @Test
    public void aWeChatInvitationSendsTheHubsLinkAndMessage() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("wechat.appid", "wx123");
        // Puts a wechat.appid entry into the app's manifest metadata.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        // With all arguments null, the request carries the hub's market link and message, which
        // are checked below.
        EvraRenBridge.inviteByWechat(null, null, null);
        assertTrue(com.evraren.HubTestSupport.await(() -> !WXAPIFactory.sentRequests.isEmpty()));
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1);
        assertTrue(req.message.mediaObject.webpageUrl.startsWith("market://"));
        assertEquals("Join me! My code is " + hub().recommendCode(userId), req.message.description);
    }

    @Test
    public void theRecommendCodeIsFoundInAReceivedSms() throws Exception {
        EvraRenBridge.getRecommendCodeFromSMSMMS();
        // With no SMS received yet, the lookup is expected to fail.
        assertNotNull(awaitJson("Cb.onFailedToGetRecommendCodeFromSMSMMS("));
        // The code is embedded in other text, so the SDK must find it inside the message body.
        DeviceContacts.receiveSms("Play with me! Code " + hub().recommendCode(userId) + " at the store");
        EvraRenBridge.getRecommendCodeFromSMSMMS();
        assertEquals(hub().recommendCode(userId), awaitJson("Cb.onGetRecommendCodeFromSMSMMS(").getString("result"));
    }
}
