/*
 * Exercises in-app purchase through the bridge, with results sent to the "Iab" object named in
 * IABInit, plus direct checks of Security.verifyPurchase and Purchase. Without a Play Store on the
 * Robolectric device, real-store setup fails. In test-store mode (third IABInit argument true),
 * each purchase shows a confirmation dialog that confirm() accepts, and the sale is paid from cash
 * credited on the hub.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.awaitJson;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.initializedUnityHost;
import static com.evraren.HubTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.Security;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPairGenerator;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    @After
    public void tearDown() throws Exception {
        com.evraren.HubTestSupport.settleDown();
    }

    @Before
    public void setUp() throws Exception {
        initializedUnityHost();
    }

    @Test
    public void withoutAPlayStoreTheStoreIsUnavailable() throws Exception {
        // false selects the real store, which cannot be set up on this device.
        EvraRenBridge.IABInit("Iab", "MIIBIjANBgkq", false);
        // 800 + the billing library's BILLING_UNAVAILABLE
        assertEquals(803, awaitJson("Iab.onFailedToIABInit(").getInt("statusCode"));
        // the helper that could not be set up is dropped at its first use; then it is not there
        EvraRenBridge.queryInventory("gem100", true);
        // The first query may fail with any code. The messages are cleared so the next await reads
        // only the second reply, which is expected to be 951.
        awaitJson("Iab.onFailedToQueryInventoryEx(");
        UnityPlayer.messages.clear();
        EvraRenBridge.queryInventory("gem100", true);
        assertEquals(951, awaitJson("Iab.onFailedToQueryInventoryEx(").getInt("statusCode"));
    }

    /** Answers the test store's confirmation dialog. */
    private static void confirm() throws Exception {
        // Waits until a dialog is both present and showing, clicks its positive button, then
        // resets the shadow so the next confirm waits for a new dialog instead of the old one.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    @Test
    public void theTestStoreRefusesAnEmptyBalanceAndSellsWithinACreditedOne() throws Exception {
        String userId = login().getString("user_id");
        EvraRenBridge.IABInit("Iab", "unused-in-test-mode", true);
        awaitJson("Iab.onIABInit(");
        // skuSpliteString separates SKUs, so this asks for gem100 and gem500 and expects two
        // skuinfo entries.
        EvraRenBridge.queryInventory("gem100skuSpliteStringgem500", true);
        JSONObject inventory = awaitJson("Iab.onQueryInventoryEx(").getJSONObject("result");
        assertEquals(2, inventory.getJSONArray("skuinfo").length());

        EvraRenBridge.purchaseProductG4("gem100", "sword");
        confirm();
        // With no credited cash, the confirmed purchase is expected to fail with 7001.
        assertEquals(7001, awaitJson("Iab.onFailedToPurchaseProductEx(").getInt("statusCode"));

        // Credits 2000 to this user so the second attempt has a balance to pay from.
        hub().creditCash(userId, 2000);
        UnityPlayer.messages.clear();
        EvraRenBridge.purchaseProductG4("gem100", "sword");
        confirm();
        JSONObject purchase = awaitJson("Iab.onPurchaseProductEx(").getJSONObject("result").getJSONObject("purchase");
        assertEquals("gem100", purchase.getString("productId"));
        assertEquals("sword", purchase.getString("gameProductId"));
        // Takes the last recorded transaction request to check that the game product id reached
        // the hub.
        JSONObject transaction = hub().received("/account/iap/v1/transaction").get(hub().received("/account/iap/v1/transaction").size() - 1);
        assertEquals("sword", transaction.getJSONObject("args").getString("game_product_id"));

        EvraRenBridge.consumeProduct("gem100");
        awaitJson("Iab.onConsumeProduct(");
        EvraRenBridge.queryInventoryForPendingList("gem100");
        // After consuming, no purchase of gem100 is expected to remain pending.
        assertTrue(awaitJson("Iab.onQueryInventoryForPendingList(").getJSONObject("result").getBoolean("isEmptyPendingList"));
    }

    @Test
    public void aPurchaseNotSignedWithTheGivenKeyIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        String data = "{\"productId\":\"gem100\",\"purchaseToken\":\"t1\"}";
        // 256 zero bytes match the length of a 2048-bit RSA signature but are not a signature of
        // data under this key.
        String signature = Base64.getEncoder().encodeToString(new byte[256]);

        assertFalse(Security.verifyPurchase(key, data, signature));
        // A truncated key, an empty key and an empty signature must each return false rather than
        // pass.
        assertFalse(Security.verifyPurchase(key.substring(0, 40), data, signature));
        assertFalse(Security.verifyPurchase("", data, signature));
        assertFalse(Security.verifyPurchase(key, data, ""));
    }

    @Test
    public void aPurchaseWhoseAccountIdHasNoTransactionIsStillRead() throws Exception {
        // The fourth argument has no "^", so it is read whole as the game product id and there is
        // no transaction id.
        Purchase purchase = new Purchase("inapp", "{\"productId\":\"gem100\",\"purchaseToken\":\"t\"}", "sig", "sword");
        assertEquals("sword", purchase.getGameProductId());
        assertNull(purchase.getTransactionId());
        // With "sword^T9", the part after "^" is read as the transaction id.
        Purchase full = new Purchase("inapp", "{\"productId\":\"gem100\"}", "sig", "sword^T9");
        assertEquals("T9", full.getTransactionId());
    }
}
