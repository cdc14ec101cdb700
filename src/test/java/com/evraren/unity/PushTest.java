/*
 * Tests push handling through the Unity bridge. It covers FCM tokens reaching the hub, remote
 * pushes shown as notifications unless their group or all pushes are off, and lenient parsing of
 * odd fields. It also covers popup pushes with the open log sent after a tap, local pushes
 * scheduled with AlarmManager, and messages forwarded to Unity. setUp initializes a Unity host,
 * creates the FCM service directly so its callbacks can be called as Firebase would, and reports
 * no running processes. Shown notifications are read from the shadow NotificationManager, and
 * tearDown lets pending work settle before the next test.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.awaitJson;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.initializedUnityHost;
import static com.evraren.HubTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evraren.internal.fcm.EvraRenFMS;
import com.evraren.internal.push.SelvasPushPopupActivity;
import com.evraren.receiver.SelvasAlarmReceiver;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Activity activity;
    /**
     * A real service instance built by Robolectric, so onNewToken and onMessageReceived can be
     * called directly.
     */
    private EvraRenFMS fms;

    @After
    public void tearDown() throws Exception {
        com.evraren.HubTestSupport.settleDown();
    }

    @Before
    public void setUp() throws Exception {
        activity = initializedUnityHost();
        fms = Robolectric.buildService(EvraRenFMS.class).create().get();
        // the game is in the background
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // With an empty process list the app cannot find itself among the running foreground
        // processes.
        shadowOf(am).setProcesses(Collections.emptyList());
    }

    /**
     * Builds a data-only message. The extra arguments in more are read as key/value pairs, and a
     * trailing unpaired key is ignored because the loop needs i + 1 in range. Pairs are applied
     * after the defaults, so push("1", "t", "alert", "x") replaces the "Come back 1" alert with
     * "x".
     */
    private static RemoteMessage push(String pushId, String title, String... more) {
        Bundle data = new Bundle();
        data.putString("ch_push_mgr_id", pushId);
        data.putString("android_title", title);
        data.putString("alert", "Come back " + pushId);
        for (int i = 0; i + 1 < more.length; i += 2) {
            data.putString(more[i], more[i + 1]);
        }
        return new RemoteMessage(data);
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The title serves as each push's marker, matched against the notification's EXTRA_TITLE
     * extra.
     */
    private boolean shownWithTitle(String title) {
        for (Notification n : shown()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewTokenReachesTheHubForTheLoggedInUser() throws Exception {
        String userId = login().getString("user_id");
        fms.onNewToken("token-" + userId);
        // The token goes to the hub asynchronously, so the test polls the token stored for this
        // user. setPushId then replaces it the same way.
        assertTrue(await(() -> ("token-" + userId).equals(hub().pushToken(userId))));
        EvraRenBridge.setPushId("token2-" + userId);
        assertTrue(await(() -> ("token2-" + userId).equals(hub().pushToken(userId))));
    }

    @Test
    public void aRemotePushShowsUnlessItsSwitchIsOff() throws Exception {
        fms.onMessageReceived(push("101", "Game news"));
        assertTrue(shownWithTitle("Game news"));

        EvraRenBridge.setGroupPushOnOff(7, false);
        fms.onMessageReceived(push("102", "Group seven", "group_id", "7"));
        EvraRenBridge.setPushEnabled(false);
        fms.onMessageReceived(push("103", "All off"));
        EvraRenBridge.setPushEnabled(true);
        // Of the three pushes only 101 is shown: 102 belongs to group 7, which is switched off,
        // and 103 arrives while all pushes are off. Turning pushes back on does not bring either
        // of them up afterwards.
        assertEquals(1, shown().size());
        // The off list comes back as an int array and is boxed so it can be compared as a list.
        assertEquals(java.util.Arrays.asList(7), java.util.Arrays.asList(toList(EvraRenBridge.getGroupPushOffList())));
    }

    @Test
    public void aPushWithOddFieldsStillShows() throws Exception {
        // a text with a bare percent sign, a group id and a push id that are no numbers
        fms.onMessageReceived(push("news-7", "Odd news", "alert", "100% off", "group_id", "events"));
        assertTrue(shownWithTitle("Odd news"));
    }

    /**
     * Boxes each int into an Integer in the same order; an empty input gives an empty array.
     */
    private static Integer[] toList(int[] values) {
        Integer[] list = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            list[i] = values[i];
        }
        return list;
    }

    @Test
    public void aPopupPushOpensThePopupAndATapComesBackAsTheOpenLog() throws Exception {
        // the screen is off, so a popup push shows its popup
        shadowOf((android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        // With the screen off, the popup activity is started during onMessageReceived itself, so
        // no wait is needed before reading the next started activity.
        fms.onMessageReceived(push("204", "Popup", "push_popup_yn", "Y"));
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelvasPushPopupActivity.class.getName(), popup.getComponent().getClassName());
        Activity shownPopup = Robolectric.buildActivity(SelvasPushPopupActivity.class, popup).setup().get();
        assertNotNull(shownPopup.findViewById(shownPopup.getResources().getIdentifier("push_footer_ok", "id", shownPopup.getPackageName())));

        // a tap opens the game with the push id, and the next initialize sends the OPEN log
        Notification n = shown().get(0);
        // The popup push also posts a notification, and its content intent carries the push id.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("204", tap.getStringExtra("pushId"));
        // Making the tapped activity Unity's current activity lets the next initialize find the
        // push id in its intent. The statistics then have to show an sh_push.open log targeted at
        // 204.
        Activity game = Robolectric.buildActivity(Activity.class, tap).setup().get();
        UnityPlayer.currentActivity = game;
        EvraRenBridge.initialize("Cb", "1234abcd", "secretkey", "GOOGLE", "1.0.0", false, false);
        assertTrue(com.evraren.HubTestSupport.awaitStatistics(r -> r.toString().contains("\"event_target\":\"204\"")
                && r.toString().contains("sh_push.open")));
    }

    @Test
    public void aLocalPushShowsWhenItsAlarmFiresAndACancelledOneDoesNot() throws Exception {
        // setLocalPush returns a numeric id that cancelLocalPush takes back; the two ids have to
        // differ and be non-negative.
        double kept = EvraRenBridge.setLocalPush("{\"AfterTimeSecond\":60,\"android_title\":\"Kept\",\"alert\":\"in a minute\",\"sound\":false,\"vibrate\":false}");
        double cancelled = EvraRenBridge.setLocalPush("{\"AfterTimeSecond\":120,\"android_title\":\"Cancelled\",\"alert\":\"later\"}");
        assertTrue(kept >= 0 && cancelled >= 0 && kept != cancelled);
        EvraRenBridge.cancelLocalPush(cancelled);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The alarm was set 60 seconds ahead, and the 50-second bound leaves slack for the time
        // the test itself takes.
        assertTrue(scheduled.get(0).getTriggerAtMs() > System.currentTimeMillis() + 50_000);
        Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
        // Handing the saved broadcast intent to the receiver does what the alarm would do when it
        // fires.
        new SelvasAlarmReceiver().onReceive(activity, fired);
        assertTrue(shownWithTitle("Kept"));
        assertEquals(1, shown().size());
        // The last check: a date with Year, Month, Day and Hours but no minute registers nothing
        // and returns -1, compared with zero tolerance.
        assertEquals("no sound or vibration, as the push asked", 0, shown().get(0).defaults);

        // a time without its minute registers nothing
        assertEquals(-1, EvraRenBridge.setLocalPush("{\"Year\":2030,\"Month\":1,\"Day\":1,\"Hours\":1}"), 0);
    }

    @Test
    public void aPushMessageForUnityReachesIt() throws Exception {
        // The JSON passed in reaches Unity's onAndroidPushMessage and is read back as an object
        // whose gift is 1.
        EvraRenBridge.sendPushMessage("{\"gift\":1}");
        assertEquals(1, awaitJson("Cb.onAndroidPushMessage(").getInt("gift"));
    }
}
