/*
 * Checks initialization and the country the SDK reports. After initialize, the bridge calls
 * Cb.onInitialize on Unity, and the hub receives a session/create carrying the given app id and
 * version and a time check. The second test shows that clearing the user's country makes it be
 * read from the SIM and carried into the Accept-Language value. It changes the shared
 * SelvasUserInfoClass singleton and restores the previous country in finally, so later tests see
 * it unchanged.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.awaitMessage;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.unityHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializeReportsToUnityAndCreatesTheSessionWithTheGivenVersionAndMarket() throws Exception {
        unityHost();
        // The hub keeps requests from earlier tests. The count taken here is the index of the
        // first session/create caused by this initialize.
        int before = hub().received("/session/create").size();
        EvraRenBridge.setHubUrl(hub().url());
        EvraRenBridge.setHubStatUrl(hub().url());
        EvraRenBridge.initialize("Cb", "1234abcd", "secret", "GOOGLE", "2.3.4", false, false);

        assertNotNull(awaitMessage("Cb.onInitialize("));
        assertTrue(await(() -> hub().received("/session/create").size() > before));
        JSONObject create = hub().received("/session/create").get(before).getJSONObject("args");
        assertEquals("1234abcd", create.getString("application_id"));
        assertEquals("2.3.4", create.getString("application_ver"));
        // the bridge's "GOOGLE" is the market name the hub knows; no Play Store on this device
        assertEquals("selvasmarket", create.getString("market_name"));
        assertTrue(hub().received("/api/timecheck").size() > 0);
    }

    @Test
    public void theCountryComesFromTheSimAndGoesIntoTheLanguageHeader() throws Exception {
        android.app.Activity host = com.evraren.HubTestSupport.initializedUnityHost();
        com.evraren.internal.info.SelvasUserInfoClass user = com.evraren.internal.info.SelvasUserInfoClass.getInstance();
        String before = user.getCountry();
        user.getAcceptLanguage();
        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) host.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // A ready SIM with this operator is what the test expects to yield the country "IL".
        org.robolectric.Shadows.shadowOf(phone).setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        org.robolectric.Shadows.shadowOf(phone).setSimOperator("42501");
        try {
            // Clearing the country makes the next getCountry derive it again rather than return
            // the stored value.
            user.setCountry(null);
            assertEquals("IL", user.getCountry());
            assertTrue(user.getAcceptLanguage(), user.getAcceptLanguage().endsWith("-IL"));
        } finally {
            user.setCountry(before);
        }
    }
}
