/*
 * Drives Google Play Games sign-in from the Unity bridge when the app's metadata turns on Google
 * login and names a client id. In that case the bridge opens the Selvas activity for the second
 * Play path. PlayGamesDevice.ShadowBuilder shadows the device's builder so the test can mark the
 * last built device as connected. The test opens the sign-in screen twice: once cancelled, which
 * Unity hears as a failed login, and once answered with a saved account, which Unity hears as a
 * success. It then signs out.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.unityHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evraren.PlayGamesDevice;
import com.evraren.api.Selvas;
import com.evraren.login.SignInGooglePlayGame;
import com.evraren.purchase.SelvasPurchaseActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayGamesDevice.ShadowBuilder.class)
public class PlayGamesSecondPathTest {

    /**
     * Asks the bridge to sign in and waits, because the activity starts asynchronously. It checks
     * by the purpose extra that the intent is for the second Play path, then builds the activity
     * from that same intent so the screen starts its sign-in flow. Each call consumes one started
     * intent, so a second call gets a fresh screen.
     */
    private static SelvasPurchaseActivity signInScreen() throws Exception {
        EvraRenBridge.signInGooglePlayGame();
        assertTrue(await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Selvas.ACTIVITY_TYPE_GOOGLE_PLAY_V2, started.getIntExtra("com.evraren.PURPOSE", 0));
        return Robolectric.buildActivity(SelvasPurchaseActivity.class, started).setup().get();
    }

    @Test
    public void withGoogleLoginTheBridgeSignsInThroughTheSecondPath() throws Exception {
        Activity activity = unityHost();
        Bundle meta = new Bundle();
        meta.putString("GOOGLELOGIN", "y");
        meta.putString("com.evraren.clientId", "1234-game.apps.googleusercontent.com");
        // The metadata has to be on the package info before initialize, because the bridge reads
        // GOOGLELOGIN and the client id from it when it picks the sign-in path.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        EvraRenBridge.setHubUrl(hub().url());
        EvraRenBridge.setHubStatUrl(hub().url());
        EvraRenBridge.initialize("Cb", "1234abcd", "secretkey", "GOOGLE", "1.0.0", false, true);
        // Waiting for onInitialize makes sure setup has finished before any sign-in is requested.
        assertNotNull(com.evraren.HubTestSupport.awaitMessage("Cb.onInitialize("));

        // not 952: the second path is set up and opens the sign-in screen; a sign-in that ends
        // without an account is reported with the SDK's code
        SelvasPurchaseActivity screen = signInScreen();
        // The screen launches the Google sign-in for a result with RC_SIGN_IN. The result is sent
        // back with that same intent so that it reaches the screen's handler.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SignInGooglePlayGame.RC_SIGN_IN, signIn.requestCode);
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result with no data intent carries no account, and the failure JSON is
        // expected to hold statusCode 200.
        assertEquals(200, com.evraren.HubTestSupport.awaitJson("Cb.onFailedExternalLogin(").getInt("statusCode"));

        screen = signInScreen();
        signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SignInGooglePlayGame.RC_SIGN_IN, signIn.requestCode);

        // Play services signs the account in and connects
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("signed-in@games.test", "com.google"));
        // The account is saved to the sign-in storage under the games options before the result
        // arrives, so a lookup of the last signed-in account finds it. Setting connected on the
        // last built device makes the bridge's connection check succeed.
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        PlayGamesDevice.last.connected = true;
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        String success = com.evraren.HubTestSupport.awaitMessage("Cb.onSuccessExternalLogin(");
        // The success message carries the account name given to Account, wrapped in the callback's
        // parentheses.
        assertEquals("Cb.onSuccessExternalLogin(signed-in@games.test)", success);
        assertTrue(EvraRenBridge.isConnectGooglePlayGames());

        // Signing out has to clear the connected state that the previous assertion saw set.
        EvraRenBridge.googlePlayGameSignOut();
        assertFalse(EvraRenBridge.isConnectGooglePlayGames());
    }
}
