/*
 * Tests store purchases in two ways. Galaxy Store purchases go through GalaxyStorePlugin, and the
 * IapHelper test helper controls which products exist and how payment ends. Grey-market Alipay
 * purchases go through GreyMarketManager and a WebView dialog. setUp initializes, logs in, resets
 * IapHelper, creates the plugin with the Unity object Gs and waits for onInit(true). Each Galaxy
 * result is read as a Unity message, and the message list is cleared afterwards so the next wait
 * cannot match an old one. The hub's recorded transaction requests show what the SDK registered
 * before and after each purchase.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.answer;
import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.awaitMessage;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.initializedUnityHost;
import static com.evraren.HubTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import com.evraren.purchase.greymarket.GreyMarketManager;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StorePurchasesTest {
    private Activity activity;

    @After
    public void tearDown() throws Exception {
        // The plugin is only exited if setUp got as far as starting it.
        if (galaxyStarted) {
            GalaxyStorePlugin.getInstance().exit();
        }
        com.evraren.HubTestSupport.settleDown();
    }

    /**
     * Set once setUp has created the plugin; it decides whether tearDown calls exit.
     */
    private boolean galaxyStarted;

    @Before
    public void setUp() throws Exception {
        activity = initializedUnityHost();
        login();
        // Clearing IapHelper means each test starts with no products and no payment result, which
        // is the case the unpaid test relies on.
        IapHelper.reset();
        GalaxyStorePlugin.initAndGet("Gs");
        galaxyStarted = true;
        GalaxyStorePlugin.getInstance().init(1);
        awaitMessage("Gs.onInit(true)");
    }

    private static String awaitGalaxy(String method) throws Exception {
        // The list is cleared after each result, so a repeated call such as a second consume has
        // to produce a new message.
        String m = awaitMessage("Gs." + method + "(");
        UnityPlayer.messages.clear();
        return m;
    }

    @Test
    public void withNothingSetTheGalaxyStoreAnswersUnpaid() throws Exception {
        GalaxyStorePlugin.getInstance().purchaseList("all");
        // With no product or payment result set, listing purchases fails with status -1000, and so
        // does buying.
        assertTrue(awaitGalaxy("onFailAPI").contains("errorStatus : -1000"));
        GalaxyStorePlugin.getInstance().purchaseProduct("gem100", "sword", true);
        assertTrue(awaitGalaxy("onFailAPI").contains("errorStatus : -1000"));
        // the transaction was registered before the store refused
        assertEquals("sword", last("/account/iap/v1/transaction").getJSONObject("args").getString("payload"));
    }

    /**
     * Returns the most recently recorded request on the path; with none recorded, the list lookup
     * throws.
     */
    private static JSONObject last(String path) {
        return hub().received(path).get(hub().received(path).size() - 1);
    }

    @Test
    public void aGalaxyPurchaseIsListedAndConsumedOnce() throws Exception {
        // The product has to exist and the payment result be set to 0 before buying; the
        // receiptData in the reply shows the purchase went through.
        IapHelper.addProduct("{\"mItemId\":\"gem100\",\"mItemPrice\":1.99,\"mCurrencyCode\":\"USD\"}");
        IapHelper.setPaymentResult(0);
        GalaxyStorePlugin.getInstance().productDetails("gem100");
        assertTrue(awaitGalaxy("onProductDetails").contains("gem100"));
        GalaxyStorePlugin.getInstance().purchaseProduct("gem100", "sword", true);
        String bought = awaitGalaxy("onPurchaseProduct");
        assertTrue(bought, bought.contains("receiptData"));
        GalaxyStorePlugin.getInstance().purchaseList("all");
        assertTrue(awaitGalaxy("onPurchaseList").contains("gem100"));

        GalaxyStorePlugin.getInstance().consumeProduct("gem100", true);
        awaitGalaxy("onConsumeProduct");
        // Consuming finishes the transaction at the hub asynchronously, so the test polls until
        // the finish answer's error is 1000.
        assertTrue(await(() -> last("/account/iap/v1/transaction/finish").optJSONObject("answer").optInt("error") == 1000));
        GalaxyStorePlugin.getInstance().consumeProduct("gem100", true);
        // A second consume of the same item fails with -102, so each purchase can only be consumed
        // once.
        assertTrue(awaitGalaxy("onFailAPI").contains("errorStatus : -102"));
    }

    @Test
    public void aConsumeTheStoreRefusesIsReportedAsFailed() throws Exception {
        IapHelper.addProduct("{\"mItemId\":\"gem500\",\"mItemPrice\":4.99,\"mCurrencyCode\":\"USD\"}");
        IapHelper.setPaymentResult(0);
        GalaxyStorePlugin.getInstance().purchaseProduct("gem500", "shield", true);
        awaitGalaxy("onPurchaseProduct");
        // Resetting after the purchase leaves the consume with no store to answer it.
        IapHelper.reset(); // the store is gone
        GalaxyStorePlugin.getInstance().consumeProduct("gem500", true);
        assertTrue(awaitGalaxy("onFailAPI").contains("errorStatus : -1000"));
    }

    /** Buys a grey-market product with Alipay; paid says whether a test pays the order. */
    private JSONObject buyWithAlipay(String productId, boolean paid) throws Exception {
        // Resetting the shadow dialogs makes sure getLatestDialog can only return this purchase's
        // dialog, which matters when two purchases run in a row. The method waits for the dialog
        // and reads the URL its WebView loaded. When paid is true, it marks the order paid at the
        // hub by out_trade_no and reports the payment-result page to the WebView client.
        // Dismissing the dialog then ends the purchase, and the listener's code is returned.
        ShadowDialog.reset();
        java.util.concurrent.atomic.AtomicReference<JSONObject> result = new java.util.concurrent.atomic.AtomicReference<>();
        GreyMarketManager.getInstance().purchaseAlipay(activity, productId, "pay-" + productId, new com.evraren.api.Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int http, int code, JSONObject json) {
                set(code);
            }

            @Override
            public void onError(int http, int code, JSONObject json) {
                set(code);
            }

            // Both listener paths store only the result code, wrapped in JSON so the test can wait
            // for it.
            private void set(int code) {
                try {
                    result.set(new JSONObject().put("code", code));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(activity.getResources().getIdentifier("evraren_event_list_webview", "id", activity.getPackageName()));
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.contains("/account/iap/v1/alipay/api"));
        if (paid) {
            hub().payAlipayOrder(Uri.parse(url).getQueryParameter("out_trade_no"));
            // Starting the payment-result page is the signal the dialog's WebView client receives
            // that the order was paid.
            shadowOf(page).getWebViewClient().onPageStarted(page, "https://alipay.test/asyn_payment_result.htm", null);
        }
        dialog.dismiss();
        assertTrue(await(() -> result.get() != null));
        return result.get();
    }

    @Test
    public void twoAlipayPurchasesInARowEachCallBack() throws Exception {
        // answer turns the listener call into JSON; ok must be true before any purchase is tried.
        JSONObject products = answer(l -> GreyMarketManager.getInstance().queryInventory(l));
        assertTrue(products.toString(), products.getBoolean("ok"));

        // An unpaid order ends with code 906 and a paid one with 1000, and each purchase reports
        // through its own listener.
        assertEquals(906, buyWithAlipay("gem100", false).getInt("code"));
        assertEquals(1000, buyWithAlipay("gem500", true).getInt("code"));
    }
}
