/*
 * Runs an Alipay purchase through a single shared instance. init stores the product, fee, payload
 * and result listener and clears the previous purchase's flags. show then builds a trade number
 * and opens AlipayPurchaseDialog. The dialog drives the inner listener, which flags completion
 * and, on close, either reports a cancel or asks the server for the receipt of that trade number.
 * Failed receipt requests repeat until mRetryCount reaches 3, and a confirmed receipt is
 * registered with GreyMarketManager and passed to mListener. init must come before show, since the
 * close handler calls mListener.
 */
package com.evraren.purchase.alipay;

import android.content.Context;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.greymarket.GreyMarketManager;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayPurchaseManager {
	private final String TAG = "EvraRenAlipayPurchaseManager";
	private static AlipayPurchaseManager sInstance = null;

	/**
	 * Trade number sent to the payment page and to the receipt query; set by show.
	 */
	private String mOutTradeId = null;
	private String mOrderId = null;
	private String mProductId = null;
	private String mFee = null;
	private String mDeveloperPayload = null;
	
	/**
	 * Set once the payment-result page starts loading; on close it chooses between the receipt
	 * check and a cancel.
	 */
	private boolean mIsCompletePurchase = false;
	/**
	 * Keeps a second close of the same purchase from requesting the receipt again.
	 */
	private boolean mIsNotCalledAlipayDialog = true;
	
	private int mRetryCount = 0;
	
	private Selvas.SelvasResponseListener mListener = null;
	
	public static AlipayPurchaseManager getInstance() {
		if (sInstance == null) {
			sInstance = new AlipayPurchaseManager();
		}
		return sInstance;
	}

	private AlipayPurchaseManager() {
	}
	
	public void init(Context context, String productId, String fee, String developerPayload, Selvas.SelvasResponseListener listener) {
		mProductId = productId;
		mFee = fee;
		mDeveloperPayload = developerPayload;
		mListener = listener;
		// a new purchase starts with none of the previous one's state
		mIsCompletePurchase = false;
		mIsNotCalledAlipayDialog = true;
		mRetryCount = 0;
	}
	
	public void show() {
		// The user id followed by the current time in milliseconds, e.g. user id "u1" at time 1234
		// gives "u11234".
		mOutTradeId = SelvasUserInfoClass.getInstance().getUserId() + String.valueOf(System.currentTimeMillis());
		mOrderId = Util.getMD5HashValue(mOutTradeId);
		
		Context context = InternalContext.getInstance().getApplicationContext();
		
		// Opens on the application context from InternalContext rather than on an activity.
		AlipayPurchaseDialog alipayDialog = new AlipayPurchaseDialog(context, mOutTradeId, mProductId, mFee, mEvraRenAlipayPurchaseListener);
		alipayDialog.show();
	}
	
	EvraRenAlipayPurchaseListener mEvraRenAlipayPurchaseListener = new EvraRenAlipayPurchaseListener() {
		@Override
		public void onReceivedAlipayCallback() {
			SelvasLog.d(TAG, "[onReceivedAlipayCallback]");
		}		
		
		@Override
		public void onCompleteAlipayPurchase() {
			SelvasLog.d(TAG, "[onCompleteAlipayPurchase] mIsCompletePurchase : " + mIsCompletePurchase);
			mIsCompletePurchase = true;
		}

		@Override
		public synchronized void onCloseAlipayDialog() {
			SelvasLog.d(TAG, "[onCloseAlipayDialog] mIsCompletePurchase : " + mIsCompletePurchase);
			SelvasLog.d(TAG, "[onCloseAlipayDialog] mIsNotCalledAlipayDialog : " + mIsNotCalledAlipayDialog);
			if (mIsCompletePurchase) {
				if (mIsNotCalledAlipayDialog) {
					mIsNotCalledAlipayDialog = false;
					/**
					 * getReceipt 수행
					 */
					Purchase purchase = null;
					JSONObject json = new JSONObject();
					
					try {
						Context context = InternalContext.getInstance().getApplicationContext();
						
						json.put("orderId", mOutTradeId);
						json.put("packageName", context.getPackageName());
						json.put("productId", mProductId);
						json.put("purchaseTime", System.currentTimeMillis());
						json.put("market", "SelvasMarket_IAP");
						json.put("developerPayload", mDeveloperPayload);
						json.put("purchaseState", 0);
						json.put("token", "");
					
						// Built from the JSON with an empty signature; if building the JSON
						// throws, purchase stays null and getReceipt still runs with it.
						purchase = new Purchase("inapp", json.toString(), "", null);
																
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					getReceipt(purchase);
				}
			} else {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("result", SelvasString.getString(SelvasString.se_str_CANCEL));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Without a completed payment, every close reports a cancel with HTTP 200 status
				// and the cancel error code.
				mListener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_CANCELE_REQUEST, jsonObject);				
			}
		}
	};

	private void getReceipt(final Purchase purchase) {
		JSONObject jsonObj = new JSONObject();
		JSONObject jsonParams = new JSONObject();

		try {
			jsonParams.put("order_id", mOutTradeId);
			
			jsonObj.put("object", Constants.ApiURL.ALIPAY_RECEIPT_URL);			
			jsonObj.put("argument", jsonParams);
			jsonObj.put("method", "GET");
			jsonObj.put("isAttachToken", false);
		} catch (JSONException e) {
		}

		// Asks the receipt endpoint about mOutTradeId without attaching a token; the response
		// handler chooses between success and retry.
		RequestHandler.getInstance().request(jsonObj, new ResponseListener() {
			@Override
			public void onResponse(String url, String param, int status,
					String response) {
				SelvasLog.d(TAG, "[getReceipt] status : " + status);

				int error = 0;
				JSONObject jsonResult = null;
				if (status == 200) {
					try {
						jsonResult = new JSONObject(response);

						// A missing error field counts as 3000, so only an explicit 1000 with
						// result true succeeds. Any other code, a false result, a non-200 status
						// or unparsable JSON leads to retryGetReceipt.
						error = jsonResult.optInt("error", 3000);
						jsonResult.remove("error");

						if (error == 1000) { // success
							boolean isSuccess = jsonResult.optBoolean("result");
							
							SelvasLog.d(TAG, "[getReceipt] mRetryCount : " + mRetryCount);
							SelvasLog.d(TAG, "[getReceipt] isSuccess : " + isSuccess);
							if (isSuccess) {
								JSONObject request = new JSONObject();
								Float.valueOf(mFee).floatValue();
								
								request.put("purchase_id", mOrderId);
								request.put("currency_code", "CNY");							
								
								sendPurchaseCallback(purchase);								
							} else {
								retryGetReceipt(purchase);								
							}
						} else {
							retryGetReceipt(purchase);						
						}

					} catch (JSONException e) {
						e.printStackTrace();
						
						retryGetReceipt(purchase);						
					}
				} else {
					retryGetReceipt(purchase);				
				}
			}
			
		});
	}
	
	private void retryGetReceipt(Purchase purchase) {
		mRetryCount++;
		// mRetryCount starts at 0 after init. The first failure makes it 1 and retries, the second
		// makes it 2 and retries, and the third makes it 3 and reports error 906. So at most three
		// receipt requests go out per purchase.
		if (mRetryCount < 3) {
			getReceipt(purchase);
		} else {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("result", SelvasString.getString(1));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mListener.onError(200, 906, jsonObject);
		}
	}
	
	private void sendPurchaseCallback(Purchase purchase) {
		/**
		 * [GreyMarket] : 구매 결제를 성공한 상품의 구매 정보를 등록
		 */
		GreyMarketManager.getInstance().addConsumeData(purchase);

		// The purchase has just been registered with GreyMarketManager, and the listener gets it
		// wrapped as result.purchase.
		JSONObject jsonResult = new JSONObject();
		JSONObject result = new JSONObject();
		try {
			result.put("purchase", purchase);
			jsonResult.put("result", result);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		mListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, jsonResult);
		
	}
	/**
	 * Callbacks fired by the dialog: completion when the result page starts, close on every
	 * dismiss, and callback when the callback URL starts.
	 */
	public interface EvraRenAlipayPurchaseListener {
		public void onCompleteAlipayPurchase();
		public void onCloseAlipayDialog();
		public void onReceivedAlipayCallback();
	}
}
