/*
 * Wraps the Samsung in-app purchase helper for a game SDK, turning store callbacks into JSON
 * results delivered through GalaxyStoreListener. init must run first: it picks the operation mode,
 * obtains the IapHelper and creates the Inventory, and each public store call reports an init or
 * inventory error while those are null. purchaseList and purchaseProduct fill the Inventory with
 * owned and purchased items. consumeProduct then reads the Inventory to find the purchase id and
 * the tId carried in the developer payload. Purchases are bracketed by two server requests:
 * registerTransaction runs before payment and supplies the tId, and finishTransaction runs when
 * the item is consumed.
 */
package com.evraren.samsung;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.Base64;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;
import com.evraren.purchase.SelvasPayment;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enum singleton: all state lives in INSTANCE's fields plus the static operation mode, so every
 * caller shares one helper, one inventory and one context.
 */
@SuppressWarnings("unused")
public enum EvraRenGalaxyStore {
	INSTANCE;

	/**
	 * Keys of the developer payload JSON that purchaseProduct attaches to a payment and
	 * getSelvasTids reads back from the stored item.
	 */
	public static final String GAME = "game";
	public static final String HUB = "hub";
	public static final String T_ID = "tId";

	/**
	 * Static and set by init; it starts in test mode and keeps its last value when init receives
	 * an env other than 0, 1 or -1.
	 */
	private static HelperDefine.OperationMode IAP_MODE = HelperDefine.OperationMode.OPERATION_MODE_TEST;
	private static final String TAG = "EvraRenGalaxyStore";
	private static final String VERSION = "1.5";
	private IapHelper mIapHelper = null;
	/**
	 * Local record of owned and purchased items, looked up by item id; consumeProduct removes
	 * entries, and exit drops the whole object.
	 */
	private Inventory mInventory = null;
	private Context mContext = null;

	/**
	 * Drops the context and inventory and disposes the helper; it returns false, changing nothing,
	 * if init never obtained a helper.
	 */
	public boolean exit() {
		if (mIapHelper == null) {
			SelvasLog.d(TAG, "inapp 초기화 오류");
			return false;
		}
		mContext = null;
		mInventory = null;
		mIapHelper.dispose();
		return true;
	}

	/**
	 * Maps env to an operation mode: 0 gives production, 1 test, -1 test-failure, and any other
	 * value leaves the previous mode. The context is kept for the log and cache helpers; a null
	 * helper returns false before the mode is applied or the inventory created.
	 */
	public boolean init(Context context, int env) {
		switch (env) {
			case 0:
				IAP_MODE = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
				break;
			case 1:
				IAP_MODE = HelperDefine.OperationMode.OPERATION_MODE_TEST;
				break;
			case -1:
				IAP_MODE = HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
				break;
			default:
				break;
		}
		this.mContext = context;
		mIapHelper = IapHelper.getInstance(context);
		if (mIapHelper == null) {
			SelvasLog.d(TAG, "inapp 초기화 오류");
			return false;
		}
		mIapHelper.setOperationMode(IAP_MODE);
		mInventory = new Inventory();

		return true;
	}

	/**
	 * Asks the store for the products in itemGroupId and wraps each product's own JSON into
	 * {"result":{"productList":[...]}}.
	 */
	public void productDetails(String itemGroupId, final GalaxyStoreListener listener) {
		SelvasLog.d(TAG, "productDetails");
		if (mIapHelper == null) {
			SelvasLog.d(TAG, "inapp 초기화 오류");
			listener.onError(ErrorMsg.SUCCESS_CODE, ErrorMsg.INIT_ERROR_CODE);
			return;
		}
		mIapHelper.getProductsDetails(itemGroupId, new OnGetProductsDetailsListener() {
			@Override
			public void onGetProducts(ErrorVo _errorVo, ArrayList<ProductVo> productListVo) {
				SelvasLog.d(TAG, "ErrorVo : " + _errorVo.dump());
				JSONObject jsonObject = new JSONObject();
				JSONObject jsonResult = new JSONObject();
				JSONArray productListJsonArray = new JSONArray();

				try {
					for (ProductVo vo : productListVo) {
						JSONObject productJsonObject = new JSONObject(vo.getJsonString());
						productListJsonArray.put(productJsonObject);
					}
					jsonResult.put("productList", productListJsonArray);
					jsonObject.put("result", jsonResult);
				} catch (JSONException e) {
					SelvasLog.d(TAG, e.toString());
				}

				// onSuccess is called whatever the store reported; callers tell failure from
				// success by the errorCode argument, which is the store's own code.
				listener.onSuccess(ErrorMsg.SUCCESS_CODE, _errorVo.getErrorCode(), jsonObject);
			}
		});
	}

	/**
	 * Fetches the items the user owns, records each in the inventory so a later consumeProduct can
	 * find it, and returns them as {"result":{"owned":[...]}}.
	 */
	public void purchaseList(String itemGroupId, final GalaxyStoreListener listener) {
		SelvasLog.d(TAG, "purchaseList");
		if (mIapHelper == null) {
			SelvasLog.d(TAG, "inapp 초기화 오류");
			listener.onError(ErrorMsg.SUCCESS_CODE, ErrorMsg.INIT_ERROR_CODE);
			return;
		}
		if (mInventory == null) {
			SelvasLog.d(TAG, "inventory 생성 오류");
			listener.onError(ErrorMsg.SUCCESS_CODE, ErrorMsg.INVENTORY_ERROR_CODE);
			return;
		}
		mIapHelper.getOwnedList(itemGroupId, new OnGetOwnedListListener() {
			@Override
			public void onGetOwnedProducts(ErrorVo _errorVo, ArrayList<OwnedProductVo> ownedList) {
				// Error code 0 is the store's success; any other code goes to onError unchanged,
				// and a missing ErrorVo is reported as ERRORVO_NULL_CODE.
				if (_errorVo != null && _errorVo.getErrorCode() == 0) {
					JSONArray purchaseListJsonArray = new JSONArray();
					try {
						for (OwnedProductVo item : ownedList) {
							mInventory.addOwned(item);
							JSONObject purchaseJsonObject = new JSONObject(item.getJsonString());
							// Each entry is the store's JSON plus the market name and a Base64
							// receipt built by makeSelvasReceipt.
							purchaseJsonObject.put("market", "SamsungApp_IAP");
							purchaseJsonObject.put("receiptData", makeSelvasReceipt(item));
							purchaseListJsonArray.put(purchaseJsonObject);
						}
						JSONObject jsonObject = new JSONObject();
						JSONObject jsonResult = new JSONObject();
						jsonResult.put("owned", purchaseListJsonArray);
						jsonObject.put("result", jsonResult);
						listener.onSuccess(ErrorMsg.SUCCESS_CODE, SelvasError.RESULT_CODE_SUCCESS, jsonObject);
					} catch (JSONException e) {
						SelvasLog.d(TAG, e.toString());
					}
				} else {
					if (_errorVo != null) {
						listener.onError(ErrorMsg.SUCCESS_CODE, _errorVo.getErrorCode());
					} else {
						listener.onError(ErrorMsg.SUCCESS_CODE, ErrorMsg.ERRORVO_NULL_CODE);
					}
				}
			}
		});
	}

	/**
	 * Registers a transaction with the server first, then starts the store payment with a
	 * developer payload holding the game product id, the market product id and the tId. On store
	 * success the purchase is added to the inventory and returned as
	 * {"result":{"purchase":{...}}}. A failed registration ends the call with
	 * TRANSACTION_REGIST_ERROR_CODE, and no payment is started.
	 */
	public void purchaseProduct(final String marketProductId, final String gameProductId, boolean isConsumableItem, final GalaxyStoreListener listener) {
		SelvasLog.d(TAG, "purchaseProduct");
		if (mIapHelper == null) {
			SelvasLog.d(TAG, "inapp 초기화 오류");
			listener.onError(ErrorMsg.SUCCESS_CODE, ErrorMsg.INIT_ERROR_CODE);
			return;
		}
		if (mInventory == null) {
			SelvasLog.d(TAG, "inventory 생성 오류");
			listener.onError(ErrorMsg.SUCCESS_CODE, ErrorMsg.INVENTORY_ERROR_CODE);
			return;
		}

		// The market product id fills both the marketProductId and gameProductId parameters, and
		// the game product id is sent as the payload.
		registerTransaction(marketProductId, marketProductId, gameProductId, new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int statusCode, int apiCode, JSONObject jsonResult) {
				SelvasLog.d(TAG, "registerTransaction success");
				// The server's "result" becomes the tId; when that key is absent, a local id is
				// made as the MD5 of the device UDID, an underscore and the current time in
				// milliseconds.
				final String tId = jsonResult.optString("result", Util.getMD5HashValue(DeviceUtils.getInstance().getUdid() + "_" + System.currentTimeMillis()));
				JSONObject developerPayload = new JSONObject();
				try {
					developerPayload.put(GAME, gameProductId);
					developerPayload.put(HUB, marketProductId);
					developerPayload.put(T_ID, tId);
				} catch (JSONException e) {
					SelvasLog.d(TAG, e.toString());
				}

				// The purchase-start log is sent before the store payment opens, so it is recorded
				// even when the payment later fails.
				EvraRenGalaxyStoreLogHelper.INSTANCE.sendPurchaseStart(mContext, marketProductId, marketProductId, tId);
				mIapHelper.startPayment(marketProductId, developerPayload.toString(), isConsumableItem, new OnPaymentListener() {

					@Override
					public void onPayment(ErrorVo _errorVo, PurchaseVo purchaseVo) {
						if (_errorVo != null) {
							if (_errorVo.getErrorCode() == 0) {
								// Recording the purchase here lets consumeProduct find its
								// purchase id and pass-through payload without another owned-list
								// call.
								mInventory.addPurchase(purchaseVo);
								EvraRenGalaxyStoreLogHelper.INSTANCE.sendPurchase(mContext, marketProductId, marketProductId, purchaseVo.getItemPrice().toString());
								try {
									JSONObject jsonObject = new JSONObject();
									JSONObject purchaseJsonObject = new JSONObject(purchaseVo.getJsonString());
									purchaseJsonObject.put("market", "SamsungApp_IAP");
									purchaseJsonObject.put("receiptData", makeSelvasReceipt(purchaseVo));
									JSONObject jsonResult = new JSONObject();
									jsonResult.put("purchase", purchaseJsonObject);
									jsonObject.put("result", jsonResult);

									listener.onSuccess(ErrorMsg.SUCCESS_CODE, _errorVo.getErrorCode(), jsonObject);

								} catch (JSONException e) {
									SelvasLog.d(TAG, e.toString());
								}
							} else {
								listener.onError(ErrorMsg.SUCCESS_CODE, _errorVo.getErrorCode());
							}
						} else {
							listener.onError(ErrorMsg.SUCCESS_CODE, ErrorMsg.ERRORVO_NULL_CODE);
						}
					}
				});

			}

			@Override
			public void onError(int statusCode, int apiCode, JSONObject err) {
				listener.onError(ErrorMsg.SUCCESS_CODE, ErrorMsg.TRANSACTION_REGIST_ERROR_CODE);
			}
		});

	}

	/**
	 * Reports the item's tId to the server as finished, then consumes the store purchase whose id
	 * the inventory holds for itemId. On success the item leaves the inventory and the consume
	 * results are returned as {"result":{"consumeList":[...]}}. The consumable flag is only passed
	 * to the end-of-purchase log.
	 */
	public void consumeProduct(final String itemId, final boolean consumable, final GalaxyStoreListener listener) {
		SelvasLog.d(TAG, "consumeProduct");
		if (mIapHelper == null) {
			SelvasLog.d(TAG, "inapp 초기화 오류");
			listener.onError(ErrorMsg.SUCCESS_CODE, ErrorMsg.INIT_ERROR_CODE);
			return;
		}
		if (mInventory == null) {
			SelvasLog.d(TAG, "inventory 생성 오류");
			listener.onError(ErrorMsg.SUCCESS_CODE, ErrorMsg.INVENTORY_ERROR_CODE);
			return;
		}

		// The finish request's answer is only logged and does not change the outcome of the
		// consume below; when the inventory holds no payload for itemId, the tId array sent is
		// empty.
		finishTransaction(getSelvasTids(new String[]{itemId}), new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int statusCode, int apiCode, JSONObject jsonResult) {
			}

			@Override
			public void onError(int statusCode, int apiCode, JSONObject err) {
				if (err != null) {
					SelvasLog.d(TAG, "finishTransaction onError : " + err.toString());
				}
			}
		});

		String purchaseID = getPurchaseID(itemId);
		// Null means neither purchaseList nor purchaseProduct has recorded this item since init,
		// so there is no purchase id to consume.
		if (purchaseID == null) {
			SelvasLog.d(TAG, "구매 정보를 불러 올 수 없습니다");
			listener.onError(ErrorMsg.SUCCESS_CODE, ErrorMsg.CONSUME_ERROR_CODE);
			return;
		}
		mIapHelper.consumePurchasedItems(purchaseID, new OnConsumePurchasedItemsListener() {


			@Override
			public void onConsumePurchasedItems(ErrorVo _errorVo, ArrayList<ConsumeVo> consumeVoList) {
				// Only a consume the store confirmed (error code 0) removes the item and ends the
				// purchase; any other answer is reported as an error.
				if (_errorVo == null || _errorVo.getErrorCode() != 0) {
					listener.onError(ErrorMsg.SUCCESS_CODE, _errorVo == null ? ErrorMsg.ERRORVO_NULL_CODE : _errorVo.getErrorCode());
					return;
				}
				// 소모된 항목을 로컬 인벤토리에서 제거
				if (mInventory.getOwned(itemId) != null) {
					mInventory.eraseOwned(itemId);
				}
				if (mInventory.getPurchase(itemId) != null) {
					mInventory.erasePurchase(itemId);
				}
				EvraRenGalaxyStoreLogHelper.INSTANCE.sendPurchaseEnd(mContext, consumable, itemId, itemId);
				JSONObject jsonObject = new JSONObject();
				JSONObject jsonResult = new JSONObject();
				JSONArray consumeListJsonArray = new JSONArray();

				try {
					for (ConsumeVo vo : consumeVoList) {
						JSONObject consumeJsonObject = new JSONObject(vo.getJsonString());
						consumeListJsonArray.put(consumeJsonObject);
					}
					jsonResult.put("consumeList", consumeListJsonArray);
					jsonObject.put("result", jsonResult);
				} catch (JSONException e) {
					SelvasLog.d(TAG, e.toString());
				}

				listener.onSuccess(ErrorMsg.SUCCESS_CODE, _errorVo.getErrorCode(), jsonObject);
			}
		});
	}

	/**
	 * Looks in the owned items first and then in this session's purchases, returning the first
	 * purchase id found, or null when the item is in neither. It needs the inventory that init
	 * creates.
	 */
	public String getPurchaseID(String itemId) {
		OwnedProductVo ownedVo = mInventory.getOwned(itemId);
		if (ownedVo != null) {
			return ownedVo.getPurchaseId();
		}

		PurchaseVo purchaseVo = mInventory.getPurchase(itemId);
		if (purchaseVo != null) {
			return purchaseVo.getPurchaseId();
		}

		return null;
	}

	/**
	 * Posts a transaction registration for the current app, user and device. A 200 response whose
	 * "error" is 1000 goes to onSuccess. Any other "error", or 40 when the field is missing, goes
	 * to onError with the parsed body. A non-200 status goes to onError with code 600 and the raw
	 * body wrapped as {"result": body}.
	 */
	public static void registerTransaction(final String marketProductId, String gameProductId, String payload, final Selvas.SelvasResponseListener listener) {
		JSONObject reqJson = new JSONObject();
		JSONObject headerJson = new JSONObject();
		JSONObject argJson = new JSONObject();

		try {
			// Both server requests in this class send this same profile header.
			headerJson.put("x-profile", "v1n");

			argJson
					.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId())
					.put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId())
					.put("market_product_id", marketProductId)
					.put("udid", DeviceUtils.getInstance().getUdid())
					.put("market", SelvasAppInfoClass.getInstance().getStoreType())
					.put("game_product_id", gameProductId)
					.put("payload", payload);

			reqJson
					.put("object", Constants.ApiURL.TRANSACTION_URL)
					.put("method", "POST")
					.put("argument", argJson)
					.put("header", headerJson);
		} catch (JSONException e) {
			SelvasLog.d(TAG, e.toString());
		}

		RequestHandler.getInstance().request(reqJson, new ResponseListener() {
			@Override
			public void onResponse(String method, String objectUrl, int statusCode, String result) {
				// Example: status 200 with body {"error":1000,"result":"t1"} calls onSuccess(200,
				// 1000, body), and purchaseProduct then uses "t1" as the tId.
				if (statusCode == 200) {
					try {
						JSONObject resObj = new JSONObject(result);
						int errorCode = resObj.optInt("error", 40);
						switch (errorCode) {
							case 1000:
								listener.onSuccess(statusCode, errorCode, resObj);
								break;
							default:
								listener.onError(statusCode, errorCode, resObj);
								break;
						}
					} catch (JSONException e) {
						SelvasLog.d(TAG, e.toString());
						// a body that is not JSON is no answer: error 600, as a failed request
						listener.onError(statusCode, 600, null);
					}
				} else {
					JSONObject errorObject = new JSONObject();
					try {
						errorObject.put("result", result);
					} catch (JSONException e) {
						SelvasLog.d(TAG, e.toString());
					}
					listener.onError(statusCode, 600, errorObject);
				}
			}
		});
	}

	/**
	 * Posts the given transaction ids to the finish endpoint and sorts the answer exactly as
	 * registerTransaction does: 1000 is success, a missing code counts as 40, and a non-200 status
	 * gives 600.
	 */
	public static void finishTransaction(JSONArray transactionIdArray, final Selvas.SelvasResponseListener listener) {
		JSONObject reqJson = new JSONObject();
		JSONObject headerJson = new JSONObject();
		JSONObject argJson = new JSONObject();

		try {
			headerJson.put("x-profile", "v1n");

			argJson
					.put("transaction_ids", transactionIdArray);

			reqJson
					.put("object", Constants.ApiURL.FINISH_TRANSACTION_URL)
					.put("method", "POST")
					.put("argument", argJson)
					.put("header", headerJson);
		} catch (JSONException e) {
			SelvasLog.d(TAG, e.toString());
		}

		RequestHandler.getInstance().request(reqJson, new ResponseListener() {
			@Override
			public void onResponse(String method, String objectUrl, int statusCode, String result) {
				if (statusCode == 200) {
					try {
						JSONObject resObj = new JSONObject(result);
						int errorCode = resObj.optInt("error", 40);
						switch (errorCode) {
							case 1000:
								listener.onSuccess(statusCode, errorCode, resObj);
								break;
							default:
								listener.onError(statusCode, errorCode, resObj);
								break;
						}
					} catch (JSONException e) {
						SelvasLog.d(TAG, e.toString());
						// a body that is not JSON is no answer: error 600, as a failed request
						listener.onError(statusCode, 600, null);
					}
				} else {
					JSONObject errorObject = new JSONObject();
					try {
						errorObject.put("result", result);
					} catch (JSONException e) {
						SelvasLog.d(TAG, e.toString());
					}
					listener.onError(statusCode, 600, errorObject);
				}
			}
		});
	}

	@SuppressWarnings ("unused")
	private void checkRestReceiptInfo() {

		Map<String, ?> restReceiptMap = EvraRenGalaxyStoreCacheHelper.INSTANCE.getReceiptForServer(mContext);

		for (Map.Entry<String, ?> eSet : restReceiptMap.entrySet()) {
			String payload = (String) eSet.getValue();
			try {
				new JSONObject(payload);
			} catch (JSONException e) {
				SelvasLog.d(TAG, e.toString());
			}
		}
	}

	@SuppressWarnings ("unused")
	private void registerReceipt(final String marketProductId, String receiptData, final ResponseListener callbackListener) {
		SelvasPayment.registerReceipt(receiptData, new ResponseListener() {
			@Override
			public void onResponse(String method, final String objectUrl, int statusCode, String result) {
				if (checkRequestSuccess(statusCode, result)) {
					EvraRenGalaxyStoreCacheHelper.INSTANCE.deleteReceiptForServer(mContext, marketProductId);
				}

				if (callbackListener != null) {
					callbackListener.onResponse(method, objectUrl, statusCode, result);
				}
			}
		});
	}

	/**
	 * Builds the server receipt for a new purchase from the client id, the user id and the store
	 * purchase id as receiptData. It adds one product entry whose market and game product ids are
	 * both the store item id and whose amount and amount_str both hold the price. The JSON text is
	 * Base64-encoded, and null is returned if the JSON cannot be built.
	 */
	private String makeSelvasReceipt(PurchaseVo purchaseVo) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
			jsonObject.put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId());
			jsonObject.put("channel", "");
			jsonObject.put("receiptData", purchaseVo.getPurchaseId());
			JSONObject productObject = new JSONObject();
			productObject.put("order_id", purchaseVo.getPaymentId());
			productObject.put("market_product_id", purchaseVo.getItemId());
			productObject.put("game_product_id", purchaseVo.getItemId());
			productObject.put("amount", purchaseVo.getItemPrice());
			productObject.put("amount_str", purchaseVo.getItemPrice());
			productObject.put("currency", purchaseVo.getCurrencyCode());
			JSONArray disArray = new JSONArray();
			disArray.put(productObject);
			jsonObject.put("products", disArray);
			jsonObject.put("market", "samsung");
			jsonObject.put("payload", "");
			String originalJson = jsonObject.toString();
			// getBytes() with no argument encodes in the platform default charset before Base64.
			byte[] receiptBytes = originalJson.getBytes();
			String encodedReceiptData = Base64.encode(receiptBytes);
			return encodedReceiptData;
		} catch (JSONException e) {
			SelvasLog.d(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Same receipt layout as the PurchaseVo version, built from an owned item, so receipts from
	 * purchaseList and purchaseProduct have the same shape.
	 */
	private String makeSelvasReceipt(OwnedProductVo ownedProductVo) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
			jsonObject.put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId());
			jsonObject.put("channel", "");
			jsonObject.put("receiptData", ownedProductVo.getPurchaseId());
			JSONObject productObject = new JSONObject();
			productObject.put("order_id", ownedProductVo.getPaymentId());
			productObject.put("market_product_id", ownedProductVo.getItemId());
			productObject.put("game_product_id", ownedProductVo.getItemId());
			productObject.put("amount", ownedProductVo.getItemPrice());
			productObject.put("amount_str", ownedProductVo.getItemPrice());
			productObject.put("currency", ownedProductVo.getCurrencyCode());
			JSONArray disArray = new JSONArray();
			disArray.put(productObject);
			jsonObject.put("products", disArray);
			jsonObject.put("market", "samsung");
			jsonObject.put("payload", "");
			String originalJson = jsonObject.toString();
			byte[] receiptBytes = originalJson.getBytes();
			String encodedReceiptData = Base64.encode(receiptBytes);
			return encodedReceiptData;
		} catch (JSONException e) {
			SelvasLog.d(TAG, e.toString());
		}
		return null;
	}

	private JSONObject cacheSelvasReceiptInfo(String payload, String marketProductId, String selvasReceiptData) {
		JSONObject receiptInfo = new JSONObject();
		try {
			receiptInfo.put("receiptData", selvasReceiptData);
			receiptInfo.put("gameProductId", payload);

			EvraRenGalaxyStoreCacheHelper.INSTANCE.setReceiptForClient(mContext, marketProductId, receiptInfo.toString());
			EvraRenGalaxyStoreCacheHelper.INSTANCE.setReceiptForServer(mContext, marketProductId, receiptInfo.toString());

		} catch (JSONException e) {
			SelvasLog.d(TAG, e.toString());
		}


		return receiptInfo;
	}

	/**
	 * True only for status 200 with a non-empty JSON body whose "error" is 1000; a missing "error"
	 * reads as 0, and an empty or unparseable body gives false.
	 */
	private boolean checkRequestSuccess(int statusCode, String resultBody) {
		boolean success = false;
		if (resultBody != null && !resultBody.isEmpty()) {
			try {
				JSONObject resBody = new JSONObject(resultBody);
				success = statusCode == 200 && resBody.optInt("error") == 1000;
			} catch (JSONException e) {
				SelvasLog.d(TAG, e.toString());
			}

		}
		return success;
	}

	/**
	 * Collects the tId from the developer payload of each item id, in input order, and skips items
	 * with no recorded payload or with a payload that is not JSON. Example: payload
	 * {"game":"g","hub":"m","tId":"t1"} stored for item "m" gives ["t1"].
	 */
	private JSONArray getSelvasTids(String[] itemIds) {

		JSONArray jsonArray = new JSONArray();
		String developerPayload;

		for (String itemId : itemIds) {
			developerPayload = null;

			OwnedProductVo ownedVo = mInventory.getOwned(itemId);
			if (ownedVo != null) {
				developerPayload = ownedVo.getPassThroughParam();
			}

			// A payload from this session's purchase replaces one found in the owned list.
			PurchaseVo purchaseVo = mInventory.getPurchase(itemId);
			if (purchaseVo != null) {
				developerPayload = purchaseVo.getPassThroughParam();
			}

			if (developerPayload != null) {
				try {
					JSONObject developerPayloadObject = new JSONObject(developerPayload);
					if (developerPayloadObject.optString(T_ID) != null) {
						jsonArray.put(developerPayloadObject.optString(T_ID));
					}
				} catch (JSONException e) {
					SelvasLog.d(TAG, e.toString());
				}
			}

		}
		return jsonArray;
	}

	/**
	 * Callback for the public store calls; every call in this class passes ErrorMsg.SUCCESS_CODE
	 * as statusCode and puts the store, server or local result code in errorCode.
	 */
	public interface GalaxyStoreListener {
		void onSuccess(int statusCode, int errorCode, JSONObject jsonObject);

		void onError(int statusCode, int errorCode);
	}
}
