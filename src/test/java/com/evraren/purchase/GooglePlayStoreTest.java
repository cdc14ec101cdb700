/*
 * Robolectric test of the Play billing path from the Unity bridge. The builder shadow makes every
 * BillingClient the static TestStore, which saves the listener of each asynchronous call instead
 * of answering it. The test awaits each saved listener and then calls it with a BillingResult,
 * playing the store. One test walks through setup, an inventory query, a purchase that fails the
 * check, a purchase handed on after the check, consumption, refusals and unbinding. The hub
 * requests are read through HubTestSupport.
 */
package com.evraren.purchase;

import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.awaitJson;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.initializedUnityHost;
import static com.evraren.HubTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasIabHelper;
import com.evraren.unity.EvraRenBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Collections;
import java.util.List;

/**
 * The Play store path with the store objects handed in by the test's own calls, where the billing
 * library would hand them to the listeners GoogleIabV4 registers. No purchase here carries a
 * store signature, so the purchase check drops every one; the steps behind the check start where
 * a verified purchase is handed on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayStoreTest.ShadowBillingClientBuilder.class)
public class GooglePlayStoreTest {

    /** The store as the test answers it: each call keeps its listener until the test answers. */
    static final class TestStore extends BillingClient {
        /**
         * Set through the builder shadow's setListener rather than by the store itself; the test
         * calls it as the store's answer to a billing flow.
         */
        volatile PurchasesUpdatedListener updates;
        /**
         * Becomes non-null once startConnection runs, and isReady and getConnectionState read it.
         * The store therefore counts as connected before the test answers onBillingSetupFinished.
         */
        volatile BillingClientStateListener setup;
        /**
         * This listener and the next two each keep only the latest call's listener; a new call
         * overwrites the old one.
         */
        volatile PurchasesResponseListener purchases;
        volatile SkuDetailsResponseListener details;
        volatile ConsumeResponseListener consume;
        /**
         * Parameters of the last launchBillingFlow. purchase() clears it first so the wait sees a
         * fresh launch.
         */
        volatile BillingFlowParams launched;

        @Override
        public int getConnectionState() {
            return setup == null ? ConnectionState.DISCONNECTED : ConnectionState.CONNECTED;
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            // Every feature is reported unsupported; the test expects subscriptions to read as
            // unsupported.
            return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            launched = params;
            // Returns OK at once; the purchase itself is answered later through updates.
            return result(BillingResponseCode.OK);
        }

        @Override
        public com.android.billingclient.api.Purchase.PurchasesResult queryPurchases(String type) {
            // Throwing methods are ones this path is not expected to call; reaching one fails the
            // test.
            throw new UnsupportedOperationException();
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            consume = listener;
        }

        @Override
        public void endConnection() {
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            purchases = listener;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            details = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            setup = listener;
        }

        @Override
        public boolean isReady() {
            return setup != null;
        }
    }

    /**
     * Shared by the shadow and the test. It must be assigned before any billing builder runs
     * setListener, which writes into it.
     */
    static TestStore store;

    /** BillingClient.newBuilder(context)...build() gives the test's store. */
    @Implements(BillingClient.Builder.class)
    public static class ShadowBillingClientBuilder {
        @RealObject
        BillingClient.Builder real;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            // Records the listener on the current store and returns the real builder so the
            // chained calls continue.
            store.updates = listener;
            return real;
        }

        @Implementation
        protected BillingClient build() {
            // Each build hands back the same store object.
            return store;
        }
    }

    static BillingResult result(int code) {
        // Builds a result with the given code and a fixed debug message.
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("store").build();
    }

    @After
    public void tearDown() throws Exception {
        com.evraren.HubTestSupport.settleDown();
    }

    /**
     * SkuDetails JSON for gem100; price_amount_micros 1200000 is 1.20 in USD, matching the price
     * string.
     */
    private static final String GEM = "{\"productId\":\"gem100\",\"type\":\"inapp\",\"price\":\"$1.20\","
            + "\"price_amount_micros\":1200000,\"price_currency_code\":\"USD\",\"title\":\"Gems\",\"description\":\"100 gems\"}";

    private static String purchaseJson(String token, String accountId) {
        return "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"" + RuntimeEnvironment.getApplication().getPackageName()
                + "\",\"productId\":\"gem100\",\"purchaseTime\":1765500000000,\"purchaseState\":0,\"purchaseToken\":\""
                + token + "\",\"obfuscatedAccountId\":\"" + accountId + "\"}";
    }

    /** Starts a purchase of gem100 for the game's "sword" and opens the purchase screen, which launches the billing flow. */
    private static ActivityController<SelvasPurchaseActivity> purchase() throws Exception {
        // Clearing first makes the wait below see this flow's launch, not one from an earlier
        // purchase.
        store.launched = null;
        EvraRenBridge.purchaseProductG4("gem100", "sword");
        // Peek waits without consuming; getNextStartedActivity then takes the intent off the
        // queue.
        assertTrue(await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() drives create, start and resume of the purchase screen, during which it launches
        // the billing flow.
        ActivityController<SelvasPurchaseActivity> screen = Robolectric.buildActivity(SelvasPurchaseActivity.class, started).setup();
        assertTrue(await(() -> store.launched != null));
        return screen;
    }

    @Test
    public void aStorePurchaseIsCheckedThenDeliveredAndConsumed() throws Exception {
        // A fresh store is assigned before IABInit builds the client, so setListener and
        // startConnection land on it.
        store = new TestStore();
        initializedUnityHost();
        login();
        EvraRenBridge.IABInit("Iab", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA", false);
        // Init starts the connection asynchronously; the test waits for the listener and then
        // answers setup as OK.
        assertTrue(await(() -> store.setup != null));
        store.setup.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
        awaitJson("Iab.onIABInit(");
        assertFalse(EvraRenBridge.areSubscriptionsSupported());

        // a query: no purchase owned, the product's details
        EvraRenBridge.queryInventory("gem100", true);
        assertTrue(await(() -> store.purchases != null));
        // The owned-purchase query is answered empty before the details query is awaited.
        store.purchases.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), Collections.emptyList());
        assertTrue(await(() -> store.details != null));
        store.details.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(new com.android.billingclient.api.SkuDetails(GEM)));
        JSONObject inventory = awaitJson("Iab.onQueryInventoryEx(").getJSONObject("result");
        assertEquals("gem100", inventory.getJSONArray("skuinfo").getJSONObject(0).getString("productId"));
        assertEquals(0, inventory.getJSONArray("purchase").length());

        // the store's answer to the billing flow: a purchase that does not verify is dropped
        ActivityController<SelvasPurchaseActivity> screen = purchase();
        // The id comes from the hub's answer to the first transaction request and is embedded in
        // the purchase as "sword^" plus the id.
        String transactionId = hub().received("/account/iap/v1/transaction").get(0).getJSONObject("answer").getString("result");
        List<com.android.billingclient.api.Purchase> unsigned = Collections.singletonList(
                new com.android.billingclient.api.Purchase(purchaseJson("t1", "sword^" + transactionId), "bm90LXNpZ25lZA=="));
        store.updates.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), unsigned);
        // The failure is reported as 800 plus the helper's verification-failed code.
        assertEquals(800 + SelvasIabHelper.IABHELPER_VERIFICATION_FAILED, awaitJson("Iab.onFailedToPurchaseProductEx(").getInt("statusCode"));
        assertTrue(screen.get().isFinishing());

        // the steps behind the check, from where a verified purchase is handed on
        screen = purchase();
        // Index 1 is the second transaction request, made by this second purchase.
        String secondId = hub().received("/account/iap/v1/transaction").get(1).getJSONObject("answer").getString("result");
        // Calls the purchase listener directly with a purchase marked as checked, entering the
        // flow after verification.
        SelvasPayment.INSTANCE.getSelvasIabPurchaseListener().onSelvasIabPurchase(new IabResult(BillingClient.BillingResponseCode.OK, "Success"),
                new Purchase(SelvasIabHelper.ITEM_TYPE_INAPP, purchaseJson("t2", "sword^" + secondId), "verified", "sword^" + secondId));
        // The purchase screen's lifecycle is ended before waiting for the purchase callback.
        screen.pause().stop().destroy();
        JSONObject bought = awaitJson("Iab.onPurchaseProductEx(").getJSONObject("result").getJSONObject("purchase");
        // originalJsonEx is Base64 of a JSON receipt; its first product carries the game's product
        // id and the store's order id.
        JSONObject receipt = new JSONObject(new String(java.util.Base64.getDecoder().decode(bought.getString("originalJsonEx"))));
        assertEquals("sword", receipt.getJSONArray("products").getJSONObject(0).getString("game_product_id"));
        assertEquals("GPA.t2", receipt.getJSONArray("products").getJSONObject(0).getString("order_id"));

        EvraRenBridge.consumeProduct("gem100");
        assertTrue(await(() -> store.consume != null));
        // The hub's finish request carries the second transaction id before the store's consume is
        // answered.
        assertEquals(secondId, hub().received("/account/iap/v1/transaction/finish").get(0).getJSONObject("args").getJSONArray("transaction_ids").getString(0));
        // The consume is answered OK for token t2, the purchase made above.
        store.consume.onConsumeResponse(result(BillingClient.BillingResponseCode.OK), "t2");
        awaitJson("Iab.onConsumeProduct(");

        // what is not owned any more cannot be consumed; an unknown product cannot be bought
        UnityPlayer.messages.clear();
        EvraRenBridge.consumeProduct("gem100");
        // 902 for consuming what is no longer owned, and the same code for an unknown product
        // below.
        assertEquals(902, awaitJson("Iab.onFailedToConsumeProduct(").getInt("statusCode"));
        EvraRenBridge.purchaseProductG4("gem999", "shield");
        assertEquals(902, awaitJson("Iab.onFailedToPurchaseProductEx(").getInt("statusCode"));

        // unbound, the store is gone until the next init
        EvraRenBridge.unbindService();
        // Runs the work unbinding posted on the main looper before the next query.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EvraRenBridge.queryInventoryForPendingList("gem100");
        // After unbinding, the inventory query fails with 951 until the next init.
        assertEquals(951, awaitJson("Iab.onFailedToQueryInventory(").getInt("statusCode"));
    }
}
