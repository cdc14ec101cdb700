/*
 * Performs the v1 login as a lazily created singleton built on the shared account flows. _login
 * chains the requests: registerDeviceInfo posts device details, and only on success deviceLogin
 * authenticates. Authentication uses the external id when one is cached, otherwise the device
 * udid, and stores the returned tokens and user id and sends statistics. The register listener
 * then registers the FCM token and fetches the profile with localUser before reporting to the
 * caller. An error at any step reaches loginListener through that same listener's onError.
 */
package com.evraren.internal.account;

import android.app.Activity;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.chat.SelvasXmppConnectManager;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.fcm.EvraRenFCMManager;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountV1 extends Account {

	private String TAG = "AccountV1";
	private static AccountV1 sInstance;
	
	private AccountV1 () {}
	
	/**
	 * Created on the first call and the same instance is returned afterwards.
	 */
	public static AccountV1 getInstance () {
		if (null == sInstance) {
			sInstance = new AccountV1 ();
		}
		
		return sInstance;
	}
	
	/**
	 * Wraps loginListener so that a successful device login also registers for push messages and
	 * refreshes the profile before the caller hears back.
	 */
	@Override
	protected void _login (final Activity activity, final Selvas.SelvasResponseListener loginListener, String logindomain){
		Selvas.SelvasResponseListener registerListener = new Selvas.SelvasResponseListener () {
			
			@Override
			public void onSuccess (final int httpResponseCode, final int resultCode, final JSONObject bodyJson) {
				// Registration happens after the device login has stored the user id and tokens,
				// and before the profile request.
				EvraRenFCMManager.getInstance ().registerFCMToken (InternalContext.getInstance().getApplicationContext());

				// The login result is reported whether or not the user info request succeeds.
				localUser (false, new Selvas.SelvasResponseListener() {
					@Override
					public void onSuccess(int userHttpResponseCode, int userResultCode, JSONObject userBodyJson) {
						// The caller gets the device login's own codes and message, not the
						// profile reply, and gets them on either profile outcome.
						loginListener.onSuccess (httpResponseCode, resultCode, bodyJson);
					}

					@Override
					public void onError(int userHttpResponseCode, int userResultCode, JSONObject userBodyJson) {
						loginListener.onSuccess (httpResponseCode, resultCode, bodyJson);
					}
				});
			}
			
			@Override
			public void onError (int httpResponseCode, int resultCode, JSONObject bodyJson) {
				SelvasLog.d (TAG, "[Login] resultMesg : " + bodyJson);
				// Errors from device registration or device login pass through unchanged.
				loginListener.onError (httpResponseCode, resultCode, bodyJson);
			}
		};

		registerDeviceInfo (registerListener, loginListener );
	}
	
	// Register device information
	private void registerDeviceInfo (final Selvas.SelvasResponseListener listener,final Selvas.SelvasResponseListener loginlistener) {
		// Sends the device's udid, model, OS name and version plus the user's country and
		// language. The external id and type are added only when an external id is cached.
		// isAttachToken is false because no access token exists before login.
		JSONObject argument = new JSONObject ();
		JSONObject request = new JSONObject ();
		JSONObject header = new JSONObject ();
		DeviceUtils deviceInfo = DeviceUtils.getInstance ();
		SelvasUserInfoClass userInfoObj = SelvasUserInfoClass.getInstance();
		
		try {
			header.put ("x-profile", "v1n");

			if (null != SelvasUserInfoClass.getInstance ().getExternalId ()) {
				argument.put ("external_id", SelvasUserInfoClass.getInstance ().getExternalId ());
				argument.put ("external_type_name", SelvasUserInfoClass.getInstance ().getExternalType ());
			}

			argument.put ("udid", deviceInfo.getUdid ());
			argument.put ("device_model", deviceInfo.getDevice_model ());
			argument.put ("os_name", deviceInfo.getOs ());
			argument.put ("os_version", deviceInfo.getAndroidVersion ());
			argument.put ("country", userInfoObj.getCountry ());
			argument.put ("language", userInfoObj.getInternalLanguage ());

			request.put ("object", Constants.ApiURL.REGIST_URL);
			request.put ("method", "POST");
			request.put ("argument", argument);
			request.put ("header", header);
			request.put ("isAttachToken", false);

		} catch (JSONException e) {
			e.printStackTrace ();
		}

		RequestHandler.getInstance ().request (request, new ResponseListener () {

			@Override
			public void onResponse (String elapsedTime, String requestId, int httpResponseCode, String response) {
				if (httpResponseCode != HttpURLConnection.HTTP_OK) {
					Selvas.getInstance().callbackRequestError(httpResponseCode, response, listener);
					return;
				}
				
				try {
					JSONObject jsonObj = new JSONObject (response);
					int errCode = jsonObj.optInt ("error");
					
					// Only the success code moves on to deviceLogin. Any other code ends the chain
					// with the server body, minus "error", passed to onError.
					if (SelvasError.RESULT_CODE_SUCCESS == errCode) {
						deviceLogin (listener, loginlistener);
					} else {		// Failed API call.
						jsonObj.remove ("error");
						listener.onError (httpResponseCode, errCode, jsonObj);
					}

				} catch (JSONException e) {
					e.printStackTrace ();
					Selvas.getInstance().callbackRequestError(httpResponseCode, null, listener);
				}
			}
		});

	}

	// Device login
	private void deviceLogin (final Selvas.SelvasResponseListener listener, final Selvas.SelvasResponseListener loginlistener) {
		// Authenticates with the client id and secret in the Authorization header and the device
		// udid. It chooses LOGIN_URL when an external id is cached and LOGINEX_URL otherwise.
		JSONObject argument = new JSONObject ();
		JSONObject request = new JSONObject ();
		JSONObject header = new JSONObject ();
		DeviceUtils deviceInfo = DeviceUtils.getInstance ();

		try {
			header.put("x-profile", "v1n");

			SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();
			header.put("Authorization", "client_id=\"" + appInfoClass.getGameClientId() + "\",secret_key=\"" + appInfoClass.getGameSecretKey() + "\"");

			argument.put("udid", deviceInfo.getUdid());

			if (null != SelvasUserInfoClass.getInstance ().getExternalId ()) {
				String game_id = SelvasUserInfoClass.getInstance().getIDSGameId();
				String sessionid = SelvasUserInfoClass.getInstance().getIDSSessionId();
				
				// IDS validation data is attached only when both the IDS game id and session id
				// were set by the login overload; otherwise just the external id is sent.
				if (game_id != null && sessionid != null) {
					JSONObject validationIdsData = new JSONObject();
					validationIdsData .put ("open_id", SelvasUserInfoClass.getInstance().getExternalId());
					validationIdsData .put ("game_id", game_id);
					validationIdsData .put ("sessionid", sessionid);
					validationIdsData .put ("market", SelvasAppInfoClass.getInstance().getStoreType());
					
					argument.put("validationIdsData", validationIdsData);
				}

				argument.put ("external_id", SelvasUserInfoClass.getInstance ().getExternalId ());
				request.put ("object", Constants.ApiURL.LOGIN_URL);

			} else {
				// On the device-only path, "reset" is true only for a Wi-Fi-only device on its
				// first install with no cached user id. For example, a Wi-Fi-only device on first
				// install with userId "" sends true, while any cached id, or a later launch, sends
				// false.
				String userId = SelvasUserInfoClass.getInstance ().getUserId ();
				boolean hasUserId = !(null == userId  ||  userId.isEmpty ());
				boolean isFirst = appInfoClass.getIsFirstInstalled ();

				boolean resetFlag = (isFirst && (!hasUserId));
				argument.put ("reset", deviceInfo.isWifiOnlyDevice () && resetFlag);

				request.put ("object", Constants.ApiURL.LOGINEX_URL);
			}

			request.put ("method", "POST");
			request.put ("argument", argument);
			request.put ("header", header);
			request.put ("isAttachToken", false);

		} catch (JSONException e) {
			e.printStackTrace ();
		}

		RequestHandler.getInstance ().request (request, new ResponseListener () {

			@Override
			public void onResponse (String elapsedTime, String requestId, int httpResponseCode, String response) {
				if (httpResponseCode != HttpURLConnection.HTTP_OK) {
					Selvas.getInstance().callbackRequestError(httpResponseCode, response, listener);
					return;
				}
				
				SelvasLog.d (TAG, "[deviceLogin] response : " + response);

				try {
					JSONObject jsonObj = new JSONObject (response);
					int errCode = jsonObj.optInt ("error");
					JSONObject result = jsonObj.optJSONObject ("result");

					if (SelvasError.RESULT_CODE_SUCCESS == errCode) {
						String userId = result.optString ("user_id", null);

						// A success reply without a user id is turned into an internal error, and
						// no tokens or ids are stored.
						if (null == userId) {
							JSONObject errorResult = new JSONObject ();
							errorResult.put ("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
							listener.onError(httpResponseCode, SelvasError.RESULT_CODE_ERROR_INTERNAL, errorResult);
							return;
						}
						
						// Whether the user is marked as internal comes from the "access" flag,
						// which defaults to false.
						SelvasUserInfoClass.getInstance().setIsInternalUser(result.optBoolean("access", false));

						String refreshToken = result.optString ("refresh_token");
						String accessToken = result.optString ("access_token");

						SelvasUserInfoClass.getInstance().setAccessToken(accessToken);
						SelvasUserInfoClass.getInstance().setRefreshToken(refreshToken);
						
						// The previous id is read before it is overwritten. Only a change from one
						// known user to another clears the statistics channel and resets the
						// session; the first login, with a null previous id, keeps them.
						String beforeUserId = SelvasUserInfoClass.getInstance ().getUserId ();	// For checking userId is changed.
						
						if (beforeUserId != null && (! beforeUserId.equals(userId))) {
							SelvasStatisticsV2Custom.getInstance ().setChannel (null);
							SelvasSessionHandler.getInstance ().resetSession (); // reset session
						}

						SelvasUserInfoClass.getInstance().setUserId(userId);
						
						// Whether a new account was created.
						boolean creation = result.optBoolean ("creation");
						String country = result.optString ("country");
						
						// The country is stored only when non-empty; otherwise the value sent at
						// registration stays.
						if (null != country && country.length () > 0) {
							SelvasUserInfoClass.getInstance ().setCountry (country);
						}

						JSONObject resultMesg = new JSONObject ();
						try {
							resultMesg.put ("result", SelvasString.getString (SelvasString.se_str_REQUEST_SUCCESS));
						} catch (JSONException je) {
							je.printStackTrace ();
						}
						
						// A newly created account sends FUNNEL with the UTM source, or "none" when
						// it is unset, and REGISTER with the round-trip time, then marks the
						// account new. An existing account sends LOGIN with the round-trip time
						// instead.
						if (creation) {		// 유저 계정 생성 !!
							String utmSrc = (SelvasUserInfoClass.getInstance ().getUtmSource () == null) ? "none" : SelvasUserInfoClass.getInstance().getUtmSource();
							try {
								SelvasStatisticsV2Log logFunnel = new SelvasStatisticsV2Log.Builder (SelvasStatisticsV2Constants.StatisticsV2User.FUNNEL).setTarget (utmSrc).build ();
								SelvasStatisticsV2Log logReg = new SelvasStatisticsV2Log.Builder (SelvasStatisticsV2Constants.StatisticsV2User.REGISTER).setRtt (elapsedTime).build ();
								
								SelvasStatisticsV2.getInstance ().sendLog (logFunnel);
								SelvasStatisticsV2.getInstance ().sendLog (logReg);
							} catch (JSONException e) {
								e.printStackTrace ();
							}
							
							SelvasUserInfoClass.getInstance().setIsNewAccount(true);
							
						} else {	// 유저 계정 로그인 !!
							try {
								SelvasStatisticsV2Log.Builder logBuilder = new SelvasStatisticsV2Log.Builder (SelvasStatisticsV2Constants.StatisticsV2User.LOGIN).setRtt (elapsedTime);
								SelvasStatisticsV2.getInstance ().sendLog (logBuilder.build());
							} catch (JSONException e) {
								e.printStackTrace ();
							}
						}

						// Cleared after any successful login, so later device-only logins send
						// "reset" false.
						SelvasAppInfoClass.getInstance ().setIsFirstInstalled (false);

						if (null != listener) {
							// Success is reported with HTTP_OK and a fixed success message, and
							// only then does the chat connection start, so the caller's chain is
							// not held up by chat.
							listener.onSuccess (HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, resultMesg);
						}

						// try to connect xmpp connection when isChatEnabled is true.
						if (SelvasAppInfoClass.getInstance ().isEnabledChat ()) {
							// The chat connection is started with no listener, so its result is
							// not reported back here.
							SelvasXmppConnectManager.getInstance ().connect (null);
						}
					} else {					// Failed API call.
						// The failure body reaches onError without the "error" key; the code
						// itself is passed as resultCode.
						jsonObj.remove ("error");
						
						if (null != listener) {
							listener.onError (httpResponseCode, errCode, jsonObj);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace ();
					if (null != listener) {
						Selvas.getInstance().callbackRequestError(httpResponseCode, null, listener);
					}
				}
			}
		});

	}

}
