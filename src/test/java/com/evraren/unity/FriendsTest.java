/*
 * Exercises the friend, invitation-list, random-user and social-friend bridge calls against the
 * test hub, switching between several accounts on one device. setUp installs DeviceContacts as the
 * contacts provider and hosts an initialized Unity instance. loginAs logs in through
 * Selvas.loginV2, clears the captured Unity messages and returns the user id, so each later
 * awaitJson sees only replies for the account now logged in. External ids include System.nanoTime
 * so every run uses fresh accounts.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.answer;
import static com.evraren.HubTestSupport.awaitJson;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.initializedUnityHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.ContactsContract;

import com.evraren.DeviceContacts;
import com.evraren.api.Selvas;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * The host activity, which loginV2 needs.
     */
    private Activity activity;

    @After
    public void tearDown() throws Exception {
        com.evraren.HubTestSupport.settleDown();
    }

    @Before
    public void setUp() throws Exception {
        // Registers DeviceContacts under the contacts authority, so the SDK's contact queries read
        // entries added with DeviceContacts.add.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        activity = initializedUnityHost();
    }

    /** Logs in with an external account; the user id. */
    private String loginAs(String externalId) throws Exception {
        // answer hands a listener to loginV2 and returns its outcome as JSON with ok and json
        // fields. The external id is sent with the "facebook" provider.
        JSONObject login = answer(l -> Selvas.getInstance().loginV2(activity, externalId, "facebook", l));
        assertTrue(login.toString(), login.getBoolean("ok"));
        UnityPlayer.messages.clear();
        return login.getJSONObject("json").getJSONObject("result").getString("user_id");
    }

    /**
     * Linear search. optString gives "" when user_id is absent, so such entries never match.
     */
    private static boolean contains(JSONArray users, String userId) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            if (userId.equals(users.getJSONObject(i).optString("user_id"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void twoUsersBecomeFriendsByRequestAndARefusedRequestIsGone() throws Exception {
        long n = System.nanoTime();
        String b = loginAs("b-" + n);
        String c = loginAs("c-" + n);
        // "a" logs in last, so both friend requests below are sent from a.
        String a = loginAs("a-" + n);
        EvraRenBridge.requestGameFriend(b);
        awaitJson("Cb.onRequestGameFriend(");
        EvraRenBridge.requestGameFriend(c);
        awaitJson("Cb.onRequestGameFriend(");

        // Switches to b, who should see a's pending request.
        loginAs("b-" + n);
        EvraRenBridge.getFriendRequestList();
        assertTrue(contains(awaitJson("Cb.onGetFriendRequestList(").getJSONArray("result"), a));
        EvraRenBridge.acceptFriend(a);
        awaitJson("Cb.onAcceptFriend(");
        loginAs("c-" + n);
        EvraRenBridge.refuseFriend(a);
        awaitJson("Cb.onRefuseFriend(");
        // The same refusal a second time is expected to fail with 5702, because the first refusal
        // already removed the request.
        EvraRenBridge.refuseFriend(a);
        assertEquals(5702, awaitJson("Cb.onFailedToRefuseFriend(").getInt("statusCode"));

        loginAs("a-" + n);
        // Resets the cache time right before getFriendsEx so the list reflects the accept and
        // refusal just made.
        EvraRenBridge.resetFriendExCacheTime();
        EvraRenBridge.getFriendsEx();
        JSONArray list = awaitJson("Cb.onGetFriendsEx(").getJSONObject("result").getJSONArray("game_friends");
        assertTrue(contains(list, b));
        assertFalse(contains(list, c));
    }

    @Test
    public void contactsAreInvitedUntilTheyRegisterTheirNumberAndThenPlay() throws Exception {
        long n = System.nanoTime() % 1000000;
        // The phone number ends in four digits taken from n. For example, n=123456 gives "+1 650
        // 555 3456".
        String mobile = String.format("+1 650 555 %04d", n % 10000);
        DeviceContacts.add("Dana " + n, mobile, "dana" + n + "@mail.test");

        String a = loginAs("inviter-" + n);
        EvraRenBridge.getInvitationList();
        JSONArray invitations = awaitJson("Cb.onGetInvitationList(").getJSONArray("result");
        // Dana has not registered a number yet, so she appears among the people to invite.
        assertTrue(invitations.toString(), invitations.toString().contains("Dana " + n));

        loginAs("dana-" + n);
        // A two-digit number is expected to be refused with 902.
        EvraRenBridge.registPhoneNumber("12");
        assertEquals(902, awaitJson("Cb.onFailedToRegistPhoneNumber(").getInt("statusCode"));
        EvraRenBridge.registPhoneNumber(mobile);
        awaitJson("Cb.onRegistPhoneNumber(");
        EvraRenBridge.queryRegistedPhoneInfo();
        assertTrue(awaitJson("Cb.onQueryRegistedPhoneInfo(").getJSONObject("result").getBoolean("registered"));

        loginAs("inviter-" + n);
        EvraRenBridge.resetFriendExCacheTime();
        EvraRenBridge.getFriendsEx();
        JSONObject overview = awaitJson("Cb.onGetFriendsEx(").getJSONObject("result");
        // Once Dana has registered the number, she is no longer listed as a contact to invite.
        assertFalse(overview.getJSONArray("contact_list").toString().contains("Dana " + n));

        // the inviter has Dana's number, so each is the other's hub friend
        loginAs("dana-" + n);
        EvraRenBridge.resetFriendExCacheTime();
        EvraRenBridge.getInflowFriends();
        assertTrue(contains(awaitJson("Cb.onGetInflowFriends(").getJSONArray("result"), a));
    }

    @Test
    public void randomUsersAreOtherUsers() throws Exception {
        String me = loginAs("random-" + System.nanoTime());
        loginAs("other-" + System.nanoTime());
        // The account logged in last is the caller, stored in `other`. The random list must
        // include the earlier `me` account but not the caller.
        String other = loginAs("random-me-" + System.nanoTime());
        EvraRenBridge.randomGameUserList();
        JSONArray users = awaitJson("Cb.onRandomGameUserList(").getJSONObject("result").getJSONArray("user_list");
        assertTrue(contains(users, me));
        assertFalse(contains(users, other));
    }

    @Test
    public void socialFriendsAreUploadedAndCached() throws Exception {
        loginAs("social-" + System.nanoTime());
        EvraRenBridge.setSocialFriends("not json");
        // A string that is not JSON is expected to fail with status 40.
        assertEquals(40, awaitJson("Cb.onFailedToSetSocialFriends(").getInt("statusCode"));
        EvraRenBridge.setSocialFriends("[{\"id\":\"fb-1\",\"name\":\"Fay\"}]");
        awaitJson("Cb.onSetSocialFriends(");
        assertTrue(EvraRenBridge.hasFBFriendsCache());
        assertTrue(EvraRenBridge.isValidFBFriendsCache());

        // logging out wipes the device's caches, the social friends of each provider too
        EvraRenBridge.logout();
        awaitJson("Cb.onLogout(");
        assertFalse(EvraRenBridge.hasFBFriendsCache());
    }

    @Test
    public void theLegacyFriendsCallCompletes() throws Exception {
        loginAs("legacy-" + System.nanoTime());
        EvraRenBridge.friends();
        JSONObject result = awaitJson("Cb.onFriends(").getJSONObject("result");
        // Passes if game_friends is present or the result has any field at all.
        assertTrue(result.toString(), result.has("game_friends") || result.length() > 0);
        // Confirms the legacy call actually reached the hub's /friend/app endpoint.
        assertFalse(hub().received("/friend/app").isEmpty());
    }
}
