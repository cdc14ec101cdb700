/*
 * Tests statistics and nearby device features against the test hub. It checks that event and
 * screen logs posted to /4/logs/client carry a session id the server created, that a first-time
 * event is sent only once, and that the session is refreshed or replaced when the server forgets
 * it. It also checks that an uncaught exception becomes a crash log, that the server date is
 * parsed, that the install referrer reaches the login request, and that device getters answer.
 * Each test starts from an initialized Unity host and settles afterwards. logs scans every
 * recorded client-log request, and awaitLog polls the hub until a given event_action and
 * event_target appear.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.initializedUnityHost;
import static com.evraren.HubTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evraren.api.Selvas;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasUncaughtExceptionHandler;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * The event_action under which first-time experience events are logged.
     */
    private static final String FTE = "sh_first";

    @After
    public void tearDown() throws Exception {
        com.evraren.HubTestSupport.settleDown();
    }

    @Before
    public void setUp() throws Exception {
        initializedUnityHost();
    }

    /** The client logs the statistics server received with this event action. */
    private static List<JSONObject> logs(String action) throws Exception {
        // Walks the args.logs array of every recorded request. A log without event_action yields
        // an empty string and never matches a non-empty action.
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : hub().received("/4/logs/client")) {
            JSONArray logs = request.getJSONObject("args").getJSONArray("logs");
            for (int i = 0; i < logs.length(); i++) {
                if (action.equals(logs.getJSONObject(i).optString("event_action"))) {
                    found.add(logs.getJSONObject(i));
                }
            }
        }
        return found;
    }

    private static boolean arrived(String action, String target) {
        try {
            // Checked exceptions from logs are wrapped so this check can run inside a predicate.
            for (JSONObject log : logs(action)) {
                if (target.equals(log.optString("event_target"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /** Waits for a log, flushing the cache as the session timer does while a send was running. */
    private static boolean awaitLog(String action, String target) throws Exception {
        return com.evraren.HubTestSupport.awaitStatistics(r -> arrived(action, target));
    }

    @Test
    public void eventLogsArriveWithTheSessionIdTheServerGave() throws Exception {
        login();
        EvraRenBridge.userLog("stage", "clear", "s1", "{\"score\":3}");
        Selvas.getInstance().enterScreen("shop");
        assertTrue(awaitLog("sh_userlog", "stage"));
        assertTrue(awaitLog("sh_session.screen", "shop"));

        // Takes the latest sh_userlog entry. The payload string given to userLog arrives as a JSON
        // object, so score reads back as 3.
        JSONObject log = logs("sh_userlog").get(logs("sh_userlog").size() - 1);
        assertEquals(3, log.getJSONObject("event_payload").getInt("score"));
        List<String> sessionIds = new ArrayList<>();
        for (JSONObject create : hub().received("/session/create")) {
            // Each /session/create answer's result is a session id the server gave out.
            sessionIds.add(create.getJSONObject("answer").optString("result"));
        }
        String sessionId = null;
        for (JSONObject any : logs("sh_userlog")) {
            // Passing the running value as the default keeps the last session_id found, even when
            // a later log has none.
            sessionId = any.optString("session_id", sessionId);
        }
        assertTrue(sessionIds.contains(sessionId));
    }

    @Test
    public void aFirstTimeEventIsSentOncePerInstall() throws Exception {
        EvraRenBridge.firstTimeExperienceEvent("tutorial", "tutorial_done", "step9", 1);
        assertTrue(awaitLog(FTE, "tutorial_done"));
        // The repeat comes after the first send has arrived. Awaiting the following userLog gives
        // any second first-time send time to be flushed before the count.
        EvraRenBridge.firstTimeExperienceEvent("tutorial", "tutorial_done", "step9", 1);
        EvraRenBridge.userLog("after", "fte", "x", "{}");
        assertTrue(awaitLog("sh_userlog", "after"));
        long sent = logs(FTE).stream().filter(l -> l.optString("event_target").equals("tutorial_done")).count();
        assertEquals(1, sent);
    }

    @Test
    public void aSessionIsKeptAliveAndANewOneMadeWhenTheServerForgetsIt() throws Exception {
        // Recording the count first lets the test find its own request at index accesses.
        int accesses = hub().received("/session/access").size();
        SelvasSessionHandler.getInstance().checkSession();
        assertTrue(await(() -> hub().received("/session/access").size() > accesses));
        // An error value of 1000 is the hub's success answer, the same value the purchase tests
        // expect on success.
        assertEquals(1000, hub().received("/session/access").get(accesses).getJSONObject("answer").getInt("error"));

        // a session the server no longer knows is answered 8004, and a new session is made
        hub().forgetSessions();
        // After the hub forgets its sessions, checkSession has to create a new session, seen as
        // one more /session/create request.
        int creates = hub().received("/session/create").size();
        SelvasSessionHandler.getInstance().checkSession();
        assertTrue(await(() -> hub().received("/session/create").size() > creates));
    }

    @Test
    public void anUncaughtExceptionArrivesAsACrashLog() throws Exception {
        // Initialization installs the SDK's handler as the default for uncaught exceptions.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof SelvasUncaughtExceptionHandler);
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom-" + System.nanoTime()));
        } catch (NullPointerException noPreviousHandler) {
            // this JVM had no handler before the SDK's to hand the exception on to
        }
        initializedUnityHost();
        // A fresh initialize follows, and the test waits for a crash log whose text contains the
        // exception message.
        assertTrue(await(() -> hub().received("/statistics/v1/3/logs/crash").stream()
                .anyMatch(r -> r.toString().contains("boom-"))));
    }

    @Test
    public void theServerDateIsReadOnTheTwentyFourHourClock() {
        // The hour is 12, where a twelve-hour reading without an AM/PM marker and a
        // twenty-four-hour reading give different instants.
        assertEquals(784126177000L, com.evraren.internal.util.Util.getServerTime("Sun, 06 Nov 1994 12:49:37 +0000"));
    }

    @Test
    public void aReferrerBroadcastGoesIntoTheLogin() throws Exception {
        // a referrer that does not decode is passed on, not thrown
        new com.evraren.referrer.ReferrerReceiver().onReceive(UnityPlayer.currentActivity,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%zz"));
        // This broadcast names the app's package and carries a percent-encoded referrer. After
        // login, the last loginEx request has to report sh_friend as user_referrer.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(UnityPlayer.currentActivity.getPackageName())
                .putExtra("referrer", "utm_source%3Dsh_friend%26utm_campaign%3DRABC");
        new com.evraren.referrer.ReferrerReceiver().onReceive(UnityPlayer.currentActivity, intent);
        login();
        List<JSONObject> logins = hub().received("/m/auth2/loginEx");
        JSONObject filterInfo = logins.get(logins.size() - 1).getJSONObject("args").getJSONObject("filterInfo");
        assertEquals("sh_friend", filterInfo.getString("user_referrer"));
    }

    @Test
    public void theDeviceGettersAnswerFromTheDevice() throws Exception {
        // The Android id must equal the device id that the test support sets up.
        assertEquals(com.evraren.HubTestSupport.DEVICE, EvraRenBridge.getAndroidId());
        assertNotNull(EvraRenBridge.getDeviceCountry());
        assertTrue(EvraRenBridge.isConnectedToGameObject());
        // The music volume is given as a ratio that must lie between 0 and 1 inclusive.
        float ratio = EvraRenBridge.getMusicVolumeRatio();
        assertTrue(ratio >= 0 && ratio <= 1);
    }
}
