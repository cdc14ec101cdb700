/*
 * Robolectric tests of the bridge's account-service calls against the test hub. Each test starts
 * from an initialized Unity host and a guest login made in setUp. It then calls an EvraRenBridge
 * method, waits for the matching Unity callback by its "Cb.on..." prefix, and checks the status
 * code or result. Some tests also read the requests the hub received, or call Selvas directly
 * through answer to see the raw ok and code.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.answer;
import static com.evraren.HubTestSupport.awaitJson;
import static com.evraren.HubTestSupport.awaitMessage;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.initializedUnityHost;
import static com.evraren.HubTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {
    /**
     * The logged-in user's id, used to build external ids, nicknames, phone numbers and receivers
     * for this user.
     */
    private String userId;

    @After
    public void tearDown() throws Exception {
        com.evraren.HubTestSupport.settleDown();
    }

    @Before
    public void setUp() throws Exception {
        initializedUnityHost();
        userId = login().getString("user_id");
    }

    @Test
    public void anExternalAccountIsLinkedOnceAndReportedAsLinked() throws Exception {
        EvraRenBridge.registerExternalAccount("gp-" + userId, "googleplay", false);
        // 1000 is the success status for the first link.
        assertEquals(1000, awaitJson("Cb.onRegisterExternalAccount(").getInt("statusCode"));
        // Clearing stored messages makes later waits match only callbacks from the steps below.
        UnityPlayer.messages.clear();
        // linking it again: already linked, which counts as linked
        JSONObject again = answer(l -> Selvas.getInstance().registerExternalAccount("gp-" + userId, "googleplay", false, l));
        assertTrue(again.getBoolean("ok"));
        assertEquals(5410, again.getInt("code"));

        EvraRenBridge.checkExternalAccountStatus("gp-" + userId, "googleplay");
        JSONObject status = awaitJson("Cb.onCheckExternalAccountStatus(").getJSONObject("result");
        assertTrue(status.getBoolean("is_mine"));
        EvraRenBridge.checkExternal("googleplay");
        assertTrue(awaitJson("Cb.onCheckExternal(").getJSONObject("result").getBoolean("linked"));
        // a login with the linked account lands in its owner's account
        EvraRenBridge.externalLogin("googleplay", "gp-" + userId);
        // user_id2 is the user id times 10000 plus the shard, so dividing by 10000 gives the user
        // id: 12340012 / 10000 = 1234.
        assertEquals(userId, String.valueOf(awaitJson("Cb.onLogin(").getJSONObject("result").getLong("user_id2") / 10000));
    }

    @Test
    public void aNewNicknameIsWhatTheUserInfoShowsAndAnEmptyOneIsRefused() throws Exception {
        EvraRenBridge.modifyNickName("Hero" + userId, 7);
        awaitMessage("Cb.onModifyNickName(");
        EvraRenBridge.localUser();
        assertEquals("Hero" + userId, awaitJson("Cb.onLocalUser(").getJSONObject("result").getString("nick_name"));

        // A nickname of a single space is refused with 5201.
        EvraRenBridge.modifyNickName(" ", 7);
        assertEquals(5201, awaitJson("Cb.onFailedToModifyNickName(").getInt("statusCode"));
    }

    @Test
    public void theShardIdIsStored() throws Exception {
        // the shard id is the last four digits of the sharded user id
        EvraRenBridge.setShardId(userId + "0012");
        awaitMessage("Cb.onSetShardId(");
        assertEquals("12", hub().received("/modify/nickname").get(hub().received("/modify/nickname").size() - 1)
                .getJSONObject("args").get("shard_id").toString());
    }

    @Test
    public void theCountryListStartsWithTheSimsCountry() throws Exception {
        TelephonyManager telephony = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // The first three digits of the operator string are the mobile country code; the test
        // expects it to map to JP and to lead the country list.
        shadowOf(telephony).setSimOperator("44010");
        EvraRenBridge.getCountryList();
        JSONObject result = awaitJson("Cb.onGetCountryList(").getJSONObject("result");
        assertEquals("JP", result.getString("mcc_country"));
        assertEquals("JP", result.getJSONArray("country_list").getJSONObject(0).getString("country_code"));
    }

    @Test
    public void aWebApiCallReachesThePathAndEchoesTheRequestId() throws Exception {
        // The request id in the JSON body, 42, comes back in the callback beside the hub's answer
        // for that path.
        EvraRenBridge.webApi("modify/userinfo", "GET", "{\"requestId\":42}");
        JSONObject answer = awaitJson("Cb.onWebApi(");
        assertEquals(42, answer.getLong("requestId"));
        assertEquals(userId, answer.getJSONObject("result").getString("user_id"));
    }

    @Test
    public void anSmsCodeIsVerifiedOnceAndAWrongOneRefused() throws Exception {
        // The number is sent with dashes, but the hub records it without them: for userId 123456
        // it sends 010-5555-3456 and the hub keys 01055553456.
        EvraRenBridge.getSmsAuthCode("010-5555-" + userId.substring(2));
        awaitMessage("Cb.onGetSmsAuthCode(");
        String code = hub().smsSentTo("0105555" + userId.substring(2));
        // A code with an extra leading character is refused with 5301 before the correct one is
        // accepted.
        EvraRenBridge.verifySmsCode("x" + code);
        assertEquals(5301, awaitJson("Cb.onFailedToVerifySmsCode(").getInt("statusCode"));
        EvraRenBridge.verifySmsCode(code);
        assertNotNull(awaitMessage("Cb.onVerifySmsCode("));
    }

    @Test
    public void aSocialIdIsRegistered() throws Exception {
        EvraRenBridge.registSocailId("facebook", "fb-" + userId);
        assertEquals("fb-" + userId, awaitJson("Cb.onRegistSocialId(").getJSONObject("result").getString("facebook"));
    }

    @Test
    public void theSystemPopupsAnswerFromTheHub() throws Exception {
        hub().setLatestVersion("9.0.0");
        EvraRenBridge.checkClientVersion();
        assertEquals("9.0.0", awaitJson("Cb.onCheckClientVersion(").getJSONObject("result").getString("latest_version"));
        EvraRenBridge.setSystemPopupListener();
        assertNotNull(awaitMessage("Cb.onSystemPopup("));
        // Maintenance is switched on for one direct listener call and set back at once, so nothing
        // after this call sees it.
        hub().setMaintenance(7, "Maintenance", "Back at ten");
        JSONObject system = answer(SelvasManager::setSystemPopupListener).getJSONObject("json").getJSONArray("result").getJSONObject(0);
        hub().setMaintenance(0, "", "");
        assertTrue(system.getBoolean("isCheckSystem"));
        assertEquals("Maintenance/Back at ten", system.getString("title") + "/" + system.getString("content"));
        hub().addLoginPopup(8, "Welcome", "Event week");
        EvraRenBridge.checkLoginPopup();
        assertTrue(awaitJson("Cb.onCheckLoginPopup(").getJSONArray("result").toString().contains("Event week"));

        hub().addActivationCode("ACT-1");
        // After logout no token is held, and the activation code check below still answers.
        EvraRenBridge.logout();
        awaitMessage("Cb.onLogout(");
        // the activation code is checked before the login, without a token
        assertTrue(answer(l -> Selvas.getInstance().checkActivationCode("ACT-1", l)).getBoolean("ok"));
        // A code the hub does not hold answers 5600.
        assertEquals(5600, answer(l -> Selvas.getInstance().checkActivationCode("ACT-2", l)).getInt("code"));
    }

    @Test
    public void aMessageReachesAUserAndAnUnknownReceiverIsRefused() throws Exception {
        EvraRenBridge.sendMessage(userId, "gift:1", "game", "Hello", "A gift for you");
        awaitMessage("Cb.onSendMessage(");
        // The last /push/sendMessage request shows the title, message and receiver as the bridge
        // sent them.
        JSONObject sent = hub().received("/push/sendMessage").get(hub().received("/push/sendMessage").size() - 1).getJSONObject("args");
        assertEquals("Hello", sent.getString("title"));
        assertEquals("A gift for you", sent.getString("message"));
        assertEquals(userId, sent.getString("receiver"));

        EvraRenBridge.sendMessage("999999999", "gift:1", "game", "Hello", "A gift");
        // An unknown receiver id is refused with 5003.
        assertEquals(5003, awaitJson("Cb.onFailedToSendMessage(").getInt("statusCode"));
    }

    @Test
    public void aRecommendCodeNeedsANewAccountOnWifi() throws Exception {
        // this machine has no Wi-Fi interface, so the query is refused before it reaches the hub
        EvraRenBridge.queryUserForReward(hub().recommendCode(userId));
        assertEquals(902, awaitJson("Cb.onFailedToQueryUserForReward(").getInt("statusCode"));
        // No /reward/code request carrying this user's code reached the hub.
        assertFalse(hub().received("/reward/code").stream().anyMatch(r -> r.optJSONObject("args").optString("recommend_code").equals(hub().recommendCode(userId))));

        // another user takes the code where Wi-Fi is (here through the hub's path itself): an invitee
        EvraRenBridge.externalLogin("facebook", "invitee-" + userId);
        awaitJson("Cb.onLogin(");
        // webApi posts the code straight to the hub's reward/code path, which the bridge's own
        // query refused above.
        EvraRenBridge.webApi("reward/code", "POST", "{\"recommend_code\":\"" + hub().recommendCode(userId) + "\"}");
        awaitJson("Cb.onWebApi(");
        EvraRenBridge.queryInvitedUserReward();
        // Queried as the invitee, the reward query answers true.
        assertTrue(awaitJson("Cb.onQueryInvitedUserReward(").getBoolean("result"));
    }
}
