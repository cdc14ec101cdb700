/*
 * Tests the Play Games path that opens without Google login metadata. On the plain Robolectric
 * device there are no Play services, so sign-in fails with a ConnectionResult service code. With
 * the device builder shadowed, the test marks the connection up itself; the player id then reaches
 * Unity and both achievements and sign-out work. A last test checks that each button of the
 * connect dialog calls its own listener method and that the change button hides when there is one
 * account. Each Play Games test initializes the bridge against the test hub and reads Unity
 * messages by prefix.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.awaitJson;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.unityHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.evraren.PlayGamesDevice;
import com.evraren.api.Selvas;
import com.evraren.playgames.SelvasConnectPlayGamesDialog;
import com.evraren.purchase.SelvasPurchaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    /** Initializes with the Play Games callback registered. */
    private static Activity initializeWithPlayGames() throws Exception {
        // Waiting for onInitialize means the callback object Cb is registered before a test calls
        // any Play Games method.
        Activity activity = unityHost();
        EvraRenBridge.setHubUrl(hub().url());
        EvraRenBridge.setHubStatUrl(hub().url());
        EvraRenBridge.initialize("Cb", "1234abcd", "secretkey", "GOOGLE", "1.0.0", false, true);
        assertNotNull(com.evraren.HubTestSupport.awaitMessage("Cb.onInitialize("));
        return activity;
    }

    @Test
    public void withoutPlayServicesTheSignInFailsWithTheServicesCode() throws Exception {
        initializeWithPlayGames();
        assertFalse(EvraRenBridge.isConnectGooglePlayGames());
        EvraRenBridge.signInGooglePlayGame();
        // The Selvas activity is started asynchronously, so the test waits for it before taking
        // its intent.
        assertTrue(await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelvasPurchaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Selvas.ACTIVITY_TYPE_GOOGLE_PLAY, started.getIntExtra("com.evraren.PURPOSE", 0));
        // Setting up the activity runs the sign-in attempt. With no Play services here, that
        // attempt fails and the failure goes to Unity.
        Robolectric.buildActivity(SelvasPurchaseActivity.class, started).setup();

        JSONObject failed = awaitJson("Cb.onFailedExternalLogin(");
        // the device's own answer (no Google Play services here), with its service error code
        int code = failed.getInt("statusCode");
        // Both service codes are accepted; the test does not pin which one this environment
        // reports.
        assertTrue(code == ConnectionResult.SERVICE_MISSING || code == ConnectionResult.SERVICE_INVALID);
        assertTrue(failed.getString("result").contains("SignInFailureReason"));
        assertFalse(EvraRenBridge.isConnectGooglePlayGames());
        // achievements without a connection do nothing, as the SDK says
        EvraRenGoogleBridge.GooglePlayGameAchieveMentsUnlock("ach-1");
        // Unlocking an achievement and signing out while unconnected must both return without
        // throwing.
        EvraRenBridge.googlePlayGameSignOut();
    }

    @Test
    @Config(shadows = PlayGamesDevice.ShadowBuilder.class)
    public void onceConnectedThePlayerIdReachesUnityAndAchievementsAndSignOutWork() throws Exception {
        Activity activity = initializeWithPlayGames();
        EvraRenBridge.signInGooglePlayGame();
        assertTrue(await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        // Setting up the activity makes the game helper connect; connects counts those attempts on
        // the last device built.
        Robolectric.buildActivity(SelvasPurchaseActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        PlayGamesDevice device = PlayGamesDevice.last;
        assertTrue(device.connects > 0);

        // Play services answers the connection; the player chooses to load this account's data
        device.connected = true;
        // The test calls onConnected the way Play services would. With the device marked
        // connected, the helper asks through the connect dialog whether to load this account's
        // data.
        Selvas.getInstance().getSelvasGameHelper().onConnected(null);
        Dialog asked = ShadowDialog.getLatestDialog();
        // The button is found by its resource name, so the dialog layout has to keep that id.
        asked.findViewById(activity.getResources().getIdentifier("se_connect_paly_games_dialog_load_btn", "id", activity.getPackageName())).performClick();
        assertEquals(PlayGamesDevice.ACCOUNT, messageText("Cb.onSuccessExternalLogin("));
        assertTrue(EvraRenBridge.isConnectGooglePlayGames());
        assertEquals(PlayGamesDevice.ACCOUNT, EvraRenGoogleBridge.getGoogleAccountId());

        EvraRenGoogleBridge.GooglePlayGameAchieveMentsUnlock("ach-1");
        EvraRenGoogleBridge.ShowGooglePlayGameAchieveMents(5001);
        // The achievements screen is started for a result from Unity's current activity, and not
        // always at once, so the test polls until it appears.
        assertTrue(await(() -> shadowOf(UnityPlayer.currentActivity).peekNextStartedActivityForResult() != null));
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult().intent.getAction());

        EvraRenBridge.googlePlayGameSignOut();
        // Sign-out finishes asynchronously, so the test polls until the bridge reports no
        // connection.
        assertTrue(await(() -> !EvraRenBridge.isConnectGooglePlayGames()));
    }

    /** The text of a message to Unity, waiting for it. */
    private static String messageText(String prefix) throws Exception {
        // Cuts the prefix and the final closing parenthesis from the message. For example,
        // "Cb.onSuccessExternalLogin(abc)" gives "abc". It returns null when no message with that
        // prefix arrived.
        String message = com.evraren.HubTestSupport.awaitMessage(prefix);
        return message == null ? null : message.substring(prefix.length(), message.length() - 1);
    }

    @Test
    public void theConnectDialogAsksAndEachButtonDoesItsPart() throws Exception {
        Activity activity = unityHost();
        List<String> answers = new ArrayList<>();
        SelvasConnectPlayGamesDialog.SelvasConnectPlayGamesDialogListener listener = new SelvasConnectPlayGamesDialog.SelvasConnectPlayGamesDialogListener() {
            @Override
            public void onLoad() {
                answers.add("load");
            }

            @Override
            public void onChange() {
                answers.add("change");
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        };
        // A new dialog is made for each button so each click is checked on its own. Passing an
        // account count of 2 keeps the change button available.
        for (String button : new String[]{"load", "change", "cancel"}) {
            SelvasConnectPlayGamesDialog dialog = new SelvasConnectPlayGamesDialog(activity, "player@mail.test", 2, listener);
            dialog.show();
            Button b = dialog.findViewById(activity.getResources().getIdentifier("se_connect_paly_games_dialog_" + button + "_btn", "id", activity.getPackageName()));
            b.performClick();
        }
        // The order of answers shows that each button reached exactly its own listener method.
        assertEquals(java.util.Arrays.asList("load", "change", "cancel"), answers);

        // with one account there is nothing to change to
        SelvasConnectPlayGamesDialog single = new SelvasConnectPlayGamesDialog(activity, null, 1, listener);
        // This dialog is never shown, yet its views can be looked up, so its content is set when
        // it is built. With a count of 1 the change button is GONE.
        assertEquals(View.GONE, single.findViewById(activity.getResources().getIdentifier("se_connect_paly_games_dialog_change_btn", "id", activity.getPackageName())).getVisibility());
    }
}
