/*
 * Exposes the Android side of a game SDK to Unity as static methods that Unity calls, and sends
 * every outcome back through UnityPlayer.UnitySendMessage as a JSON string addressed to a
 * GameObject name. initialize must run first: it stores the general callback object, builds the
 * shared mSelvas instance and applies any settings staged through setEnabled. Most other entry
 * points return early while mSelvas is null, and otherwise hand their work to mSelvas, often on
 * the UI thread. Their listeners stamp the reply with setSelvasStatus and route it to mCallback,
 * to mIABCallback for billing, or to mChattingCallback for chat. JSON replies are usually shaped
 * as {"result": ..., "statusCode": n}.
 */
package com.evraren.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.Selvas.HTTP_METHOD;
import com.evraren.api.Selvas.SNS_TYPE;
import com.evraren.api.Selvas.SelvasChatListener;
import com.evraren.api.Selvas.SelvasGameHelperListener;
import com.evraren.api.Selvas.SelvasNewChatListener;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasManager;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.push.SelvasDateTimeClass;
import com.evraren.internal.push.SelvasNotiOption;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.OperatorData;
import com.evraren.internal.util.SelvasLog;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SkuDetails;
import com.evraren.referrer.FunnelReferrer;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * S.Hub Unity(for Android) Bridge Class.
 */



public class EvraRenBridge {
	private static final String TAG = "EvraRenBridge";

	/**
	 * Reported to Unity as "room_name" whenever a chat method was called with a null room name, so
	 * the chat callbacks always carry a non-null room key.
	 */
	private static final String PUBLIC_CHATTING_ROOM_NAME = "public_room_key_for_selavs_cahtting_room";

	/**
	 * Shared SDK instance, null until initialize assigns it; the null checks at the top of most
	 * methods depend on this.
	 */
	private static Selvas mSelvas = null;
	/**
	 * Settings staged by setEnabled before the SDK exists; initialize reads the "timelinechat"
	 * entry and then empties the map.
	 */
	private static HashMap<String, Object> mSettingHash = new HashMap<String, Object>();
	/**
	 * Name of the Unity GameObject that gets general callbacks; assigned by initialize and read by
	 * nearly every listener when a reply is sent.
	 */
	private static String mCallback;
	/**
	 * GameObject name for billing callbacks, assigned by IABInit; inventory replies are dropped
	 * while it is null.
	 */
	private static String mIABCallback;
	/**
	 * GameObject name for chat callbacks, assigned only by registerChattingCallback, which must
	 * run before enterRoom or the message handlers are used.
	 */
	private static String mChattingCallback;

	/**
	 * Key a Unity caller may add to webApi params so it can match each reply to its request.
	 */
	private static final String REQUEST_ID = "requestId";

	/**
	 * Static setter on SelvasManager, so it needs no Selvas instance and can be called before
	 * initialize.
	 */
	public static void setHubUrl(String value) {
		SelvasManager.setHubURL(value);
	}

	public static void setHubStatUrl(String value) {
		SelvasStatisticsV2.setHubStatUrl(value);
	}

	
	/**
	 * Must run after initialize: mSelvas is used here without the null check most other methods
	 * make.
	 */
	public static void setPushId(String value) {
		mSelvas.setPushId(value);
	}

	/**
	 * Small builder for a UnitySendMessage call: params collects key/value pairs and send
	 * serializes them as one JSON object for the named GameObject method.
	 */
	static class UnityMessage {
		private String handlerName, methodName;
		private Map params;
		/**
		 * obj is the GameObject name and method the method on it that receives the message.
		 */
		public UnityMessage(String obj, String method) {
			this.params = new HashMap();
			this.handlerName = obj;
			this.methodName = method;
		}

		/**
		 * A later put with the same key replaces the earlier value, as in any HashMap.
		 */
		public void put(String key, Serializable value) {
			this.params.put(key, value);
		}

		/**
		 * Serializes params with JSONObject, so put("a", 1) and put("b", "x") yield a message like
		 * {"a":1,"b":"x"}; the key order follows the HashMap.
		 */
		public void send() {
			// Both names are needed for UnitySendMessage to reach a target; if either is null the
			// message is logged as an error and nothing is sent.
			if(this.methodName != null && this.handlerName != null) {
				String message = new JSONObject(this.params).toString();
				SelvasLog.d("EvraRenBridge", "sending to Unity (" + this.handlerName + ") " + this.methodName + "(" + message + ")");
				UnityPlayer.UnitySendMessage(this.handlerName, this.methodName, message);
			} else {
				SelvasLog.e("EvraRenBridge", "callback param are not defined  method:"+this.methodName+"  handler:"+this.handlerName);
			}
		}
	}

	/**
	 * Music stream volume as a fraction of its maximum, computed in float so integer steps divide
	 * without truncation: 5 of 15 steps gives 5f / 15f, about 0.333.
	 */
	public static float getMusicVolumeRatio() {

		SelvasLog.d(TAG, "[getMusicVolumeRatio]");

		// Reads the audio service from the current Unity activity, so the activity must exist when
		// this runs.
		AudioManager am = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);

		float currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		float volume = currentVolume / maxVolume;

		SelvasLog.d(TAG, "[getMusicVolumeRatio] ratio : " + volume);

		return volume;

	}

	/**
	 * @return instance of Selvas
	 */
	public static Selvas getSelvas() {
		return mSelvas;
	}

	/**
	 * True only after initialize has stored a callback object and while Unity has a current
	 * activity; either missing makes it false.
	 */
	public static boolean isConnectedToGameObject() {
		return UnityPlayer.currentActivity != null && mCallback != null;
	}

	/**
	 * Delegates straight to DeviceUtils and needs no initialize call.
	 */
	public static String getGAId() {
		return DeviceUtils.getInstance().getAdid();
	}

	public static String getAndroidId() {
		return DeviceUtils.getInstance().getAndroidId();
	}

	/**
	 * The game was opened from a link: the deep link of the current Activity's intent is read for
	 * its referrer and campaign.
	 */
	public static void openUrl() {
		// The flag is set before the intent is handed over, so SelvasManager already knows the
		// call came from openUrl when it processes the intent.
		SelvasManager.setIsCalledOpenUrl(true);
		SelvasManager.setIntent(UnityPlayer.currentActivity.getApplicationContext(), UnityPlayer.currentActivity.getIntent());
	}

	/**
	 * Uses the application context of the current activity, so the activity must exist.
	 */
	public static String getMACAddress() {
		return DeviceUtils.getInstance().getMACAddress(UnityPlayer.currentActivity.getApplicationContext());

	}

	/**
	 * Returns null when DeviceUtils finds no operator data, otherwise just its MCC string.
	 */
	public static String getMCCCode() {

		OperatorData operator = DeviceUtils.getMccCode(UnityPlayer.currentActivity.getApplicationContext());

		if (operator == null)
			return null;

		return operator.getMcc();

	}

	/**
	 * Country as reported by DeviceUtils for the app context; needs no initialize call.
	 */
	public static String getDeviceCountry() {

		return DeviceUtils.getDeviceCountry(UnityPlayer.currentActivity.getApplicationContext());
	}

	/**
	 * Posts to the UI thread and forwards the raw msg string as the message body, without wrapping
	 * it in JSON.
	 */
	public static void sendPushMessage(final String msg) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					// The push payload is forwarded only after a callback object is known.
					UnityPlayer.UnitySendMessage(mCallback, "onAndroidPushMessage", msg);
				}
			}
		});
	}


	/**
	 * Signals Unity with an empty message; without a callback object the event is only logged.
	 */
	public static void notifyReconnectRequered() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {

					UnityPlayer.UnitySendMessage(mCallback, "onReconnectRequired", "");

				} else {
					SelvasLog.i("EvraRenBridge", "reconnectRequired callback object is null");
				}
			}
		});

	}

	public static void setApiDomain(String domain) {

		SelvasManager.setApiDomainName(domain);
	}

	/**
	 * Validates the activity, stores the callback name, builds mSelvas, optionally hooks Play
	 * Games sign-in, applies staged settings, then starts the asynchronous SDK initialization on
	 * the UI thread. Unity learns the outcome through onInitialize with an empty message, or
	 * onFailedToInitialize with the error JSON text.
	 */
	public static void initialize(final String callback, final String appId, final String secretKey, final String storeType, final String appVersion, final boolean mustPlaygame, final boolean isRegisterPlayGamesCallback) {
		SelvasLog.d(TAG, "[initialize] isRegisterPlayGamesCallback : " + isRegisterPlayGamesCallback);

		// Without a current activity the SDK cannot be built, so the method stops here and mSelvas
		// keeps its earlier value.
		if (UnityPlayer.currentActivity == null) {
			SelvasLog.e("log", "currentActivity is null");
			UnityPlayer.UnitySendMessage(mCallback, "onFailedToInitialize", "UnityPlayer.currentActivity is null");
			return;
		}

		// Stored before any listener is registered, because every callback below reads mCallback
		// when it fires.
		mCallback = callback;
		
 		// SelvasManager builds the instance from the activity, appId and secretKey; from here on
 		// the other bridge methods pass their null checks.
 		mSelvas = SelvasManager.getSelvas(UnityPlayer.currentActivity, appId, secretKey);

 		// When requested, Play Games sign-in results are forwarded for the life of the instance:
 		// success sends the player id as plain text, failure sends {"result": message,
 		// "statusCode": code}.
 		if (isRegisterPlayGamesCallback) {
 			mSelvas.registerGooglePlayGameListener(new SelvasGameHelperListener() {

 				@Override
 				public void onSignInFailed(int errorCode, String errorMessage) {
 					SelvasLog.d(TAG, "[onSignInFailed] errorCode: " + errorCode + ", msg: " + errorMessage);

 					JSONObject json = new JSONObject();
 					try {
 						json.put("result", errorMessage);
 						json.put("statusCode", errorCode);
 					} catch (JSONException e) {
 						e.printStackTrace();
 					}

 					UnityPlayer.UnitySendMessage(mCallback, "onFailedExternalLogin", json.toString());
 				}
 
 				@Override
 				public void onSignInSucceeded(String playerId) {
 					SelvasLog.d(TAG, "[onSignInSucceeded] playerId : " + playerId);

 					UnityPlayer.UnitySendMessage(mCallback, "onSuccessExternalLogin", playerId);
 				}
 			});
 		}

		// Applies settings that Unity staged through setEnabled before this call; only
		// "timelinechat" is forwarded, so values under any other key are discarded when the map is
		// cleared.
		try {
			Set<String> keyset = mSettingHash.keySet();
			for (String key : keyset) {

				if ("timelinechat".equals(key)) {
					// The cast is sound because setEnabled stores only Boolean values in
					// mSettingHash.
					boolean enabled = (Boolean) mSettingHash.get(key);
					mSelvas.setEnabled("timelinechat", enabled);
				}

			}

			// Clearing the map means a second initialize does not re-apply old settings; later
			// setEnabled calls are staged again and wait for the next initialize.
			mSettingHash.clear();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}


		// The lock covers only the posting of the runnable, not the asynchronous initialize that
		// runs later on the UI thread.
		synchronized (mSelvas) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// mustPlaygame, appVersion and storeType pass through unchanged; the listener
					// may fire off the UI thread, so each branch posts back to it before messaging
					// Unity.
					mSelvas.initialize(UnityPlayer.currentActivity, mustPlaygame, appVersion, storeType, new SelvasResponseListener() {
						@Override
						public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
							UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// Success carries no data, only the event itself.
									UnityPlayer.UnitySendMessage(mCallback, "onInitialize", "");

								}
							});
						}

						@Override
						public void onError(int httpResult, int selvasStatus, final JSONObject result) {

							UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Failure sends the SDK's error JSON as text; unlike most
									// other failure replies it is not passed through
									// setSelvasStatus, so it has no statusCode added here.
									SelvasLog.e(TAG, result.toString());

									UnityPlayer.UnitySendMessage(mCallback, "onFailedToInitialize", result.toString());
								}
							});

						}
					});
				}
			});
		}
	}

	/**
	 * Initialize SDK for the GOOGLE store type.
	 * 
	 * @param callback
	 *            Unity's game object to receive callbacks
	 */
	@Deprecated
	public static void initialize(String callback, String appId, String secretKey, String appVersion, boolean mustPlaygame, boolean isRegisterPlayGamesCallback) {
		// Older signature that fixes the store type to "GOOGLE" and forwards every other argument
		// unchanged.
		initialize(callback, appId, secretKey, "GOOGLE", appVersion, mustPlaygame, isRegisterPlayGamesCallback);
	}

	/**
	 * The body is empty, so calling it has no effect.
	 */
	@Deprecated
	public static void setGCMProjectId(String projectId) {
	}

	/**
	 * The body is empty, so the value is ignored.
	 */
	public static void IABEnableLogging(boolean value) {
	}

	/**
	 * Initialize for IAB
	 * 
	 * @param iabCallback
	 *            Unity's game object to receive IAB callbacks
	 */

	public static void IABInit(final String iabCallback, final String base64PublicKey, final boolean testMode) {
		// Needs a prior initialize; the billing callback name is stored even before the SDK
		// reports back, so every IAB reply goes to iabCallback from here on.
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}
		mIABCallback = iabCallback;

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// base64PublicKey and testMode go to the SDK as given; both outcomes are stamped
				// with statusCode and posted to the UI thread before Unity hears onIABInit or
				// onFailedToIABInit.
				mSelvas.SelvasIabInit(base64PublicKey, testMode, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mIABCallback, "onIABInit", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToIABInit", resultJson.toString());
							}
						});
					}
				});
			}
		});

	}

	/**
	 * Calls the hub web API and sends the result to Unity's onWebApi.
	 * The url "playGamesLogin" starts the Google Play Games sign-in instead.
	 * 
	 * @param url
	 *            API url
	 * @param method
	 *            GET, POST, PUT and DELETE
	 * @param jsonParamStr
	 *            string of Json Object
	 */
	public static void webApi(final String url, final String method, final String jsonParamStr) {
		// The requestId round trip lets Unity match replies: params {"requestId":42,"a":1} are
		// sent to the API as {"a":1}, and the reply gets "requestId":42 added back. Success and
		// failure both arrive at onWebApi, told apart by statusCode.
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}
		// This special url never reaches the API; it starts the Play Games sign-in, whose result
		// comes back through onSuccessExternalLogin or onFailedExternalLogin.
		if (url.equals("playGamesLogin")) {
			signInGooglePlayGame();
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				HTTP_METHOD httpMethod = null;
				JSONObject param = null;

				try {
					SelvasLog.i(TAG, "url:" + url + "  method:" + method + "    param:" + jsonParamStr);
					// A null parameter string means an empty request body rather than an error.
					if (jsonParamStr == null)
						param = new JSONObject();
					else
						param = new JSONObject(jsonParamStr);
				} catch (JSONException e) {
					e.printStackTrace();
					// Unparsable JSON is also sent as an empty object, so the request still goes
					// out instead of failing.
					param = new JSONObject();
				}

				// The method name is matched exactly and case-sensitively: "get" or "Patch" fall
				// to the else branch, which logs and returns without sending a request or any
				// Unity callback.
				if ("GET".equals(method)) {
					httpMethod = HTTP_METHOD.GET;
				} else if ("POST".equals(method)) {
					httpMethod = HTTP_METHOD.POST;
				} else if ("DELETE".equals(method)) {
					httpMethod = HTTP_METHOD.DELETE;
				} else if ("PUT".equals(method)) {
					httpMethod = HTTP_METHOD.PUT;
				} else {
					SelvasLog.e(TAG, "In webApi , http method param is invalid.  method:" + method);
					return;
				}

				// optLong yields 0 when the key is absent or not a number, so 0 means no id; a
				// caller-chosen id of 0 cannot be echoed back.
				final long requestId = param.optLong(REQUEST_ID);
				if (requestId != 0) {
					// Removed so the API never sees the bridge-only key.
					param.remove(REQUEST_ID);
				}

				mSelvas.WebApi(url, httpMethod, param, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						// setSelvasStatus writes into the SDK's own result object, so the
						// requestId is added to that same object before it is serialized.
						JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						if (requestId != 0) {
							try {
								resultJson.put(REQUEST_ID, requestId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onWebApi", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {

						JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						if (requestId != 0) {
							try {
								resultJson.put(REQUEST_ID, requestId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onWebApi", resultJson.toString());
							}
						});

					}
				});

			}
		});

	}

	/**
	 * Runs the picker flow on the calling thread; status changes are only logged, and the final
	 * upload result is sent straight from the listener without posting to the UI thread.
	 */
	public static void uploadProfileImageFromPicker() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.uploadProfileImageFromPicker(new com.evraren.internal.SelvasPickerListener() {
			@Override
			public void onStatusChanged(int status) {
				SelvasLog.d(TAG, "[uploadProfileImageFromPicker] status : " + status);
			}

			@Override
			public void onUpload(int result, String imageUrl) {
				JSONObject json = new JSONObject();
				try {
					// JSONObject.NULL keeps the "result" key present as JSON null when there is no
					// image URL, instead of dropping the key.
					json.put("result", imageUrl == null ? JSONObject.NULL : imageUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The upload result code serves as the statusCode, so Unity sees the same number
				// that chose the callback below.
				final JSONObject resultJson = setSelvasStatus(result, json);
				// Only RESULT_CODE_SUCCESS selects the success callback; any other code goes to
				// onFailedToUploadProfileImageFromPicker.
				UnityPlayer.UnitySendMessage(mCallback, result == SelvasError.RESULT_CODE_SUCCESS ? "onUploadProfileImageFromPicker"
						: "onFailedToUploadProfileImageFromPicker", resultJson.toString());
			}
		});
	}

	/**
	 * Both outcomes go to onShowAccountSettingPage; Unity tells them apart only by the statusCode
	 * in the JSON.
	 */
	public static void showAccountSettingPage() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				mSelvas.showAccountSetting(new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowAccountSettingPage", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowAccountSettingPage", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Like the account page, success and failure share onShowLoginGuidePage and differ only in
	 * statusCode.
	 */
	public static void showLoginGuidePage() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				mSelvas.showLoginGuide(new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowLoginGuidePage", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowLoginGuidePage", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}

	/**
	 * The request is made on the calling thread; the replies are posted to the UI thread and reach
	 * onGetSmsAuthCode or onFailedToGetSmsAuthCode.
	 */
	public static void getSmsAuthCode(final String number) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.getSmsAuthenticationCode(number, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onGetSmsAuthCode", resultJson.toString());
					}
				});
			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToGetSmsAuthCode", resultJson.toString());
					}
				});
			}
		});

	}


	/**
	 * The toast itself does not use mSelvas, but the same initialization check applies, so no
	 * toast appears before initialize.
	 */
	public static void showToast(final String message, final boolean isLongMessage) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// isLongMessage picks Toast.LENGTH_LONG; false picks Toast.LENGTH_SHORT.
				if (isLongMessage) {

					Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG).show();
				} else {

					Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Sends the code entered by the user for the earlier getSmsAuthCode request; results are
	 * posted to the UI thread as onVerifySmsCode or onFailedToVerifySmsCode.
	 */
	public static void verifySmsCode(final String code) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.verifySmsAuthenticationCode(code, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onVerifySmsCode", resultJson.toString());
					}
				});

			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToVerifySmsCode", resultJson.toString());
					}
				});

			}
		});

	}

	/**
	 * No arguments are passed; the SDK fetches the code itself, and the outcome reaches
	 * onGetRecommendCodeFromSMSMMS or its failure callback.
	 */
	public static void getRecommendCodeFromSMSMMS() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.getRecommendCodeFromSMSMMS(new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onGetRecommendCodeFromSMSMMS", resultJson.toString());
					}
				});

			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToGetRecommendCodeFromSMSMMS", resultJson.toString());
					}
				});

			}
		});

	}
	
	/**
	 * Only logs the given id; no SDK call is made.
	 */
	public static void fbActiveApp(String s){
		SelvasLog.i(TAG, "fbActiveApp called appId:"+s);
	}

	/**
	 * Unbinding runs on the UI thread and reports nothing back to Unity.
	 */
	public static void unbindService(){
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mSelvas.SelvasIabUnbindService();
				
			}
		});
	}

	/**
	 * Call this function to check whether the market supports subscriptions.
	 */
	public static boolean areSubscriptionsSupported() {
		// Returns false both when the SDK is missing and when the SDK reports no subscription
		// support, so the two cases look the same to the caller.
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return false;

		}
		return mSelvas.areSubscriptionsSupported();
	}

	/**
	 * Call this function to query inventory only for pending purchase.
	 * 
	 * @param skus
	 *            skus joined with "skuSpliteString"
	 */

	public static void queryInventoryForPendingList(final String skus) {
		// Sends a pending-purchase inventory query for the given SKUs; the reply, reshaped to
		// plain JSON, goes to onQueryInventoryForPendingList on the listener thread.
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		// Splits on the literal separator: "gem100skuSpliteStringgem500" becomes ["gem100",
		// "gem500"], and an empty string yields one empty SKU.
		final String[] skuList = skus.split("skuSpliteString");

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.SelvasIabQueryInventoryForPendingList(skuList, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						// Without a billing callback name there is nowhere to send the reply, so
						// it is dropped after a log line.
						if (false == hasIABCallback()) {
							SelvasLog.i(TAG, "iabcallback is null");
							return;
						}

						SelvasLog.i(TAG, "queryInventory onSuccess:" + result);
						JSONObject responseJson = new JSONObject();
						try {
							JSONArray skuJsonArray = new JSONArray();
							JSONObject mainJson = new JSONObject();
							JSONObject resultJson = result.getJSONObject("result");
							// The SDK puts Java objects, not JSON types, into its result; this
							// cast expects a List of SkuDetails under "skuinfo", and each entry is
							// copied field by field.
							List<SkuDetails> skuinfo = (List<SkuDetails>) resultJson.get("skuinfo");
							JSONObject subJson;
							for (SkuDetails sku : skuinfo) {
								subJson = new JSONObject();
								subJson.put("productId", sku.getSku());
								subJson.put("type", sku.getType());
								subJson.put("price", sku.getPrice());
								// Micros are sent as a string rather than a number.
								subJson.put("priceAmountMicros", String.valueOf(sku.getPriceAmountMicros()));
								subJson.put("title", sku.getTitle());
								subJson.put("currency", sku.getCurrency());
								subJson.put("description", sku.getDescription());
								skuJsonArray.put(subJson);
							}

							// Defaults to true when the SDK omits the flag, so a missing flag
							// reads as "no pending purchases".
							boolean isEmpty = resultJson.optBoolean("isEmptyPendingList", true);
							mainJson.put("isEmptyPendingList", isEmpty);
							mainJson.put("skuinfo", skuJsonArray);
							responseJson.put("result", mainJson);

						} catch (JSONException e) {
						}
						// If building failed partway, responseJson may lack "result" and Unity
						// still gets the success callback with just statusCode.
						final JSONObject resultJson = setSelvasStatus(selvasStatus, responseJson);
						UnityPlayer.UnitySendMessage(mIABCallback, "onQueryInventoryForPendingList", resultJson.toString());
					}

					@Override
					public void onError(int httpResult, int selvasStatus, JSONObject result) {
						SelvasLog.i(TAG, "queryInventory onError:" + result);

						// The status is stamped before the callback check, unlike the success
						// path, but the reply is still dropped when no billing callback is set.
						JSONObject errorJson = setSelvasStatus(selvasStatus, result);
						if (false == hasIABCallback()) {
							SelvasLog.i(TAG, "iabcallback is null");
							return;
						}
						final JSONObject resultJson = errorJson;
						// The failure is reported under onFailedToQueryInventory, the same name
						// the ordinary inventory query uses for its failures.
						UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToQueryInventory", resultJson.toString());

					}
				});

			}
		});

	}

	/**
	 * Call this function to query inventory
	 * 
	 * @param skus
	 *            skus joined with "skuSpliteString"
	 */

	public static void queryInventory(final String skus, final boolean isEx) {
		// isEx selects both the purchase JSON field (originalJsonEx or originalJson) and the
		// callback names (the Ex variants or the plain ones), so Unity must listen on the matching
		// pair.
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		final String[] skuList = skus.split("skuSpliteString");
		SelvasLog.i(TAG, "queryInventory called skus:" + skus + ", isEx : " + isEx);

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.SelvasIabQueryInventory(skuList, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {

						// Replies are dropped, after a log line, when IABInit has not set a
						// billing callback.
						if (false == hasIABCallback()) {
							SelvasLog.i(TAG, "iabcallback is null");
							return;
						}
						SelvasLog.i(TAG, "queryInventory onSuccess:" + result);
						JSONObject responseJson = new JSONObject();
						try {
							JSONObject subJson = new JSONObject();
							JSONArray purchaseList = new JSONArray();
							JSONArray skuJsonArray = new JSONArray();
							JSONObject mainJson = new JSONObject();
							JSONObject resultJson = result.getJSONObject("result");
							// Like the pending query, the SDK result holds raw SkuDetails and
							// Purchase lists that must be turned into JSON before Unity can read
							// them.
							List<SkuDetails> skuinfo = (List<SkuDetails>) resultJson.get("skuinfo");
							for (int i = 0; i < skuinfo.size(); i++) {
								SkuDetails sku = skuinfo.get(i);
								subJson = new JSONObject();
								subJson.put("productId", sku.getSku());
								subJson.put("type", sku.getType());
								subJson.put("price", sku.getPrice());
								subJson.put("priceAmountMicros", String.valueOf(sku.getPriceAmountMicros()));
								subJson.put("title", sku.getTitle());
								subJson.put("currency", sku.getCurrency());
								subJson.put("description", sku.getDescription());
								skuJsonArray.put(subJson);
							}

							// Each Purchase is flattened to a JSON object; "productId" carries the
							// market SKU and "gameProductId" the game-side id.
							List<Purchase> purchase = (List<Purchase>) resultJson.get("purchase");
							for (int i = 0; i < purchase.size(); i++) {
								Purchase p = purchase.get(i);
								subJson = new JSONObject();
								subJson.put("orderId", p.getOrderId());
								subJson.put("packageName", p.getPackageName());
								subJson.put("productId", p.getSku());
								subJson.put("purchaseTime", p.getPurchaseTime());
								subJson.put("purchaseState", p.getPurchaseState());
								subJson.put("gameProductId", p.getGameProductId());
								subJson.put("purchaseToken", p.getToken());
								subJson.put("itemType", p.getItemType());
								subJson.put("signature", p.getSignature());
								
								// Only one of the two original-JSON fields is included, so an Ex
								// reply has no "originalJson" and a plain reply has no
								// "originalJsonEx".
								if (isEx) {
									subJson.put("originalJsonEx", p.getOriginalJsonEx());
								} else { 
									subJson.put("originalJson", p.getOriginalJson());
								}
								
								subJson.put("marketType", p.getMarket());
								purchaseList.put(subJson);
							}
							mainJson.put("purchase", purchaseList);
							mainJson.put("skuinfo", skuJsonArray);

							responseJson.put("result", mainJson);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// On a JSONException the reply still goes out, possibly without "result",
						// carrying only what was built before the failure plus statusCode.
						final JSONObject resultJson = setSelvasStatus(selvasStatus, responseJson);

						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (false == isEx) {
									UnityPlayer.UnitySendMessage(mIABCallback, "onQueryInventory", resultJson.toString());									
								} else {
									UnityPlayer.UnitySendMessage(mIABCallback, "onQueryInventoryEx", resultJson.toString());									
								}
								
								SelvasLog.i(TAG, "queryInventory callback send to Unity :" + resultJson.toString());

							}
						});

					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						SelvasLog.i(TAG, "queryInventory onError:" + result);
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);

						// Unlike the success path, the failure status is stamped before the
						// callback check, so an absent billing callback still drops the reply.
						if (false == hasIABCallback()) {
							SelvasLog.i(TAG, "iabcallback is null");
							return;

						}
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								
								if (false == isEx) {
									UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToQueryInventory", resultJson.toString());									
								} else {
									UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToQueryInventoryEx", resultJson.toString());									
								}

								SelvasLog.i(TAG, "queryInventory callback send to Unity :" + resultJson.toString());

							}
						});

					}
				});

			}
		});

	}

	/**
	 * Reports through onOldUser or onFailedToOldUser, posted to the UI thread.
	 */
	@Deprecated
	public static void oldUser() {

		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}
		mSelvas.oldUser(new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onOldUser", resultJson.toString());
					}
				});
			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToOldUser", resultJson.toString());
					}
				});
			}
		});
	}

	/**
	 * Save user logs.
	 * 
	 * @param jsonString
	 *            extra data as a JSON string, may be null
	 */
	public static void userLog(String category, String action, String label, String jsonString) {
		// Fire-and-forget logging: nothing is reported back to Unity.
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		JSONObject data = null;

		// A null string passes null data to the SDK, while unparsable text passes an empty object
		// instead, so the two cases differ.
		if (jsonString != null) {
			try {
				data = new JSONObject(jsonString);
			} catch (JSONException e) {
				data = new JSONObject();
			}
		}

		mSelvas.userLog(category, action, label, data);
	}

	/**
	 * Forwards all four values unchanged; no callback is sent.
	 */
	public static void createEvent(String category, String action, String label, long value) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.createEvent(category, action, label, value);
	}

	/**
	 * Only action reaches the SDK; category, label and value are accepted for the signature but
	 * not forwarded.
	 */
	public static void firstTimeExperienceEvent(String category, String action, String label, long value) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.firstTimeExpEvent(action);
	}

	/**
	 * Builds a FunnelReferrer from the five campaign fields and stores the link; replies are sent
	 * straight from the listener thread without posting to the UI thread.
	 */
	public static void storeLinkUrlEx(String url, String source, String medium, String campaign, String term, String content){
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		// The five campaign fields are passed in the order of FunnelReferrer's constructor.
		FunnelReferrer referrer = new FunnelReferrer(source, medium, term, content, campaign);
		mSelvas.storeLinkUrlEx(url, referrer, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {
				
				// Tags the link data with target "unknown"; if the result lacks an object under
				// "result", the exception is logged and the reply goes out without the tag.
				try {
					JSONObject data = result.getJSONObject("result");
					data.put("target", "unknown");
					result.put("result", data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onStoreLinkUrl", resultJson.toString());
			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onFailedToStoreLinkUrl", resultJson.toString());
				
			}
		});
	}
	
	/**
	 * Starts a purchase from the Unity activity on the UI thread; success is flattened into
	 * {"result":{"purchase":{...}}} and sent as onPurchaseProductEx, failure as
	 * onFailedToPurchaseProductEx.
	 */
	public static void purchaseProductG4(final String marketItemId, final String gameItemId) {

		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.SelvasIabPurchaseProductG4(getUnityActivity(), marketItemId, gameItemId, new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {

						// A fresh object is built instead of reusing result, because the SDK
						// result holds a Purchase object that would not serialize as plain JSON.
						final JSONObject resultJson = new JSONObject();

						JSONObject mainJson = new JSONObject();
						try {

							JSONObject resultJsonObj = result.getJSONObject("result");

							// Expects a Purchase instance under result.purchase; a JSONException
							// here leaves resultJson empty, so Unity gets only statusCode.
							Purchase p = (Purchase) resultJsonObj.get("purchase");

							JSONObject purchaseJson = new JSONObject();
							purchaseJson.put("orderId", p.getOrderId());
							purchaseJson.put("packageName", p.getPackageName());
							purchaseJson.put("productId", p.getSku());
							purchaseJson.put("purchaseTime", p.getPurchaseTime());
							purchaseJson.put("purchaseState", p.getPurchaseState());
							purchaseJson.put("gameProductId", p.getGameProductId());
							purchaseJson.put("purchaseToken", p.getToken());
							purchaseJson.put("itemType", p.getItemType());
							purchaseJson.put("signature", p.getSignature());
							// Purchase replies always carry "originalJsonEx", never
							// "originalJson".
							purchaseJson.put("originalJsonEx", p.getOriginalJsonEx());
							purchaseJson.put("marketType", p.getMarket());

							mainJson.put("purchase", purchaseJson);
							resultJson.put("result", mainJson);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						final JSONObject returnJson = setSelvasStatus(selvasStatus, resultJson);

						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mIABCallback, "onPurchaseProductEx", returnJson.toString());
							}
						});
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToPurchaseProductEx", resultJson.toString());
							}
						});

					}

				});
			}
		});
	}
	
	/**
	 * Consumes one product and reports the consumed purchase as onConsumeProduct, or the error as
	 * onFailedToConsumeProduct; isGPS is passed to the SDK unchanged.
	 */
	public static void consumeProduct(final String productId, final boolean isGPS) {

		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener may call back off the UI thread, so both branches post again before
				// messaging Unity.
				mSelvas.SelvasIabConsumeProduct(productId, isGPS, new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {

						final JSONObject resultJson = new JSONObject();

						JSONObject mainJson = new JSONObject();
						try {

							JSONObject resultJsonObj = result.getJSONObject("result");

							Purchase p = (Purchase) resultJsonObj.get("purchase");

							JSONObject purchaseJson = new JSONObject();
							purchaseJson.put("orderId", p.getOrderId());
							purchaseJson.put("packageName", p.getPackageName());
							purchaseJson.put("productId", p.getSku());
							purchaseJson.put("purchaseTime", p.getPurchaseTime());
							purchaseJson.put("purchaseState", p.getPurchaseState());
							purchaseJson.put("gameProductId", p.getGameProductId());
							purchaseJson.put("purchaseToken", p.getToken());
							purchaseJson.put("itemType", p.getItemType());
							purchaseJson.put("signature", p.getSignature());
							// Consume replies carry "originalJson", while purchase replies carry
							// "originalJsonEx" instead.
							purchaseJson.put("originalJson", p.getOriginalJson());
							purchaseJson.put("marketType", p.getMarket());

							mainJson.put("purchase", purchaseJson);
							resultJson.put("result", mainJson);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						final JSONObject returnJson = setSelvasStatus(selvasStatus, resultJson);

						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mIABCallback, "onConsumeProduct", returnJson.toString());
							}
						});
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToConsumeProduct", resultJson.toString());
							}
						});

					}

				});
			}
		});
	}

	/**
	 * Shorthand for the two-argument form with isGPS set to true.
	 */
	public static void consumeProduct(final String productId) {
		consumeProduct(productId, true);
	}
	
	/**
	 * Expects a JSON object mapping each product id to its isGPS flag, e.g.
	 * {"gem100":true,"gem500":false}, and consumes them as one batch.
	 */
	public static void consumeProductsV2(final String productsJson) {

		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject itemList = null;
				
				// Unparsable input becomes an empty object, so an empty batch is still sent to the
				// SDK rather than failing here.
				try {
					itemList = new JSONObject(productsJson);
				} catch (JSONException e1) {
					e1.printStackTrace();
					itemList = new JSONObject();
				}

				SelvasLog.i(TAG, "consumeProductV2 message:" + itemList.toString());
				
				Iterator<String> keys = itemList.keys();
				SelvasConsumeClass cc = new SelvasConsumeClass();
				while (keys.hasNext()) {
					String id = keys.next();
					// optBoolean yields false for any value that is not a boolean, so
					// {"gem100":"yes"} is consumed with isGPS false.
					boolean isGPS = itemList.optBoolean(id);
					cc.putConsumeItem(id, isGPS);
				}
				
				
				// The SDK result is forwarded as it is; it is not reshaped as in the
				// single-product consume.
				mSelvas.SelvasIabConsumeProduct(cc, new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mIABCallback, "onConsumeProducts", resultJson.toString());
							}
						});
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToConsumeProducts", resultJson.toString());
							}
						});

					}

				});
			}
		});
	}
	
	/**
	 * Takes ids joined by the literal "skuSpliteString", e.g. "aSkuSplite..." style joins, and
	 * replies under the same callback names as consumeProductsV2.
	 */
	public static void consumeProducts(final String productsJson) {

		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		// As in the inventory queries, "gem100skuSpliteStringgem500" splits into two ids, and an
		// empty string yields one empty id.
		final String[] skus = productsJson.split("skuSpliteString");

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				
				mSelvas.SelvasIabConsumeProduct(skus, new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mIABCallback, "onConsumeProducts", resultJson.toString());
							}
						});
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToConsumeProducts", resultJson.toString());
							}
						});

					}

				});
			}
		});
	}
	

	/**
	 * Adds "statusCode" to the given object and returns that same object, so the caller's JSON is
	 * modified in place. A null result is replaced by an object whose "result" is
	 * SelvasString.getString(SelvasString.se_str_ERROR).
	 */
	private static JSONObject setSelvasStatus(int selvasStatus, JSONObject result) {
		try {
			if (result == null) {
				result = new JSONObject();
				result.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
			}
			// put replaces any statusCode already in the object, so the bridge's value always wins
			// over one the SDK supplied.
			result.put("statusCode", selvasStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds a raw request for RequestHandler, without the Selvas instance methods, and maps the
	 * HTTP and body results onto onRandomGameUserList or onFailedToRandomGameUserList.
	 */
	public static void randomGameUserList() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		// Builds a request description for RequestHandler: the target url, the HTTP method, and
		// one extra header (name to value).
		JSONObject param = new JSONObject();

		try {
			JSONObject headerJson = new JSONObject();
			headerJson.put("x-profile", "v1n");

			// Constants builds the full endpoint from the two path parts.
			param.put("url", Constants.getInstance().getUrl("/account/idp/", "/m/test/userlist"));
			param.put("method", "POST");
			param.put("header", headerJson);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// onResponse receives the HTTP status and the raw body text; requestId and elapsedTime are
		// not used.
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String requestId, int statusCode, String response) {

				// For any status other than 200, Unity gets the failure callback with error 600.
				if (HttpURLConnection.HTTP_OK != statusCode) {
					// request error

					JSONObject errObj = new JSONObject();
					try {
						errObj.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The transport failure is reported with SelvasError.SE_HTTP_ERROR as
					// statusCode and the localized HTTP-fail string as result.
					final JSONObject errJson = setSelvasStatus(SelvasError.SE_HTTP_ERROR, errObj);
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UnityPlayer.UnitySendMessage(mCallback, "onFailedToRandomGameUserList", errJson.toString());
						}
					});
					return;
				}

				try {

					JSONObject result = new JSONObject(response);
					// The body's "error" field is the status code; optInt yields 0 when the field
					// is absent.
					int code = result.optInt("error");
					JSONObject resultJson = new JSONObject();
					if (SelvasError.RESULT_CODE_SUCCESS == code) {

						// A success with no "result" object still sends {"result":{}}, so Unity
						// can always read an object there.
						JSONObject resultJsonObj = result.optJSONObject("result");
						if (resultJsonObj == null) {
							resultJsonObj = new JSONObject();
						}

						resultJson.put("result", resultJsonObj);

					} else {
						// On a failure code the body's "result" is forwarded as a string, empty
						// when absent.
						String resultString = result.optString("result");
						resultJson.put("result", resultString);
					}
					// The body's own error code becomes statusCode, so Unity sees the server's
					// code rather than an SDK status.
					final JSONObject jsonObj = setSelvasStatus(code, resultJson);
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The same code that was stamped into the JSON chooses between the
							// success and failure callbacks.
							if (SelvasError.RESULT_CODE_SUCCESS == code) {
								UnityPlayer.UnitySendMessage(mCallback, "onRandomGameUserList", jsonObj.toString());
							} else {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToRandomGameUserList", jsonObj.toString());
							}

						}

					});

				} catch (Exception e) {
					e.printStackTrace();

				}

			}
		};

		RequestHandler.getInstance().request(param, listener);
	}

	/**
	 * Sends a friend request for the given game user number; reports onRequestGameFriend or
	 * onFailedToRequestGameFriend on the UI thread.
	 */
	@Deprecated
	public static void requestGameFriend(String gameUserNo) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.requestGameFriend(gameUserNo, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onRequestGameFriend", resultJson.toString());
					}
				});
			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToRequestGameFriend", resultJson.toString());
					}
				});
			}
		});
	}

	/**
	 * Accepts a pending friend request; results reach onAcceptFriend or onFailedToAcceptFriend on
	 * the UI thread.
	 */
	@Deprecated
	public static void acceptFriend(String gameUserNo) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.acceptFriend(gameUserNo, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onAcceptFriend", resultJson.toString());
					}
				});
			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToAcceptFriend", resultJson.toString());
					}
				});
			}
		});

	}

	/**
	 * Refuses a pending friend request; results reach onRefuseFriend or onFailedToRefuseFriend on
	 * the UI thread.
	 */
	@Deprecated
	public static void refuseFriend(String gameUserNo) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.refuseFriend(gameUserNo, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onRefuseFriend", resultJson.toString());
					}
				});
			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToRefuseFriend", resultJson.toString());
					}
				});

			}
		});
	}

	/**
	 * Fetches incoming friend requests; results reach onGetFriendRequestList or
	 * onFailedToGetFriendRequestList.
	 */
	@Deprecated
	public static void getFriendRequestList() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.getFriendRequestList(new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onGetFriendRequestList", resultJson.toString());
					}
				});
			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToGetFriendRequestList", resultJson.toString());
					}
				});

			}
		});
	}

	/**
	 * Both listener methods are empty, so Unity gets no callback for this page whatever happens.
	 */
	public static void showWebPage(final String url) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "[showWebPage]. SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.showWebURLPage(url, new SelvasResponseListener() {

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {

					}

					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {

					}
				});
			}
		});
	}

	/**
	 * modify Nick Name
	 * 
	 * @param nickName
	 */
	public static void modifyNickName(final String nickName, final int proflImg) {

		// Both replies reach Unity on the UI thread; the failure JSON is stamped inside the posted
		// runnable rather than before posting.
		if (mSelvas == null) {
			SelvasLog.e(TAG, "[modifyNickName] SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.modifyNickName(nickName, proflImg, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);

				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onModifyNickName", resultJson.toString());
					}
				});
			}

			@Override
			public void onError(int httpResult, final int selvasStatus, final JSONObject result) {
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToModifyNickName", setSelvasStatus(selvasStatus, result).toString());
					}
				});

			}
		});

	}

	/**
	 * A failed lookup is not always reported as failure: when the device reports a country, Unity
	 * gets onGetCountryList with that country and success status instead.
	 */
	public static void getCountryList() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "[modifyNickName] SDK not initialized.  call initialize.");

			return;
		}

		mSelvas.getCountryList(new SelvasResponseListener() {
			@Override
			public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {
				// Replies here are sent straight from the listener thread, not posted to the UI
				// thread.
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onGetCountryList", resultJson.toString());

			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {

				String deviceCountry = DeviceUtils.getDeviceCountry(InternalContext.getInstance().getApplicationContext());

				// Only when the device country is empty as well does Unity receive the failure
				// callback, under onFailedGetCountryList.
				if (TextUtils.isEmpty(deviceCountry)) {
					UnityPlayer.UnitySendMessage(mCallback, "onFailedGetCountryList", setSelvasStatus(selvasStatus, result).toString());
					return;
				}

				try {
					JSONObject dataObj = new JSONObject();

					// The fallback fills only device_country; the IP and MCC countries are sent as
					// empty strings so Unity sees the same three keys as in a server reply.
					dataObj.put("ip_country", "");
					dataObj.put("mcc_country", "");
					dataObj.put("device_country", deviceCountry);

					JSONObject mainJson = new JSONObject();
					mainJson.put("result", dataObj);

					JSONObject returnJson = setSelvasStatus(SelvasError.RESULT_CODE_SUCCESS, mainJson);

					UnityPlayer.UnitySendMessage(mCallback, "onGetCountryList", returnJson.toString());

				} catch (JSONException e) {

				}

			}
		});

	}

	/**
	 * Stores the shard id with the SDK; results are posted to the UI thread as onSetShardId or
	 * onFailedSetShardId.
	 */
	public static void setShardId(String shardId) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "[modifyNickName] SDK not initialized.  call initialize.");

			return;
		}

		mSelvas.setShardID(shardId, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);

				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onSetShardId", resultJson.toString());
					}
				});
			}

			@Override
			public void onError(int httpResult, final int selvasStatus, final JSONObject result) {
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedSetShardId", setSelvasStatus(selvasStatus, result).toString());
					}
				});

			}
		});

	}

	/**
	 * Logs in with both a login type and a shard id; results reach onLogin or onFailedToLogin.
	 */
	public static void externalLogin(String loginType, String shardId) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "[externalLogin] SDK not initialized.  call initialize.");
			return;
		}

		// The login callbacks are sent on the listener's thread, not posted to the UI thread.
		// loginV2WithShardId takes the external id first, then its type
		mSelvas.loginV2WithShardId(UnityPlayer.currentActivity, shardId, loginType, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onLogin", resultJson.toString());
			}

			@Override
			public void onError(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onFailedToLogin", resultJson.toString());
			}
		});
	}

	/**
	 * Returns 0 when the SDK is missing; otherwise whatever checkLoginType reports.
	 */
	public static int getLoginType() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "[getLoginType] SDK not initialized.  call initialize.");
			return 0;
		}

		return mSelvas.checkLoginType();
	}

	/**
	 * Logs in with the given type; replies are sent from the listener thread to onLogin or
	 * onFailedToLogin.
	 */
	public static void login(String loginType) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "[login] SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.loginV2(UnityPlayer.currentActivity, loginType, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onLogin", resultJson.toString());
			}

			@Override
			public void onError(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onFailedToLogin", resultJson.toString());
			}
		});
	}

	/**
	 * Logs in without arguments through the shard-aware path and shares onLogin and
	 * onFailedToLogin with the other login methods.
	 */
	public static void loginWithShardId() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "[loginWithShardId] SDK not initialized.  call initialize.");
			return;
		}

		SelvasLog.i(TAG, "login");
		mSelvas.loginV2WithShardId(UnityPlayer.currentActivity, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onLogin", resultJson.toString());
			}

			@Override
			public void onError(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onFailedToLogin", resultJson.toString());
			}
		});
	}

	/**
	 * Default login with no type; all login methods report through the same two callbacks, so
	 * Unity cannot tell which one produced a reply.
	 */
	public static void login() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "[] SDK not initialized.  call initialize.");
			return;
		}

		SelvasLog.i(TAG, "login");
		mSelvas.loginV2(UnityPlayer.currentActivity, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onLogin", resultJson.toString());
			}

			@Override
			public void onError(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onFailedToLogin", resultJson.toString());
			}
		});
	}

	/**
	 * Ignores id and password and performs the default login.
	 */
	@Deprecated
	public static void login(String id, String password) {
		login();
	}

	/**
	 * Logout starts on the UI thread and reports onLogout or onFailedToLogout, again posted to the
	 * UI thread.
	 */
	public static void logout() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.logout(new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onLogout", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToLogout", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Unregisters the account; results reach onUnRegister or onFailedToUnRegister on the UI
	 * thread.
	 */
	public static void unRegister() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.unregister(new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onUnRegister", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToUnRegister", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Argument order differs between the two layers: the SDK receives title, message, userId,
	 * category, payload. Results reach onSendMessage or onFailedToSendMessage.
	 */
	public static void sendMessage(String userId, String payload, String category, String title, String message) {
		SelvasLog.d(TAG, "sendMessage called userId:" + userId + " payload:" + payload);

		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.sendMessage(title, message, userId, category, payload, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onSendMessage", resultJson.toString());
					}
				});
			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendMessage", resultJson.toString());
					}
				});
			}
		});
	}

	/**
	 * Fetches the friend list on the UI thread; results reach onFriends or onFailedToFriends.
	 */
	public static void friends() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.friends(new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFriends", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToFriends", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Sends an SMS invitation; results reach onInviteBySms or onFailedToInviteBySms.
	 */
	@Deprecated
	public static void inviteBySms(final String phoneNumber, final String message) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.inviteBySms(phoneNumber, message, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onInviteBySms", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToInviteBySms", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}

	/**
	 * "start" begins a statistics session with the current activity and "stop" ends it; any other
	 * string, including a different case such as "Start", does nothing.
	 */
	public static void sendStatistics(final String type) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "in localUser(), Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("start".equals(type)) {
					mSelvas.SelvasStartSession(UnityPlayer.currentActivity);
				} else if ("stop".equals(type)) {
					mSelvas.SelvasStopSession();
				}
			}
		});
	}

	/**
	 * Success and failure share onShowArticleContentPage; only the statusCode tells them apart.
	 */
	public static void showArticleContentPage(final int categoryId, final int contentId) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.showArticleContentPage(categoryId, contentId, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowArticleContentPage", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowArticleContentPage", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Success and failure share onShowArticlePage, distinguished by statusCode.
	 */
	public static void showArticlePage(final int categoryId) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.showArticlePage(categoryId, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowArticlePage", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowArticlePage", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Success and failure share onShowProfilePage, distinguished by statusCode.
	 */
	public static void showProfilePage() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.showProfilePage(new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowProfilePage", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowProfilePage", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}

	/**
	 * The SDK result is discarded; Unity gets only an empty message on onValidSession or
	 * onInvalidSession.
	 */
	public static void isValidSession() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "in isValidSession(), Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.checkValidSession(new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onValidSession", "");
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, JSONObject result) {
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onInvalidSession", "");
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Fetches the signed-in user; results reach onLocalUser or onFailedToLocalUser on the UI
	 * thread.
	 */
	public static void localUser() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "in localUser(), Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.localUser(new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onLocalUser", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToLocalUser", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Queries the reward for rewardKey; results reach onQueryUserForReward or
	 * onFailedToQueryUserForReward.
	 */
	public static void queryUserForReward(String rewardKey) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "In queryUserForReward(), Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.queryUserForReward(rewardKey, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onQueryUserForReward", resultJson.toString());
					}
				});
			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToQueryUserForReward", resultJson.toString());
					}
				});
			}
		});
	}

	/**
	 * Needs no initialize; the OK button has no listener, so pressing it just dismisses the dialog
	 * and Unity is not told.
	 */
	public static void showDialog(final String title, final String message) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).create().show();
			}
		});
	}

	/**
	 * Reports the plain strings "yes" or "no" to onShowYesNoDialog; cancelling the dialog without
	 * a button, such as with the back key, sends nothing.
	 */
	public static void showYesNoDialog(final String title, final String message) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UnityPlayer.UnitySendMessage(mCallback, "onShowYesNoDialog", "yes");
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UnityPlayer.UnitySendMessage(mCallback, "onShowYesNoDialog", "no");
							}
						}).create().show();
			}
		});
	}

	/**
	 * Returns null when the SDK is missing, otherwise the SDK's guest nickname.
	 */
	public static String getGuestNickName() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "In getGuestNickName(), Error! . SDK not initialized.  call initialize.");
			return null;
		}

		return mSelvas.getGuestNick();
	}

	/**
	 * False when the SDK is missing; otherwise whether the SDK reports an authenticated session.
	 */
	public static boolean hasToken() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "in hasToken(), Error! . SDK not initialized.  call initialize.");
			return false;
		}

		return mSelvas.isAuthenticated();
	}

	/**
	 * Rejects negative stages with false; 0 and above are passed to the SDK, whose answer is
	 * returned.
	 */
	@Deprecated
	public static boolean setStage(int stage) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return false;
		}

		if (stage < 0) {
			SelvasLog.e(TAG, "stage value is must higher than 0.  stage:" + stage);
			return false;
		}

		return mSelvas.setStage(stage);
	}

	/**
	 * Returns 0 when the SDK is missing, the same value a stored stage of 0 gives.
	 */
	@Deprecated
	public static int getStage() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return 0;
		}

		return mSelvas.getStage();
	}

	/**
	 * Null when the SDK is missing, otherwise the SDK's current access token.
	 */
	public static String getAccessToken() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return null;
		}

		return mSelvas.getAccessToken();
	}

	/**
	 * Runs on the UI thread and reports nothing to Unity; the third argument is fixed to false.
	 */
	public static void showEventPopupPage(final boolean isShowBottomFlag, final int level) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.showEventPopupPage(UnityPlayer.currentActivity, isShowBottomFlag, false, level);
			}
		});
	}

	/**
	 * Success and failure share onShowClanArticlePage, distinguished by statusCode.
	 */
	public static void showClanArticlePage(final String clanId) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.showClanArticlePage(clanId, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowClanArticlePage", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onShowClanArticlePage", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Stores a link URL and, on success, tags result.result with target "unknown" before posting
	 * onStoreLinkUrl to the UI thread.
	 */
	public static void storeLinkUrl(String url) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.storeLinkUrl(url, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {
				// If the reply has no object under "result", the exception is logged and the
				// untagged result is still sent.
				try {
					JSONObject data = result.getJSONObject("result");
					data.put("target", "unknown");
					result.put("result", data);
				} catch (Exception e) {
					e.printStackTrace();
				}

				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onStoreLinkUrl", resultJson.toString());
					}
				});
			}

			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToStoreLinkUrl", resultJson.toString());
					}
				});
			}
		});
	}

	/**
	 * Success and failure share onCheckExternal and are sent from the listener thread; statusCode
	 * tells them apart.
	 */
	public static void checkExternal(String externalType) {
		SelvasLog.d(TAG, "[checkExternal]");

		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.checkExternal(externalType, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				SelvasLog.d(TAG, "[checkExternal][onSuccess] resultJson : " + resultJson);
				UnityPlayer.UnitySendMessage(mCallback, "onCheckExternal", resultJson.toString());
			}

			@Override
			public void onError(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				SelvasLog.d(TAG, "[checkExternalAccountStatus][onError] resultJson : " + resultJson);
				UnityPlayer.UnitySendMessage(mCallback, "onCheckExternal", resultJson.toString());
			}
		});
	}

	/**
	 * Both outcomes go to onCheckExternalAccountStatus, sent from the listener thread.
	 */
	public static void checkExternalAccountStatus(String externalId, String externalType) {
		SelvasLog.d(TAG, "[checkExternalAccountStatus] externalId : " + externalId + ", externalType: " + externalType);

		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.checkExternalAccountStatus(externalId, externalType, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				SelvasLog.d(TAG, "[checkExternalAccountStatus][onSuccess] resultJson : " + resultJson);
				UnityPlayer.UnitySendMessage(mCallback, "onCheckExternalAccountStatus", resultJson.toString());
			}

			@Override
			public void onError(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				SelvasLog.d(TAG, "[checkExternalAccountStatus][onError] resultJson : " + resultJson);
				UnityPlayer.UnitySendMessage(mCallback, "onCheckExternalAccountStatus", resultJson.toString());
			}
		});
	}

	/**
	 * isUnregister is passed through to the SDK; both outcomes go to onRegisterExternalAccount.
	 */
	public static void registerExternalAccount(String externalId, String externalType, boolean isUnregister) {
		SelvasLog.d(TAG, "[registerExternalAccount] externalId : " + externalId + ", externalType: " + externalType + ", isUnregister: " + isUnregister);

		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.registerExternalAccount(externalId, externalType, isUnregister, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				SelvasLog.d(TAG, "[registerExternalAccount][onSuccess] resultJson : " + resultJson);
				UnityPlayer.UnitySendMessage(mCallback, "onRegisterExternalAccount", resultJson.toString());
			}

			@Override
			public void onError(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				SelvasLog.d(TAG, "[registerExternalAccount][onError] resultJson : " + resultJson);
				UnityPlayer.UnitySendMessage(mCallback, "onRegisterExternalAccount", resultJson.toString());
			}
		});
	}

	/**
	 * The SDK method is registSocialId with the type first; results reach onRegistSocialId or
	 * onFailedToRegistSocialId from the listener thread.
	 */
	public static void registSocailId(String socialType, String socialId) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.registSocialId(socialType, socialId, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onRegistSocialId", resultJson.toString());
			}

			@Override
			public void onError(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.UnitySendMessage(mCallback, "onFailedToRegistSocialId", resultJson.toString());
			}
		});
	}

	/**
	 * is valid fb friends cache? (cached less than 30 minutes ago)
	 */
	public static boolean isValidFBFriendsCache() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return false;
		}

		// The cached time is read in milliseconds, as the subtraction from currentTimeMillis below
		// requires.
		long cachedTime = mSelvas.getSharedUtil().getSocialFriendCachedTime("facebook");
		boolean isValid = false;

		// Valid while fewer than 1800 seconds have passed: a cache 1000 s old gives 1800 > 1000,
		// true; one 2000 s old gives false.
		if (30 * 60 > (System.currentTimeMillis() - cachedTime) / 1000) {
			isValid = true;
		}

		return isValid;
	}
	
	
	/**
	 * has facebook friends cache?
	 */
	public static boolean hasFBFriendsCache() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return false;
		}

		// True when any cached Facebook friends value exists, regardless of how old it is.
		return null != mSelvas.getSharedUtil().getSocialFriendsCache("facebook");
	}
	
	/**
	 * Sends the Facebook friends, a JSON array of {id, name}, to the hub.
	 */
	public static void setSocialFriends(String jsonStringData) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		JSONArray friends;
		try {
			// A null string or unparsable JSON is reported right away as
			// onFailedToSetSocialFriends with SE_JSON_PARSE_ERROR, and nothing is sent to the SDK.
			friends = new JSONArray(jsonStringData);
		} catch (JSONException | NullPointerException e) {
			// Passing null to setSelvasStatus yields the generic error string as "result" along
			// with the parse-error status.
			UnityPlayer.UnitySendMessage(mCallback, "onFailedToSetSocialFriends", setSelvasStatus(SelvasError.SE_JSON_PARSE_ERROR, null).toString());
			return;
		}

		// Sent under the "facebook" type; replies go from the listener thread to
		// onSetSocialFriends or onFailedToSetSocialFriends.
		mSelvas.setSocialFriends("facebook", friends, new SelvasResponseListener() {

			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				UnityPlayer.UnitySendMessage(mCallback, "onSetSocialFriends", setSelvasStatus(selvasStatus, result).toString());
			}

			@Override
			public void onError(int httpResult, int selvasStatus, JSONObject result) {
				UnityPlayer.UnitySendMessage(mCallback, "onFailedToSetSocialFriends", setSelvasStatus(selvasStatus, result).toString());
			}
		});
	}

	/**
	 * reset friend ex cache time.
	 */
	public static void resetFriendExCacheTime() {
		// Resets the friends cache time on the UI thread and reports nothing.
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.resetFriendsExCacheTime();
			}
		});
	}

	public static String getLanguage() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return null;
		}

		// Any exception from the SDK is turned into a null return, the same value as for a missing
		// SDK.
		try {
			return mSelvas.getLanguageInfo();

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Before initialize the language is only logged; it is not staged for later like setEnabled
	 * values.
	 */
	public static void setLanguage(String lang) {
		SelvasLog.i(TAG, "setLanguage:"+lang);
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		SelvasLog.i(TAG, "setLanguage2:"+lang);
		mSelvas.setLanguage(lang);
	}

	public static String getCountry() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return null;
		}

		// Any exception yields null, the same as a missing SDK.
		try {
			return mSelvas.getCountryInfo();

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Static switch on SelvasManager, so it works before initialize.
	 */
	public static void setDebugMode(final boolean enabled) {
		SelvasManager.setDebugLog(enabled);
	}
	
	/**
	 * get current login play game. is valid?
	 * 
	 * @return true/false
	 */
	public static boolean isConnectGooglePlayGames() {
		// False when the SDK is missing or when the Play Games client is not signed in.
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return false;
		}

		return mSelvas.GooglePlayGameIsSignedIn();
	}

	/**
	 * Signs out directly on the calling thread, with no Unity callback.
	 */
	public static void googlePlayGameSignOut() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.GooglePlayGameSignOut();
	}
	

	/**
	 * The SDK is asked twice, once for the log line and once for the return value.
	 */
	public static boolean isInvitationFromFacebook() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return false;
		}
		SelvasLog.i(TAG, "isInvitationFromFacebook:"+mSelvas.isInvitationFromFacebook());
		return mSelvas.isInvitationFromFacebook();
	}

	/**
	 * This group of push-setting accessors uses mSelvas without a null check, so each must run
	 * after initialize.
	 */
	public static boolean getGroupPushOnOff(int groupId) {
		return mSelvas.getGroupPushOnOff(groupId);
	}

	public static int[] getGroupPushOffList() {

		// Copies the SDK's Integer list into a primitive array Unity can marshal: [3, 7] becomes
		// int[]{3, 7}.
		List<Integer> list = mSelvas.getGroupPushOffList();

		int[] result = new int[list.size()];

		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	public static void setGroupPushOnOff(int groupId, boolean isOn) {
		mSelvas.setGroupPushOnOff(groupId, isOn);
	}

	public static boolean getIsBlockNightPush() {
		return mSelvas.getIsBlockNightPush();
	}

	public static void setIsBlockNightPush(boolean value) {
		mSelvas.setIsBlockNightPush(value);
	}

	/**
	 * set local push settings.
	 * 
	 * <pre>
	 * 
	 * @param option
	 * 
	 *  	
	 * JSONObject data = new JSONObject();
	 * data.put("Hours", int)
	 * data.put("Minute", int)
	 * data.put("Year", int)
 	 * data.put("Month", int)
	 * data.put("Day", int)
	 * data.put("AfterTimeSecond", int)
	 * data.put("notiType", int) 
	 * data.put("push_category", int)
	 * data.put("vibrate", true/false)
	 * data.put("sound", true/false)
	 * data.put("push_popup_yn", true/false)
	 * data.put("alert", message)
	 * data.put("android_ticker", message)
	 * data.put("android_title", title)
	 * data.put("push_image_url", imageUrl)
	 * data.put("push_popuptitle_image_url", logoImageUrl)
	 * data.put("group_id" , 0..)
	 * </pre>
	 * 
	 * @return Registered push_id, if fail => -1
	 */
	public static double setLocalPush(String option) {
		// Returns the SDK's push id, or -1 when the SDK is missing or the option text is not valid
		// JSON; each absent time field is passed as -1.
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return -1;
		}

		try {

			JSONObject json = new JSONObject(option);

			SelvasLog.i(TAG, "setLocalPush option jsonObj:" + json.toString());

			double result = -1;

			SelvasDateTimeClass dateTimeClass = new SelvasDateTimeClass();
			// AfterTimeSecond, Year, Month, Day, Hours and Minute all default to -1, so
			// {"AfterTimeSecond":60} sets only the delay and leaves the date fields at -1.
			dateTimeClass.setAfterTime(json.optInt("AfterTimeSecond", -1));
			dateTimeClass.setYear(json.optInt("Year", -1));
			dateTimeClass.setMonth(json.optInt("Month", -1));
			dateTimeClass.setDay(json.optInt("Day", -1));
			dateTimeClass.setHour(json.optInt("Hours", -1));
			dateTimeClass.setMinute(json.optInt("Minute", -1));

			SelvasNotiOption notiOption = new SelvasNotiOption();
			// notiType defaults to 0 while category and group_id default to -1; the three flags
			// default to false.
			notiOption.setNotiType(json.optInt("notiType", 0));
			notiOption.setCategory(json.optInt("push_category", -1));
			notiOption.setVibrate(json.optBoolean("vibrate", false));
			notiOption.setRinging(json.optBoolean("sound", false));
			notiOption.setIsPopup(json.optBoolean("push_popup_yn", false));
			// Text and image fields default to null when absent, not to empty strings.
			notiOption.setContent(json.optString("alert", null));
			notiOption.setTicker(json.optString("android_ticker", null));
			notiOption.setTitle(json.optString("android_title", null));
			notiOption.setImage(json.optString("push_image_url", null));
			notiOption.setGameLogo(json.optString("push_popuptitle_image_url", null));
			notiOption.setGroupId(json.optInt("group_id", -1));

			// The id is returned as a double, and cancelLocalPush takes the same double back.
			result = mSelvas.setLocalPush(dateTimeClass, notiOption);

			return result;
		} catch (JSONException e) {

			e.printStackTrace();

		}
		return -1;
	}

	/**
	 * cancel local push.
	 * 
	 * @param push_id
	 */
	public static void cancelLocalPush(double push_id) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		// The id is cast to int, which drops the fraction: 12.9 becomes 12.
		mSelvas.cancelLocalPush((int) push_id);
	}

	/**
	 * cancel all local push.
	 */
	public static void cancelAllLocalPush() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.cancelAllLocalPush();
	}

	/**
	 * get push on/off state.
	 * 
	 * @return true/false
	 */
	public static boolean isPushEnabled() {
		// False when the SDK is missing, the same as push switched off.
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return false;
		}

		return mSelvas.getPushOnOff();
	}

	/**
	 * set push on/off state.
	 * 
	 * @param enabled
	 */
	public static void setPushEnabled(boolean enabled) {
		// Sets the SDK's push switch directly; nothing is reported to Unity.
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		mSelvas.setPushOnOff(enabled);
	}

	/**
	 * Same effect as sendStatistics("start"), using the activity from getUnityActivity.
	 */
	public static void selvasStartSession() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.SelvasStartSession(getUnityActivity());
			}
		});
	}
	
	/**
	 * The body is empty; these arguments are not used.
	 */
	public static void selvasPurchaseComplete(String productId, double amount, String currency) {
	}
	
	/**
	 * The body is empty; nothing is recorded.
	 */
	public static void sendStatisticsCode(String productId, String orderId) {
	}

	/**
	 * Same effect as sendStatistics("stop").
	 */
	public static void selvasStopSession() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.SelvasStopSession();
			}
		});
	}

	/**
	 * seconds is passed to the SDK unchanged on the UI thread.
	 */
	public static void setSelvasSessionInterval(final int seconds) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.setSelvasSessionInterval(seconds);
			}
		});

	}

	/**
	 * Success and failure share onQueryInvitedUserReward, distinguished by statusCode.
	 */
	public static void queryInvitedUserReward() {

		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.queryInvitedUserReward(new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								UnityPlayer.UnitySendMessage(mCallback, "onQueryInvitedUserReward", resultJson.toString());

							}
						});

					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								UnityPlayer.UnitySendMessage(mCallback, "onQueryInvitedUserReward", resultJson.toString());

							}
						});

					}
				});
			}
		});

	}

	/**
	 * Fetches the extended friend list; results reach onGetFriendsEx or onFailedToGetFriendsEx.
	 */
	public static void getFriendsEx() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.getFriendsEX(new SelvasResponseListener() {
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onGetFriendsEx", resultJson.toString());
							}
						});

					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToGetFriendsEx", resultJson.toString());
							}
						});

					}
				});
			}
		});
	}

	/**
	 * Results reach onQueryRegistedPhoneInfo or onFailedToQueryRegistedPhoneInfo, posted to the UI
	 * thread.
	 */
	public static void queryRegistedPhoneInfo() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.queryRegistedPhoneInfo(new SelvasResponseListener() {
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onQueryRegistedPhoneInfo", resultJson.toString());
							}
						});

					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToQueryRegistedPhoneInfo", resultJson.toString());
							}
						});

					}

				});

			}
		});

	}

	/**
	 * Registers number with the SDK; results reach onRegistPhoneNumber or
	 * onFailedToRegistPhoneNumber.
	 */
	public static void registPhoneNumber(final String number) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.registPhoneNumber(number, new SelvasResponseListener() {
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								UnityPlayer.UnitySendMessage(mCallback, "onRegistPhoneNumber", resultJson.toString());
							}
						});

					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								UnityPlayer.UnitySendMessage(mCallback, "onFailedToRegistPhoneNumber", resultJson.toString());
							}
						});

					}
				});

			}
		});

	}

	/**
	 * lastArticleJson goes to the SDK unchanged; Unity always gets onHasNewClanArticle shaped as
	 * {"result":{"isExist":bool},"statusCode":n}.
	 */
	public static void hasNewClanArticle(final String lastArticleJson) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.hasNewClanArticle(lastArticleJson, new SelvasResponseListener() {
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {
						// optBoolean yields false if "result" is missing or not a boolean.
						boolean isNew = result.optBoolean("result");

						JSONObject subJson = new JSONObject();
						JSONObject mainJson = new JSONObject();
						try {
							subJson.put("isExist", isNew);
							mainJson.put("result", subJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						final JSONObject resultJson = setSelvasStatus(selvasStatus, mainJson);

						UnityPlayer.UnitySendMessage(mCallback, "onHasNewClanArticle", resultJson.toString());

					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						// On failure the same callback is used with isExist false, so Unity must
						// check statusCode to tell "no new article" from an error.
						SelvasLog.i(TAG, "hasNewClanArticle requestfailed. status:" + selvasStatus + "result:" + result.toString());

						JSONObject subJson = new JSONObject();
						JSONObject mainJson = new JSONObject();
						try {
							subJson.put("isExist", false);
							mainJson.put("result", subJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						final JSONObject resultJson = setSelvasStatus(selvasStatus, mainJson);

						UnityPlayer.UnitySendMessage(mCallback, "onHasNewClanArticle", resultJson.toString());

					}
				});

			}
		});

	}

	/**
	 * Same reply shape as hasNewClanArticle, sent on onHasNewArticle.
	 */
	public static void hasNewArticle() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.hasNewArticle(new SelvasResponseListener() {
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {
						// A missing or non-boolean "result" reads as false here as well.
						boolean isNew = result.optBoolean("result", false);

						JSONObject subJson = new JSONObject();
						JSONObject mainJson = new JSONObject();
						try {
							subJson.put("isExist", isNew);
							mainJson.put("result", subJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						final JSONObject resultJson = setSelvasStatus(selvasStatus, mainJson);

						UnityPlayer.UnitySendMessage(mCallback, "onHasNewArticle", resultJson.toString());

					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						// Failure reports isExist false on the same callback, with the error
						// status.
						SelvasLog.i(TAG, "hasNewArticle requestfailed. status:" + selvasStatus + "result:" + result.toString());

						JSONObject subJson = new JSONObject();
						JSONObject mainJson = new JSONObject();
						try {
							subJson.put("isExist", false);
							mainJson.put("result", subJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						final JSONObject resultJson = setSelvasStatus(selvasStatus, mainJson);

						UnityPlayer.UnitySendMessage(mCallback, "onHasNewArticle", resultJson.toString());

					}
				});

			}
		});

	}

	/**
	 * Success sends an empty message to onRefreshTimeline; failures are silently ignored because
	 * onError is empty.
	 */
	public static void openRefreshTimeline() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.openRefreshTimeline(new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {

						UnityPlayer.UnitySendMessage(mCallback, "onRefreshTimeline", "");
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {

					}
				});

			}
		});

	}

	/**
	 * Closes the refresh on the UI thread without any callback.
	 */
	public static void closeRefreshTimeline() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.closeRefreshTimeline();
			}
		});

	}

	/**
	 * Takes two listeners: the first reports new timeline entries over time, the second reports
	 * whether the session started.
	 */
	public static void initTimelineSession(final String lastTimelineId) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.initTimeLineSession(lastTimelineId, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {

						// Only a true "result" reaches Unity, as an empty onNewTimeline message;
						// false and errors send nothing.
						boolean isNew = result.optBoolean("result", false);
						if (isNew) {
							UnityPlayer.UnitySendMessage(mCallback, "onNewTimeline", "");
						}
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {

					}
				}, new SelvasResponseListener() {

					// Session setup reports fixed texts, "init complete" or "init failed", on the
					// same onInitTimeline callback; statusCode distinguishes them.
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {

						JSONObject mainJson = new JSONObject();
						try {
							mainJson.put("result", "init complete");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						final JSONObject resultJson = setSelvasStatus(selvasStatus, mainJson);

						UnityPlayer.UnitySendMessage(mCallback, "onInitTimeline", resultJson.toString());
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {

						JSONObject mainJson = new JSONObject();
						try {
							mainJson.put("result", "init failed");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						final JSONObject resultJson = setSelvasStatus(selvasStatus, mainJson);

						UnityPlayer.UnitySendMessage(mCallback, "onInitTimeline", resultJson.toString());

					}
				});

			}
		});

	}

	/**
	 * Ends the timeline session on the UI thread without a callback.
	 */
	public static void destroyTimelineSession() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.destroyTimeLineSession();

			}
		});

	}

	/**
	 * Success sends a fixed "request success" text with the status; failure forwards the SDK error
	 * to onFailedToSendTimelineMessage.
	 */
	public static void sendTimelineMessage(final String messageString) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.sendTimeLineMessage(messageString, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {
						JSONObject mainJson = new JSONObject();
						try {
							mainJson.put("result", "request success");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						final JSONObject resultJson = setSelvasStatus(selvasStatus, mainJson);

						UnityPlayer.UnitySendMessage(mCallback, "onSendTimelineMessage", resultJson.toString());
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						SelvasLog.i(TAG, "hasNewArticle requestfailed. status:" + selvasStatus + "result:" + result.toString());
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);

						UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendTimelineMessage", resultJson.toString());
					}
				});

			}
		});

	}

	/**
	 * Success is posted to the UI thread; failure is sent directly from the listener thread.
	 */
	public static void getTimelineList() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.getTimeLineList(new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onGetTimelineList", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						SelvasLog.i(TAG, "onfailedToGetTimelineList result:" + result.toString());

						// Failure still uses onGetTimelineList, with an empty timelineList and the
						// error status, so Unity gets a list shape either way.
						JSONObject mainJson = new JSONObject();
						JSONObject subJson = new JSONObject();
						try {
							subJson.put("timelineList", new JSONArray());
							mainJson.put("result", subJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						final JSONObject resultJson = setSelvasStatus(selvasStatus, mainJson);

						UnityPlayer.UnitySendMessage(mCallback, "onGetTimelineList", resultJson.toString());
					}
				});

			}
		});

	}

	/**
	 * seconds is passed to the SDK unchanged on the UI thread.
	 */
	public static void setTimelineCheckInterval(final int seconds) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.setTimeLineCheckInterval(seconds);
			}
		});

	}

	/**
	 * On success an empty result is normalized so Unity always finds a "result" key, then the
	 * reply is posted to the UI thread.
	 */
	public static void checkClientVersion() {


		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		mSelvas.checkClientVersion(new SelvasResponseListener() {
			
			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				try {
					// A null result becomes a new object, so the length check below cannot fail on
					// null.
					if (result == null) {
						result = new JSONObject();
					}
					// An empty object gets {"result":{}}; a result with any keys is left as it
					// came.
					if (result.length() < 1) {
						result.put("result", new JSONObject());
					}
					final JSONObject returnJson = setSelvasStatus(selvasStatus, result);
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UnityPlayer.UnitySendMessage(mCallback, "onCheckClientVersion", returnJson.toString());
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToCheckClientVersion", resultJson.toString());
					}
				});
			}
		});
	}
	
	/**
	 * Results reach onCheckLoginPopup or onFailedToCheckLoginPopup, posted to the UI thread.
	 */
	public static void checkLoginPopup() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		mSelvas.checkLoginPopup(new SelvasResponseListener() {
			
			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onCheckLoginPopup", resultJson.toString());
					}
				});
			}
			
			@Override
			public void onError(int httpResult, int selvasStatus, final JSONObject result) {
				final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage(mCallback, "onFailedToCheckLoginPopup", resultJson.toString());
					}
				});
			}
		});
	}
	
	/**
	 * Registers a global listener through SelvasManager, with no initialize check: each system
	 * popup success sends an empty onSystemPopup message, and errors are ignored.
	 */
	public static void setSystemPopupListener() {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SelvasManager.setSystemPopupListener(new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onSystemPopup", "");
							}
						});
						
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, JSONObject result) {
					}
				});
				
			}
		});
	}
	
	/**
	 * Uses the WeChat bridge directly, not mSelvas, so no initialize is needed.
	 */
	public static boolean canOpenWechat() {
		return EvraRenWeChatBridge.getInstance(UnityPlayer.currentActivity).isAvailableWeChat();
	}
	
	/**
	 * Note the argument order at the call below: contents comes before url. Only failures reach
	 * Unity, through onFailedToSendInvitationMessage.
	 */
	public static void inviteByWechat(String title, String url, String contents) {
		// the link itself comes from the hub; url is the picture shown with the message
		EvraRenWeChatBridge.getInstance(UnityPlayer.currentActivity).sendWeChatLink(title, contents, url, new SelvasResponseListener() {
			
			@Override
			public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
				
			}
			
			@Override
			public void onError(int httpResult, int selvasStatus, JSONObject result) {
				// Only the "result" text is copied from the error; other fields the SDK sent are
				// dropped, and optString yields an empty string when it is absent.
				JSONObject tempJsonObject = new JSONObject();
 				try {
					tempJsonObject.put("result", result.optString("result"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
 				
 				final JSONObject resultJson = setSelvasStatus(selvasStatus, tempJsonObject);
 				UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendInvitationMessage", resultJson.toString());
			}
		});
	}
	
	/**
	 * False when the SDK is missing or the SDK says WhatsApp is unavailable.
	 */
	public static boolean canOpenWhatsapp() {

		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return false;
		}

		return mSelvas.isAvailableWhatsApp();
	}

	/**
	 * Success sends nothing to Unity; failure reports the error text through
	 * onFailedToSendInvitationMessage, shared by all invitation channels.
	 */
	public static void inviteByWhatsapp(final String message) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.sendWhatsAppMessage(message, new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, JSONObject result) {
						JSONObject tempJsonObject = new JSONObject();
		 				try {
							tempJsonObject.put("result", result.optString("result"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
		 				
		 				final JSONObject resultJson = setSelvasStatus(selvasStatus, tempJsonObject);
		 				UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendInvitationMessage", resultJson.toString());
					}
				});
				
			}
		});
	}
	
	/**
	 * Same flow as storeLinkUrl, but the link data is tagged with target "sms".
	 */
	public static void storeLinkUrlForSMS(final String recipientPhoneNumber) {

		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.storeLinkUrlForSMS(recipientPhoneNumber, new SelvasResponseListener() {
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {
						// A result without an object under "result" is logged and sent untagged.
						try {
							JSONObject data = result.getJSONObject("result");
							data.put("target", "sms");
							result.put("result", data);
						} catch (Exception e) {
							e.printStackTrace();
						}

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onStoreLinkUrl", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToStoreLinkUrl", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * Maps the lower-case name to SNS_TYPE and tags the stored link with the name as given, e.g.
	 * "line" tags target "line".
	 */
	public static void storeLinkUrlForSNS(final String socialType) {

		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// Matching is exact and case-sensitive; any other name, such as "Kakao", leaves
				// snsType null and that null is what the SDK receives.
				SNS_TYPE snsType = null;
				
				if ("kakao".equals(socialType)) {
					snsType = SNS_TYPE.KAKAO;
				} else if ("facebook".equals(socialType)) {
					snsType = SNS_TYPE.FACEBOOK;
				} else if ("line".equals(socialType)) {
					snsType = SNS_TYPE.LINE;
				} else if ("email".equals(socialType)) {
					snsType = SNS_TYPE.EMAIL;
				} else if ("wechat".equals(socialType)) {
					snsType = SNS_TYPE.WECHAT;
				} else if ("whatsapp".equals(socialType)) {
					snsType = SNS_TYPE.WHATSAPP;
				}
				
				// The tag uses socialType even when it matched no SNS_TYPE.
				mSelvas.storeLinkUrlForSNS(snsType, new SelvasResponseListener() {
					@Override
					public void onSuccess(int httpResult, int selvasStatus, final JSONObject result) {
						try {
							JSONObject data = result.getJSONObject("result");
							data.put("target", socialType);
							result.put("result", data);
						} catch (Exception e) {
							e.printStackTrace();
						}

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onStoreLinkUrl", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToStoreLinkUrl", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * False when the SDK is missing or the SDK reports LINE unavailable.
	 */
	public static boolean canOpenLine() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return false;
		}

		return mSelvas.isAvailableLineMessage();
	}

	/**
	 * Only failures reach Unity, through onFailedToSendInvitationMessage with the error text.
	 */
	public static void inviteByLine(final String message) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.sendLineMessage(message, new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, JSONObject result) {
						JSONObject tempJsonObject = new JSONObject();
		 				try {
							tempJsonObject.put("result", result.optString("result"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
		 				
		 				final JSONObject resultJson = setSelvasStatus(selvasStatus, tempJsonObject);
		 				UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendInvitationMessage", resultJson.toString());
					}
				});
				
			}
		});
	}
	
	/**
	 * Only failures reach Unity, through the shared onFailedToSendInvitationMessage.
	 */
	public static void sendEmail (final String recipients, final String subject, final String body) {
		
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				String[] recipientsArray = null;
				
				if (recipients != null) {
					recipientsArray = recipients.split(",");
				}
				
				mSelvas.sendEmail(recipientsArray, subject, body, new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, JSONObject result) {
						JSONObject tempJsonObject = new JSONObject();
		 				try {
							tempJsonObject.put("result", result.optString("result"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
		 				
		 				final JSONObject resultJson = setSelvasStatus(selvasStatus, tempJsonObject);
		 				UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendInvitationMessage", resultJson.toString());
						
					}
				});
				
			}
		});
	}

	/**
	 * Staged only; initialize applies the "timelinechat" key and clears the map, so this must be
	 * called before initialize to take effect.
	 */
	public static void setEnabled(String key, boolean isEnabled) {
		mSettingHash.put(key, isEnabled);
	}
	
	/**
	 * A null name is rejected and any earlier registered name stays in place.
	 */
	public static void registerChattingCallback(String chattingCallback) {
		if (null != chattingCallback) {
			mChattingCallback = chattingCallback;
		}
		else { 
			SelvasLog.e(TAG, "registerChattingCallback function name is null");
		}
	}
	
	/**
	 * Joins a chat room and reports its life to mChattingCallback: onEnterRoom or
	 * onFailedToEnterRoom once, then onReconnectedRoom, onDisconnectedRoom and onIncomingMessage
	 * as they happen.
	 */
	public static void enterRoom(final String roomName) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SelvasLog.i(TAG, "enterRoom param name:"+ roomName);
				// The chat listener methods may fire off the UI thread, so each one posts before
				// messaging Unity.
				mSelvas.enterChatRoom(roomName, new SelvasChatListener() { 

					@Override
					public void onReconnected() {
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						
							@Override
							public void run() {

								JSONObject msg = new JSONObject();
								try {
									// A null room name is reported as PUBLIC_CHATTING_ROOM_NAME in
									// every chat callback, so Unity sees one consistent key.
									msg.put("room_name", roomName == null ? PUBLIC_CHATTING_ROOM_NAME : roomName);
								} catch (JSONException e) {
								}

								UnityPlayer.UnitySendMessage(mChattingCallback, "onReconnectedRoom", msg.toString());
							}
						});
					}

					@Override
					public void onDisconnected() {

						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {

								JSONObject msg = new JSONObject();
								try {
									msg.put("room_name", roomName == null ? PUBLIC_CHATTING_ROOM_NAME : roomName);
								} catch (JSONException e) {
								}

								UnityPlayer.UnitySendMessage(mChattingCallback, "onDisconnectedRoom", msg.toString());
							}
						});
					}

					// A batch of messages is sent as one message_list array; a null batch becomes
					// an empty array.
					@Override
					public void onChatMessage(final ArrayList<JSONObject> msg) {

						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {

								JSONObject responseJson = new JSONObject();
								JSONArray msgJson = new JSONArray();
								
								try {
									
									if (null != msg) {

										for (int i = 0 ; i < msg.size(); i++) {
											msgJson.put(msg.get(i));												
										}
									}
									
									responseJson.put("room_name", roomName == null ? PUBLIC_CHATTING_ROOM_NAME : roomName);
									responseJson.put("message_list", msgJson);								
								} catch (JSONException e) {
								}
								

								UnityPlayer.UnitySendMessage(mChattingCallback, "onIncomingMessage", responseJson.toString());
								
							}
						});
					}
					
				}, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {

						// The enter success sends only the room name; the SDK result is not
						// forwarded.
						final JSONObject tempJsonObject = new JSONObject();
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {

								try {
									String roomKey = roomName == null ? PUBLIC_CHATTING_ROOM_NAME : roomName;
									tempJsonObject.put("room_name", roomKey);
								} catch (JSONException e) {
								}

								UnityPlayer.UnitySendMessage(mChattingCallback, "onEnterRoom", tempJsonObject.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, JSONObject result) {

						// The SDK error is stamped with statusCode, then room_name is added so
						// Unity knows which room failed.
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {

								try {
									String roomKey = roomName == null ? PUBLIC_CHATTING_ROOM_NAME : roomName;
									resultJson.put("room_name", roomKey);
								} catch (JSONException e) {
								}


								UnityPlayer.UnitySendMessage(mChattingCallback, "onFailedToEnterRoom", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}


	/**
	 * Success sends onLeaveRoom with the room name; failure is only logged and Unity is not told.
	 */
	public static void leaveRoom(final String roomName) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				mSelvas.leaveChatRoom(roomName, new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {

						final JSONObject resultJson = new JSONObject();
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {

								try {
									String name = roomName == null ? PUBLIC_CHATTING_ROOM_NAME : roomName;
									resultJson.put("room_name", name);
								} catch (JSONException e) {
								}

								UnityPlayer.UnitySendMessage(mChattingCallback, "onLeaveRoom", resultJson.toString());
							}
						});
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, JSONObject result) {
						SelvasLog.i(TAG, "leaveRoom onError status:"+selvasStatus+"  result:"+result);
					}
				});
			}
		});
	}
	
	/**
	 * Fire-and-forget: the message is handed to the SDK on the UI thread with no Unity callback.
	 */
	public static void sendChatMessage(final String roomName, final String msg) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.sendChatMessage(roomName, msg);
			}
		});
	}

	/**
	 * Each new-message notification sends only the room name to onNewMessage; the messages
	 * themselves arrive through enterRoom's listener.
	 */
	public static void registerNewMessageHandler(final String roomName) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.registerNewChatMessageListener(roomName, new SelvasNewChatListener () {
					
					@Override
					public void onHasNewChatListener() {

						final JSONObject resultJson = new JSONObject();
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									String roomKey = roomName == null ? PUBLIC_CHATTING_ROOM_NAME : roomName;
									resultJson.put("room_name", roomKey);
									
								} catch (JSONException e) {
								}

								UnityPlayer.UnitySendMessage(mChattingCallback, "onNewMessage", resultJson.toString());
							}
						});
						
					}
				});
			}
		});
	}
	
	/**
	 * Stops new-message notifications for the room, with no callback.
	 */
	public static void unregisterNewMessageHandler(final String roomName) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.unregisterNewChatMessageListener(roomName);
			}
		});
	}
	
	/**
	 * Converts seconds to milliseconds: 5 becomes 5000; values above 2147483 overflow int
	 * arithmetic.
	 */
	public static void setIncomingMessageInterval(final String roomName, final int seconds) {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// the chat counts its notify interval in milliseconds
				mSelvas.setChatNotifyInterval(roomName, seconds * 1000);
			}
		});
	}
	
	

	/**
	 * Success is posted to onGetInflowFriends; failures send nothing because onError is empty.
	 */
	public static void getInflowFriends() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.getInflowFriends(new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onGetInflowFriends", resultJson.toString());
							}
						});
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, JSONObject result) {
						
					}
				});
			}
				
		});
	}

	/**
	 * Success is posted to onGetInvitationList; failures are silently ignored.
	 */
	public static void getInvitationList() {
		if (mSelvas == null) {

			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.getInvitationList(new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);
						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onGetInvitationList", resultJson.toString());
							}
						});
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, JSONObject result) {
						
					}
				});
			}
				
		});
	}

	/**
	 * Guards inventory replies, which are dropped when IABInit never ran.
	 */
	private static boolean hasIABCallback() {
		return mIABCallback != null;
	}

	/**
	 * Returns Unity's current activity, which may be null while no activity is alive.
	 */
	private static Activity getUnityActivity() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * Always returns false; the SDK check only adds a log line.
	 */
	@Deprecated
	public static boolean isEmailLoggedin() {

		if(mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
		}

		return false;
	}

	/**
	 * User-initiated Play Games sign-in started on the UI thread; the result uses the same
	 * callbacks and payload shape as the listener registered in initialize.
	 */
	public static void signInGooglePlayGame() {

		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// On success the player id is sent as plain text, not JSON; failure sends
				// {"result": message, "statusCode": errorCode}.
				mSelvas.GooglePlayGameBeginUserInitiatedSignIn(new SelvasGameHelperListener() {
					
					@Override
					public void onSignInSucceeded(String playerId) {
						SelvasLog.d(TAG, "[onSignInSucceeded] playerId : " + playerId);

						UnityPlayer.UnitySendMessage(mCallback, "onSuccessExternalLogin", playerId);
					}

					@Override
					public void onSignInFailed(int errorCode, String errorMessage) {
						SelvasLog.d(TAG, "[onSignInFailed] errorCode: " + errorCode + ", msg: " + errorMessage);

						JSONObject json = new JSONObject();
						try {
							json.put("result", errorMessage);
							json.put("statusCode", errorCode);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						UnityPlayer.UnitySendMessage(mCallback, "onFailedExternalLogin", json.toString());
					}
				}, true);
			}
		});

	}

	/**
	 * Forwards the activity start to the SDK on the UI thread, with true as the second argument.
	 */
	public static void googlePlayOnStart() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.onStart(UnityPlayer.currentActivity, true);
			}
		});
		

	}

	/**
	 * Forwards the destroy event to the SDK on the UI thread; no callback is sent.
	 */
	public static void googlePlayOnDestroy() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.onDestroy();
			}
		});
	}

	/**
	 * Sends the SMS through the SDK with the current activity; results reach onSendSms or
	 * onFailedToSendSms on the UI thread.
	 */
	public static void sendSms(final String number, final String message) {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.sendSMS(UnityPlayer.currentActivity, number, message, new SelvasResponseListener() {

					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);

						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onSendSms", resultJson.toString());
							}
						});
					}

					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);

						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendSms", resultJson.toString());
							}
						});
					}
				});
			}
		});
	
	}

	/**
	 * The SDK method is rejoinTimeStamp; results reach onGetRejoinTimestamp or
	 * onFailedToGetRejoinTimestamp, posted to the UI thread.
	 */
	public static void getRejoinTimestamp() {
		if (mSelvas == null) {
			SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
			return;
		}
		

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSelvas.rejoinTimeStamp(new SelvasResponseListener() {
					
					@Override
					public void onSuccess(int httpResult, int selvasStatus, JSONObject result) {

						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);

						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onGetRejoinTimestamp", resultJson.toString());
							}
						});
					}
					
					@Override
					public void onError(int httpResult, int selvasStatus, final JSONObject result) {
						final JSONObject resultJson = setSelvasStatus(selvasStatus, result);

						UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UnityPlayer.UnitySendMessage(mCallback, "onFailedToGetRejoinTimestamp", resultJson.toString());
							}
						});
					}
				});
			}
		});
	}
}
