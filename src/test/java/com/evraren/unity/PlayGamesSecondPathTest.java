package com.evraren.unity;

import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.unityHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evraren.api.Selvas;
import com.evraren.purchase.SelvasPurchaseActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesSecondPathTest {

    @Test
    public void withGoogleLoginTheBridgeSignsInThroughTheSecondPath() throws Exception {
        Activity activity = unityHost();
        Bundle meta = new Bundle();
        meta.putString("GOOGLELOGIN", "y");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        EvraRenBridge.setHubUrl(hub().url());
        EvraRenBridge.setHubStatUrl(hub().url());
        EvraRenBridge.initialize("Cb", "1234abcd", "secretkey", "GOOGLE", "1.0.0", false, true);
        assertNotNull(com.evraren.HubTestSupport.awaitMessage("Cb.onInitialize("));

        EvraRenBridge.signInGooglePlayGame();
        await(() -> !UnityPlayer.messages.isEmpty() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelvasPurchaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Selvas.ACTIVITY_TYPE_GOOGLE_PLAY_V2, started.getIntExtra("com.evraren.PURPOSE", 0));
        // not 952: the second path is set up and answers
        assertNull(UnityPlayer.messages.stream().filter(m -> m.contains("952")).findFirst().orElse(null));
    }
}
