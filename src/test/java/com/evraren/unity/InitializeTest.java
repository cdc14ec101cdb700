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
}
