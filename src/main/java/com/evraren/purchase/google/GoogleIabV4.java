/*
 * Adapts the Play Billing BillingClient to the GoogleIab calls. connect builds the client with
 * this object as purchase listener and reports setup through the caller's listener. consume,
 * queryPurchases and querySkuDetails each start an async request and block on a GoogleIabTask
 * until its listener delivers the result, then return an int code. querySkuDetails caches library
 * SkuDetails by SKU, and launchPurchaseFlow only starts purchases for cached SKUs, so details must
 * be queried first; the outcome arrives in onPurchasesUpdated, which forwards it with the saved
 * request code to the SelvasIabHelper held by SelvasPayment.
 */
package com.evraren.purchase.google;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.purchase.SelvasPayment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class GoogleIabV4 implements GoogleIab, PurchasesUpdatedListener {
	private BillingClient mBillingClient;
	/**
	 * True only between a successful setup and a disconnect, dispose or new connect;
	 * isSupportSubscription checks it before querying the client.
	 */
	private boolean mConnected;
	/**
	 * Saved by launchPurchaseFlow and handed back in onPurchasesUpdated, so only the latest
	 * launch's code is reported.
	 */
	int mRequestCode;
	private String mDebugTag = "GoogleIabImpl";
	/**
	 * Cached subscription support: 0 not yet known, 1 supported, -1 not supported; reset to 0 by
	 * disposed.
	 */
	private int mSupportSubscript = 0;

	SelvasIabHelper mSelvasIabHelper;

	public GoogleIabV4() {
	}

	@Override
	public void connect(final SelvasIabHelper.OnIabSetupFinishedListener listener, Context context) {
		// Cleared first so isConnected reports false until this new client's setup succeeds.
		mConnected = false;
		// Registering this object routes the new client's purchase results to onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				logDebug("Billing service connected." + responseCode);
				int response = responseCode;
				String message = "";

				// Only an OK setup marks the connection usable; any other code is passed on
				// unchanged with the library's debug message.
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					mConnected = true;
					response = BillingClient.BillingResponseCode.OK;
					message = "Setup successful.";
				} else {
					message = billingResult.getDebugMessage();
				}

				// The listener is optional; with null, the outcome shows only through isConnected.
				if (listener != null)
					listener.onIabSetupFinished(new IabResult(response, message));
			}
			@Override
			public void onBillingServiceDisconnected() {
				mConnected = false;
				logDebug("Billing service disconnected.");
			}
		});
	}

	@Override
	public int consume(String purchaseToken, String itemType) {
		// Blocks until the consume listener fires; any exception while waiting maps to
		// IABHELPER_REMOTE_EXCEPTION.
		final GoogleIabTask task = new GoogleIabTask();

		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchaseToken)
						.build();

		// Consume asynchronously and wait for the listener to deliver the result.
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String outToken) {
				GoogleIabResponse response = new GoogleIabResponse(billingResult);
				task.onResult(response, null);
			}
		};
		mBillingClient.consumeAsync(consumeParams, listener);

		try {
			// Waits with no timeout; the code returned is the library's consume code.
			GoogleIabResponse response = task.get();
			return response.getResponseCode();
		} catch (Exception e) {
			return SelvasIabHelper.IABHELPER_REMOTE_EXCEPTION;
		}
	}

	@Override
	public int launchPurchaseFlow(String sku,
								  String itemType,
								  String obfuscatedAccountId,
								  String developerPayload,
								  int requestCode,
								  final Activity activity) {
		// Stored before launching so onPurchasesUpdated can report the purchase under this request
		// code.
		mRequestCode = requestCode;

		// Only details cached by an earlier successful querySkuDetails can be used; an unqueried
		// SKU returns -1012 without calling the library.
		com.android.billingclient.api.SkuDetails skuDetails = mSkuDetails.get(sku);
		if (skuDetails == null)
			return -1012;

		// The account id set here comes back on the purchase's AccountIdentifiers, where
		// queryPurchases reads it and Purchase splits it at '^' into game product id and
		// transaction id.
		BillingFlowParams purchaseParams =
				BillingFlowParams.newBuilder()
						.setSkuDetails(skuDetails)
						.setObfuscatedAccountId(obfuscatedAccountId)
						.build();

		// This code covers only opening the purchase screen; the purchase itself is reported later
		// to onPurchasesUpdated.
		BillingResult billingResult = mBillingClient.launchBillingFlow(activity, purchaseParams);
		return billingResult.getResponseCode();
	}

	@Override
	public int queryPurchases(String itemType,
							  String signatureBase64, String packageName, Inventory outInventory) {
		final int RESULT_CODE_SIGN_VERIFY_FAILED = -1003;
		final GoogleIabTask task = new GoogleIabTask();

		// Query purchases asynchronously and wait for the listener to deliver the result.
		PurchasesResponseListener listener = new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
				String purchaseData;
				String signature;
				String developerPayload;
				GoogleIabResponse response = new GoogleIabResponse(billingResult);

				// Only an OK response walks the list; any other code is passed through untouched.
				if (response.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					boolean error = false;
					for(com.android.billingclient.api.Purchase purchase: list){
						purchaseData = purchase.getOriginalJson();
						signature = purchase.getSignature();
						developerPayload = purchase.getDeveloperPayload();
						AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
						String obfuscatedAccountId = null;
						if (accountIdentifiers != null)
							obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();

						logDebug("V4 purchaseData: " + purchaseData);
						logDebug("V4 signature: " + signature);
						logDebug("V4 developerPayload: " + developerPayload);
						logDebug("V4 obfuscatedAccountId: " + obfuscatedAccountId);

						// Each purchase's JSON and signature are checked with signatureBase64;
						// only those that pass become Purchase objects in the inventory.
						if (Security.verifyPurchase(signatureBase64,
								purchaseData,
								signature)) {
							try {
								Purchase purchase1 = new Purchase(itemType, purchaseData, signature, obfuscatedAccountId);
								outInventory.addPurchase(purchase1);

								logDebug("Sku is owned: " + purchase.getSkus());
							} catch (JSONException | RuntimeException e) {
								// a purchase that cannot be read is skipped; the query still answers
								e.printStackTrace();
							}
						}
						else {
							logWarn("Purchase signature verification **FAILED**. Not adding item.");
							error = true;
						}
					}
					// One failure marks the whole query: with three purchases of which one fails,
					// two are still added and the call returns -1003.
					if(error)
						response.setResponseCode(RESULT_CODE_SIGN_VERIFY_FAILED);
				}

				// Reached for OK and non-OK responses alike, so the waiting caller in
				// queryPurchases is released.
				task.onResult(response, null);
			}
		};
		mBillingClient.queryPurchasesAsync(itemType, listener);

		try {
			GoogleIabResponse response = task.get();
			return response.getResponseCode();
		} catch (Exception e) {
			// An interrupt or other exception while waiting gives -1001.
			return -1001;
		}
	}

	@Override
	public int querySkuDetails(String itemType, ArrayList<String> skuList, String packageName, Inventory outInventory) {
		// If there are no item SKUs, early exit
		if (skuList.size() == 0) {
			logDebug("queryPrices: nothing to do because there are no SKUs.");
			return BillingClient.BillingResponseCode.OK;
		}
		logDebug("querySkuDetails packageName : " + packageName);
		logDebug("querySkuDetails skuList Count : " + skuList.size());
		final GoogleIabTask task = new GoogleIabTask();

		SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> list) {
				GoogleIabResponse response = new GoogleIabResponse(billingResult);

				// Process the result.
				if (response.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// Each library entry is re-parsed from its JSON into this package's SkuDetails
					// for the inventory; an entry whose JSON fails to parse is logged and left
					// out.
					for (com.android.billingclient.api.SkuDetails details : list) {
						try {
							String json = details.getOriginalJson();
							SkuDetails skuDetails = new SkuDetails(itemType, json);
							logDebug("Got sku details: " + skuDetails);
							outInventory.addSkuDetails(skuDetails);
						} catch (JSONException e) {
							logError("json exception");
							e.printStackTrace();
						}
					}
				}
				// The library list is passed on so the waiting thread can cache it for
				// launchPurchaseFlow.
				task.onResult(response, list);
			}
		};

		SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
		skuDetailsParamsBuilder.setSkusList(skuList).setType(itemType);
		mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), listener);

		try {
			GoogleIabResponse response = task.get();
			int responseCode = response.getResponseCode();
			if (responseCode == BillingClient.BillingResponseCode.OK) {
				// Caching runs on the calling thread after the wait and only for OK; a SKU seen
				// again replaces its older entry, so the map keeps the latest details per SKU.
				List<com.android.billingclient.api.SkuDetails> skuDetailsList = task.getSkuDetailsList();
				if (skuDetailsList != null) {
					for (com.android.billingclient.api.SkuDetails details : skuDetailsList) {
						mSkuDetails.put(details.getSku(), details);
					}
				}
			}
			return responseCode;
		} catch (Exception e) {
			// Any exception while waiting maps to IABHELPER_REMOTE_EXCEPTION, and nothing is
			// cached.
			return SelvasIabHelper.IABHELPER_REMOTE_EXCEPTION;
		}
	}

	@Override
	public void disposed(Context context) {
		// Resetting the cache makes isSupportSubscription ask again after a later connect.
		mSupportSubscript = 0;
		mConnected = false;
		if (mBillingClient != null) {
			mBillingClient.endConnection();
		}
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	@Override
	public boolean isSupportSubscription() {
		// The answer is fetched at most once per connection. While disconnected nothing is cached
		// and false is returned, so a call made before setup returns false and a later call asks
		// the client.
		if (mSupportSubscript == 0) {
			if (isConnected()) {
				BillingResult billingResult =
						mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
					mSupportSubscript = 1;
				else
					mSupportSubscript = -1;
			}
		}
		return (mSupportSubscript == 1);
	}

	/**
	 * Library SkuDetails by SKU, filled by querySkuDetails and read by launchPurchaseFlow;
	 * disposed does not clear it.
	 */
	Map<String, com.android.billingclient.api.SkuDetails> mSkuDetails = new HashMap<String, com.android.billingclient.api.SkuDetails>();

	private void logDebug(String msg) {
		SelvasLog.d(mDebugTag, msg);
	}

	private void logError(String msg) {
		SelvasLog.e(mDebugTag, "In-app billing error: " + msg);
	}

	private void logWarn(String msg) {
		SelvasLog.w(mDebugTag, "In-app billing warning: " + msg);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
		// A null result is logged and dropped, so the helper is not called.
		if (billingResult == null) {
			logDebug("onPurchasesUpdated: null BillingResult");
			return;
		}

		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		logDebug(String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));

		// SelvasIabHelper instance managed in SelvasPayment class
		mSelvasIabHelper = SelvasPayment.INSTANCE.getSelvasIabHelper();
		if (mSelvasIabHelper != null)
			mSelvasIabHelper.handleActivityResultV4(mRequestCode, responseCode, list);

		switch (responseCode) {
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				logDebug("onPurchasesUpdated: The user already owns this item");
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				logDebug("onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration."
						+ " If you are just getting started, make sure you have configured the application correctly in the"
						+ " Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
				break;
			default:
				break;
		}
	}
}
