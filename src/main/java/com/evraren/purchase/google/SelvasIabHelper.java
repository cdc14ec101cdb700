/*
 * Wraps a GoogleIab store connection for the SDK. startSetup connects first. Inventory queries and
 * consumes then go through runAsync onto a new worker thread and post their listener call to the
 * main looper through deliver. launchPurchaseFlow opens the store screen, and
 * handleActivityResultV4 completes it later. A single busy flag, set by flagStartAsync and cleared
 * by flagEndAsync, keeps operations one at a time, so a second start throws IllegalStateException.
 * After dispose, the calls that check the helper throw, and results still on their way are
 * dropped.
 */
package com.evraren.purchase.google;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.evraren.internal.util.SelvasLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Drives the store layer GoogleIab for SelvasPayment and SelvasPurchaseActivity. The store calls
 * block until the store answers, so they run on a worker thread and their results come back on the
 * main thread; one operation runs at a time.
 */
public class SelvasIabHelper {
    private static final String TAG = "SelvasIabHelper";

    public static final String ITEM_TYPE_INAPP = BillingClient.SkuType.INAPP;
    public static final String ITEM_TYPE_SUBS = BillingClient.SkuType.SUBS;

    /**
     * Negative codes the helper produces itself, kept apart from the store's response codes. Like
     * every non-zero code, IabResult reports them as failures.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private final Context mContext;
    private final String mSignatureBase64;
    private final GoogleIab mGoogleIab = new GoogleIabV4();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * mSetupDone gates every operation through checkSetupDone. mDisposed is checked by
     * checkNotDisposed and again when a result reaches the main thread.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * The busy flag and the name of the running operation; the name is used only in messages and
     * logs. Both are changed only inside synchronized methods.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /**
     * State of the one purchase flow in progress, set by launchPurchaseFlow and read by
     * handleActivityResultV4. A null listener means no flow is waiting for an answer.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public SelvasIabHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no Activity beyond that
        // Activity's own life.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Setting up twice throws. A failed setup leaves mSetupDone false, so startSetup may be
        // called again.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mGoogleIab.connect(new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Success counts only if dispose was not called while connecting. The caller's
                // listener hears the result either way.
                mSetupDone = result.isSuccess() && !mDisposed;
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        }, mContext);
    }

    public boolean subscriptionsSupported() {
        checkNotDisposed();
        return mGoogleIab.isSupportSubscription();
    }

    /**
     * Clearing the purchase listener makes a late store answer find no pending flow, so
     * handleActivityResultV4 returns false. The busy flag is left as it is.
     */
    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
        mGoogleIab.disposed(mContext);
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    public synchronized void flagEndAsync() {
        SelvasLog.d(TAG, "Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private synchronized void flagStartAsync(String operation) {
        // A second start, for example a consume while an inventory query runs, throws here on the
        // caller's thread before any work begins.
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /** Runs work on a worker thread; the work ends with deliver(). */
    private void runAsync(String operation, Runnable work) {
        // The flag is taken on the caller's thread before the thread starts, so a rejected
        // operation never spawns a thread.
        flagStartAsync(operation);
        new Thread(work, "SelvasIabHelper-" + operation).start();
    }

    /** Ends the running operation and hands its result to the main thread, unless the helper was disposed. */
    private void deliver(final Runnable result) {
        // The flag is cleared on the worker thread before the result is posted, so another
        // operation can start before this result's listener has run.
        flagEndAsync();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Results that arrive after dispose are dropped and their listener is never
                // called.
                if (!mDisposed) {
                    result.run();
                }
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        runAsync("refresh inventory", new Runnable() {
            @Override
            public void run() {
                // One Inventory is shared by the in-app and subscription passes, so both types end
                // up in the same maps.
                final Inventory inventory = new Inventory();
                // Starts as success and is replaced by the first failure. A failure in the
                // subscription pass still hands over the in-app entries already gathered.
                IabResult result = new IabResult(BillingClient.BillingResponseCode.OK, "Inventory refresh successful.");
                try {
                    queryType(ITEM_TYPE_INAPP, querySkuDetails, moreSkus, inventory);
                    // Subscription support is checked on the worker thread for each query, and the
                    // subscription pass is skipped where it is not supported.
                    if (mGoogleIab.isSupportSubscription()) {
                        queryType(ITEM_TYPE_SUBS, querySkuDetails, moreSkus, inventory);
                    }
                } catch (IabException e) {
                    result = e.getResult();
                } catch (Exception e) {
                    // Any other exception, unchecked ones included, becomes
                    // IABHELPER_REMOTE_EXCEPTION carrying the exception's message.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e.getMessage());
                }
                final IabResult finalResult = result;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onQueryInventoryFinished(finalResult, inventory);
                        }
                    }
                });
            }
        });
    }

    private void queryType(String itemType, boolean querySkuDetails, List<String> moreSkus, Inventory inventory)
            throws Exception {
        // Owned purchases of this type are added to the shared inventory. A non-OK code stops the
        // whole refresh through IabException.
        int response = mGoogleIab.queryPurchases(itemType, mSignatureBase64, mContext.getPackageName(), inventory);
        if (response != BillingClient.BillingResponseCode.OK) {
            throw new IabException(response, "Error refreshing inventory (querying owned items).");
        }
        if (querySkuDetails) {
            ArrayList<String> skus = new ArrayList<String>();
            // By the subscription pass the inventory already holds the in-app purchases, so only
            // SKUs of this type are kept. Example: in-app purchases A and B with moreSkus [B, C]
            // give [A, B, C], with B listed once.
            for (Purchase purchase : inventory.getAllPurchases()) {
                if (itemType.equals(purchase.getItemType()) && !skus.contains(purchase.getSku())) {
                    skus.add(purchase.getSku());
                }
            }
            // moreSkus may be null. Its SKUs are queried even when none of them is owned.
            if (moreSkus != null) {
                for (String sku : moreSkus) {
                    if (!skus.contains(sku)) {
                        skus.add(sku);
                    }
                }
            }
            // The list can be empty when nothing is owned and moreSkus is null or empty; it is
            // passed on as is.
            response = mGoogleIab.querySkuDetails(itemType, skus, mContext.getPackageName(), inventory);
            if (response != BillingClient.BillingResponseCode.OK) {
                throw new IabException(response, "Error refreshing inventory (querying prices of items).");
            }
        }
    }

    /**
     * Blocks until the store answers, so it is only called from runAsync work. The SKU is named in
     * the message whether the consume succeeds or fails.
     */
    private IabResult consume(Purchase purchase) {
        int response = mGoogleIab.consume(purchase.getToken(), purchase.getItemType());
        if (response == BillingClient.BillingResponseCode.OK) {
            return new IabResult(response, "Successful consume of sku " + purchase.getSku());
        }
        return new IabResult(response, "Error consuming sku " + purchase.getSku());
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        runAsync("consume", new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Consumes one purchase after another on a single worker thread. The results line up by index
     * with the purchases, and one failure does not stop the rest. An empty list gives back two
     * empty lists.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        runAsync("consume", new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts the store's purchase screen. The payload ("gameProductId^transactionId") goes to the
     * store as the obfuscated account id, which the purchase carries back.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        checkSetupDone("launchPurchaseFlow");
        // Holds the busy flag until the store answers through handleActivityResultV4, or releases
        // it at once below if the screen cannot be opened.
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mPurchasingItemType = itemType;
        int response = mGoogleIab.launchPurchaseFlow(sku, itemType, payload, payload, requestCode, activity);
        // On failure the flag and the listener are cleared here. The listener is then called at
        // once on the caller's thread with a null purchase.
        if (response != BillingClient.BillingResponseCode.OK) {
            flagEndAsync();
            mPurchaseListener = null;
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            }
        }
    }

    /** The store's answer to the purchase flow, from GoogleIabV4.onPurchasesUpdated. */
    public boolean handleActivityResultV4(int requestCode, int responseCode,
                                          List<com.android.billingclient.api.Purchase> purchases) {
        // An answer for another request code, or with no flow pending (none started, already
        // answered or disposed), returns false without touching the busy flag.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and the flag ended before any callback. A listener that starts a
        // new purchase from inside its callback is therefore neither overwritten nor rejected as
        // busy.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        // A cancel is reported with the helper's own IABHELPER_USER_CANCELLED code instead of the
        // store's code.
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
            return true;
        }
        // An OK answer without any purchases is treated as an unknown response.
        if (purchases == null || purchases.isEmpty()) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "IAB returned no purchase data."), null);
            return true;
        }
        // Each purchase gets its own listener call. One answer with several purchases therefore
        // calls the listener several times, and a bad purchase does not block the others.
        for (com.android.billingclient.api.Purchase storePurchase : purchases) {
            String purchaseData = storePurchase.getOriginalJson();
            String signature = storePurchase.getSignature();
            // A purchase whose data and signature do not match the app key is reported as failed
            // and is never parsed.
            if (!Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + storePurchase.getSkus()), null);
                continue;
            }
            AccountIdentifiers ids = storePurchase.getAccountIdentifiers();
            try {
                // The item type comes from launchPurchaseFlow, not from the store's data. The
                // account id, null when absent, is where the payload comes back.
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, signature,
                        ids == null ? null : ids.getObfuscatedAccountId());
                listener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        }
        // Any OK answer with purchases counts as handled, even if every purchase failed
        // verification or parsing.
        return true;
    }
}
