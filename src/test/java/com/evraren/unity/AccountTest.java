/*
 * Robolectric tests of the login and session paths through EvraRenBridge and Selvas against the
 * test hub. They cover guest, external, activation-code, shard and legacy logins, token refresh,
 * the build digest check, logout, unregistering and a user query after logout. Each test starts
 * from an initialized Unity host and waits for Unity callbacks by prefix, or calls Selvas directly
 * through answer.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.awaitJson;
import static com.evraren.HubTestSupport.awaitMessage;
import static com.evraren.HubTestSupport.answer;
import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.login;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.initializedUnityHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evraren.api.Selvas;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The host activity, passed to the Selvas login calls and used for the package name.
     */
    private Activity activity;

    @After
    public void tearDown() throws Exception {
        com.evraren.HubTestSupport.settleDown();
    }

    @Before
    public void setUp() throws Exception {
        activity = initializedUnityHost();
    }

    @Test
    public void guestLoginMakesAUserOnceAndKeepsItsNickname() throws Exception {
        JSONObject first = login();
        JSONObject second = login();
        assertEquals(first.getString("user_id"), second.getString("user_id"));
        // The first login may create the user or find one made earlier; either way the second must
        // not create one.
        assertTrue(first.getBoolean("creation") || !second.getBoolean("creation"));
        assertFalse(second.getBoolean("creation"));
        assertEquals(second.getString("nick_name"), EvraRenBridge.getGuestNickName());
        assertTrue(EvraRenBridge.hasToken());
        assertEquals(second.getString("access_token"), EvraRenBridge.getAccessToken());
    }

    @Test
    public void externalLoginSendsTheIdAsIdAndTheTypeAsType() throws Exception {
        JSONObject viaSelvas = answer(l -> Selvas.getInstance().loginV2(activity, "ext-42", "facebook", l));
        assertTrue(viaSelvas.toString(), viaSelvas.getBoolean("ok"));
        List<JSONObject> logins = hub().received("/m/auth2/loginEx");
        // loginInfo of the last loginEx request shows the external id under "id" and the type
        // under "type".
        JSONObject loginInfo = logins.get(logins.size() - 1).getJSONObject("args").getJSONObject("loginInfo");
        assertEquals("ext-42", loginInfo.getString("id"));
        assertEquals("facebook", loginInfo.getString("type"));

        // the bridge logs in with the shard, which the user id carries at its end
        EvraRenBridge.externalLogin("facebook", "ext-42");
        JSONObject viaBridge = awaitJson("Cb.onLogin(").getJSONObject("result");
        // Dividing user_id2 by 10000 drops the four shard digits: 420007 / 10000 = 42.
        assertEquals(viaSelvas.getJSONObject("json").getJSONObject("result").getLong("user_id"), viaBridge.getLong("user_id2") / 10000);
    }

    @Test
    public void activationCodeLoginAndAMissingCode() throws Exception {
        hub().addActivationCode("CODE-7");
        EvraRenBridge.login("CODE-7");
        awaitJson("Cb.onLogin(");
        List<JSONObject> sent = hub().received("/m/auth2/loginEx/acode");
        assertEquals("CODE-7", sent.get(sent.size() - 1).getJSONObject("args").getString("activation_code"));

        JSONObject missing = answer(l -> Selvas.getInstance().loginV2(activity, (String) null, l));
        // A null activation code is refused with 902.
        assertEquals(902, missing.getInt("code"));
    }

    @Test
    public void shardLoginGivesTheShardedUserIds() throws Exception {
        EvraRenBridge.loginWithShardId();
        JSONObject result = awaitJson("Cb.onLogin(").getJSONObject("result");
        long userId2 = result.getLong("user_id2");
        // The shard is user_id2 mod 10000: 12340012 gives shard 12 and a user id starting with
        // 1234.
        assertEquals(result.getInt("shard_id"), userId2 % 10000);
        assertTrue(result.getString("user_id").startsWith(String.valueOf(userId2 / 10000)));
    }

    @Test
    public void legacyLoginRegistersTheDeviceThenReadsTheUser() throws Exception {
        JSONObject legacy = answer(l -> Selvas.getInstance().login(activity, l));
        assertTrue(legacy.toString(), legacy.getBoolean("ok"));
        // The user read is waited for rather than checked once, then the registration and login
        // requests are checked.
        assertTrue(await(() -> !hub().received("/modify/userinfo").isEmpty()));
        assertFalse(hub().received("/m/auth/regist").isEmpty());
        assertFalse(hub().received("/m/auth/loginEx").isEmpty());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestSentAgain() throws Exception {
        String userId = login().getString("user_id");
        String oldToken = EvraRenBridge.getAccessToken();
        // Counting refreshes first lets the check below require exactly one more.
        int refreshes = hub().received("/auth/refresh").size();
        // After expiry the next call must refresh its token and send the request again.
        hub().expireTokens();

        EvraRenBridge.localUser();
        JSONObject user = awaitJson("Cb.onLocalUser(").getJSONObject("result");
        assertEquals(userId, user.getString("user_id"));
        assertEquals(refreshes + 1, hub().received("/auth/refresh").size());
        assertNotEquals(oldToken, EvraRenBridge.getAccessToken());
    }

    @Test
    public void aBuildWhoseDigestsTheHubDoesNotHoldCannotLogIn() throws Exception {
        // The hub holds a digest list for this package that the running build's digests do not
        // match, so login fails with 954.
        hub().holdDigests(activity.getPackageName(),
                new JSONArray().put(new JSONObject().put("file_name", "classes.dex").put("crc", "released-digest")));
        EvraRenBridge.login();
        assertEquals(954, awaitJson("Cb.onFailedToLogin(").getInt("statusCode"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        login();
        EvraRenBridge.isValidSession();
        assertNotNull(awaitMessage("Cb.onValidSession("));
        EvraRenBridge.logout();
        assertNotNull(awaitMessage("Cb.onLogout("));
        assertFalse(EvraRenBridge.hasToken());
    }

    @Test
    public void unregisterRemovesTheUserAndTheNextLoginMakesANewOne() throws Exception {
        String userId = login().getString("user_id");
        // Taken before the call so the rejoin timestamp can be checked to lie after it.
        long before = System.currentTimeMillis();
        EvraRenBridge.getRejoinTimestamp();
        long rejoin = awaitJson("Cb.onGetRejoinTimestamp(").getJSONObject("result").getLong("timestamp");
        assertTrue(rejoin > before);

        EvraRenBridge.unRegister();
        assertNotNull(awaitMessage("Cb.onUnRegister("));
        JSONObject next = login();
        assertNotEquals(userId, next.getString("user_id"));
        // After unregistering, the next guest login creates a new user with a different id.
        assertTrue(next.getBoolean("creation"));
    }

    @Test
    public void userInfoNeedsALogin() throws Exception {
        login();
        EvraRenBridge.logout();
        awaitMessage("Cb.onLogout(");
        EvraRenBridge.localUser();
        // With no session, the user query fails with 3000.
        assertEquals(3000, awaitJson("Cb.onFailedToLocalUser(").getInt("statusCode"));
    }
}
