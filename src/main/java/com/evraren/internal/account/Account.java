/*
 * Runs the account flows of the SDK: login, logout, unregister, fetching the user's profile, the
 * rejoin timestamp and mapping a statistics session to a user. The login overloads first record
 * the IDS or external identity in the shared SelvasUserInfoClass singleton, then go through
 * checkLogin, which hands off to the subclass's _login. Every other method builds a JSON request
 * (endpoint, method, header with "x-profile") and gives it to RequestHandler. Its callback turns
 * the HTTP status and the reply's "error" code into onSuccess or onError on a
 * SelvasResponseListener. Logout and unregister also clear cached user, friend and device data and
 * sign out of Google Play Games and chat.
 */
package com.evraren.internal.account;

import android.app.Activity;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.chat.SelvasXmppConnectManager;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.friends.SelvasFriendsEX;
import com.evraren.internal.friends.SelvasRegisterRecommendCode;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

abstract class Account {
	
	/**
	 * Static, so every account instance shares it; it becomes true only after a 200 reply to the
	 * session mapping request, and nothing in this class sets it back to false.
	 */
	public static boolean isUserMapping = false;
	
	private String TAG = "Account";
	
	/**
	 * Reports the current statistics session id together with the user's id, nickname, country,
	 * level, language, referrer and the game client id. It uses a full "url" on the hub statistics
	 * domain rather than an "object" endpoint, and isAttachToken is false, so no access token is
	 * added. The caller gets no callback; only the shared flag records the outcome.
	 */
	public final void userMappingToSession(SelvasUserInfoClass userInfo) {
		JSONObject request = new JSONObject ();
		JSONObject header = new JSONObject ();
		JSONObject argument = new JSONObject ();
		
		try {
			header.put ("x-profile", "v1n");

			argument.put ("session_id", SelvasSessionHandler.getInstance ().getSessionId ());
			argument.put ("user_id", userInfo.getUserId ());
			argument.put ("user_nickname", userInfo.getUserNick ());
			argument.put ("application_id", SelvasAppInfoClass.getInstance ().getGameClientId ());
			argument.put ("user_country", userInfo.getCountry ());
			argument.put ("user_level", userInfo.getLevel ());
			argument.put ("user_language", userInfo.getInternalLanguage ());
			argument.put ("user_referrer", userInfo.getUtmSource ());
			
			request.put ("url",
					SelvasStatisticsV2.getHubStatDomainRoot() + Constants.ApiURL.SESSION_MAPPING_USER.getApiURL ());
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
				SelvasLog.d ("AccountV2WithShardId", "userMappingToSession" + response.toString ());
				
				// Any non-200 status leaves isUserMapping as it was; the body is only logged,
				// never parsed.
				if (httpResponseCode != HttpURLConnection.HTTP_OK) {
					return;
				}
				
				try {
					isUserMapping = true;
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * @Param activity : Activity of caller.
	 * @Param defaultVendor : Default IDSStoreType.
	 * @Param game_id : Use when requesting IDS API.
	 * @Param sessionid : Use when requesting IDS API.
	 */
	public final void login (Activity activity, String defaultVendor, String userInfo, String game_id, String sessionid, String logindomain, Selvas.SelvasResponseListener loginListener) {		
		// The IDS game id and session id are stored before login starts so that the subclass's
		// device login can read them back from the user info singleton.
		SelvasUserInfoClass.getInstance ().setIDSGameId (game_id);
		SelvasUserInfoClass.getInstance ().setIDSSessionId (sessionid);

		// A store type configured in app info wins, and defaultVendor is used only when that value
		// is null; the userInfo argument becomes the external id.
		externalLogin (activity, ((SelvasAppInfoClass.getInstance().getIDSStoreType() != null) ? SelvasAppInfoClass.getInstance().getIDSStoreType() : defaultVendor), userInfo, logindomain, loginListener);
	}

	/**
	 * @Param externalType Name of external service.<br>
	 * @Param externalId Unique id of individual user.<br>
	 */
	public final void login (Activity activity, String externalType, String externalId, String logindomain, Selvas.SelvasResponseListener loginListener) {		
		// Uses the caller's external type and id as given, with no IDS data recorded.
		externalLogin (activity, externalType, externalId, logindomain, loginListener);
	}
	
	public final void login (Activity activity, String logindomain, Selvas.SelvasResponseListener loginListener) {		
		// No external identity is set here, so whatever external id is already cached in user info
		// is the one the subclass's login sees.
		checkLogin(activity, loginListener, logindomain);
	}

	private void externalLogin (Activity activity, String externalType, String externalId, String logindomain, Selvas.SelvasResponseListener loginListener) {
		String xExternalId = SelvasUserInfoClass.getInstance().getExternalId ();
		SelvasLog.d(TAG, "xExternalId : " +xExternalId + ", externalId : " + externalId);

		// Switching accounts wipes the previous account's cached data. For example, cached "A" and
		// new "B" triggers a clear. A null cached id, or the same id again, keeps the cache.
		if (xExternalId != null && (! xExternalId.equals(externalId))) {
			SelvasLog.d (TAG, "delete cached user id");
			clearDeviceCacheInfo ();
		}

		// The new identity is written after any clearing, so it is what the following login uses.
		SelvasUserInfoClass.getInstance().setExternalId(externalId);
		SelvasUserInfoClass.getInstance().setExternalType (externalType);

		checkLogin(activity, loginListener, logindomain);
	}
	
	/**
	 * Outside Unity it calls _login directly. Under Unity a CRC check runs first, and login goes
	 * ahead both when that check request fails (onError) and when it returns a true or absent
	 * "result". Only a successful reply with "result" false blocks login.
	 */
	private void checkLogin(final Activity activity, final Selvas.SelvasResponseListener loginListener, final String logindomain){
		if (isUnityProject ()) {
			SelvasLog.i(TAG, "[checkLogin]");

			 RequestHandler.getInstance().checkCrc(new Selvas.SelvasResponseListener() {
				@Override
				public void onError(int httpResponseCode, int resultCode, JSONObject bodyJson) {
					_login (activity, loginListener, logindomain);
				}

				@Override
				public void onSuccess(int httpResponseCode, int resultCode, JSONObject bodyJson) {
					// optBoolean defaults to true, so a reply without "result" counts as passed.
					boolean isChecked = bodyJson.optBoolean("result", true);
					
					SelvasLog.i(TAG, "[checkLogin] isChecked : " + isChecked);
					
					if (isChecked) {
						_login (activity, loginListener, logindomain);
						
					} else {
						JSONObject result = new JSONObject ();
						
						try {
							result.put ("result", SelvasString.getString (2));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The caller's listener gets result code 954 with a localized message in
						// "result", and _login is not called.
						loginListener.onError (httpResponseCode, 954, result);
					}
					
				}
			});
		} else {
			SelvasLog.i(TAG, "[checkLogin] skip");
			_login (activity, loginListener, logindomain);
		}
	}

	private boolean isUnityProject() {
		boolean result;
		
		try {
			// If the Unity player class cannot be loaded this throws an Error, and if
			// currentActivity is null it throws a NullPointerException. Both land in the catch and
			// make the result false.
			UnityPlayer.currentActivity.toString();
			
			result = true;
		} catch (Exception | Error e) {
			result = false;
		}
		
		return result;
	}

	/**
	 * Performs the version-specific login once the CRC gate has passed; the subclass reports the
	 * outcome to loginListener.
	 */
	protected abstract void _login (Activity activity, Selvas.SelvasResponseListener loginListener, String logindomain); 
	
	/**
	 * Shared by the external-id switch, logout and unregister, so a change here affects all three.
	 */
	private void clearDeviceCacheInfo () {
		//Clear User Info.
		SelvasUserInfoClass.getInstance().clear ();
		
		// Clear Friends Info.
		SelvasFriendsEX.getInstance ().clearFriendsInfo ();

		// Clear Cache Info.
		SharedUtil.getInstance ().clearDeviceCache ();

		// Clear Session Id
		SelvasSessionHandler.getInstance ().isSetSessionId(true);
	}
	
	/**
	 * Posts to the logout endpoint with the stored session's token handling left to
	 * RequestHandler. Local data is cleared and external services signed out only when the server
	 * reports success or an invalid token.
	 */
	public void logout (final Selvas.SelvasResponseListener logoutListener) {
		JSONObject request = new JSONObject ();
		JSONObject header = new JSONObject ();
		
		try {
			header.put ("x-profile", "v1n");

			request.put ("object", Constants.ApiURL.LOGOUT_URL);
			request.put ("method", "POST");
			request.put ("header", header);
		} catch (JSONException e) {
			e.printStackTrace ();
		}
		
		RequestHandler.getInstance ().request (request, new ResponseListener () {

			@Override
			public void onResponse (String elapsedTime, String requestId, int httpResponseCode, String response) {
				if (httpResponseCode != HttpURLConnection.HTTP_OK) {
					Selvas.getInstance().callbackRequestError(httpResponseCode, response, logoutListener);
					return;
				}
				
				try {
					JSONObject jsonObj = new JSONObject (response);
					int errCode = jsonObj.optInt ("error");
					
					// An invalid token counts as success, so a session that has already expired on
					// the server still logs out locally. For example, error 0 or the invalid-token
					// code leads to success; any other code goes to onError with the body minus
					// "error".
					if (SelvasError.RESULT_CODE_SUCCESS != errCode
							&& SelvasError.RESULT_CODE_ERROR_INVALID_TOKEN != errCode) {
						
						jsonObj.remove ("error");
						logoutListener.onError (httpResponseCode, errCode, jsonObj);
						return;
					}
					
					// The caller receives only the server's "result" string, wrapped in a new
					// object.
					String resultMesg = jsonObj.optString ("result");
					JSONObject jsonResult = new JSONObject ();
					jsonResult.put ("result", resultMesg);
					
					SelvasStatisticsV2Log.Builder logBuilder = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.LOGOUT);
					SelvasStatisticsV2Log log = logBuilder.build ();
					SelvasStatisticsV2.getInstance ().sendLog (log);
					
					// Clearing happens only after the server accepted the request; a failed
					// request leaves the cached user and session intact.
					clearDeviceCacheInfo ();

					// Logout external service.
					logoutExternalService();
					
					logoutListener.onSuccess (httpResponseCode, SelvasError.RESULT_CODE_SUCCESS, jsonResult);
				} catch (JSONException e) {
					e.printStackTrace ();
					Selvas.getInstance().callbackRequestError(httpResponseCode, null, logoutListener);
				}
			}
		});
	}
	
	/**
	 * Unlike logout, this sends an Authorization header with the game client id and secret key.
	 * Only RESULT_CODE_SUCCESS counts as success here, with no invalid-token exception.
	 */
	public void unregister (final Selvas.SelvasResponseListener unregListener) {
		JSONObject request = new JSONObject ();
		JSONObject header = new JSONObject ();
		
		try {
			SelvasAppInfoClass info = SelvasAppInfoClass.getInstance();
			header.put ("x-profile", "v1n");
			header.put ("Authorization", "client_id=\"" +info.getGameClientId()+ "\",secret_key=\"" +info.getGameSecretKey()+ "\"");

			request.put ("object", Constants.ApiURL.UNREGISTER_URL);
			request.put ("method", "POST");
			request.put ("header", header);
		} catch (JSONException e) {
			e.printStackTrace ();
		}
		
		RequestHandler.getInstance ().request (request, new ResponseListener () {
			
			@Override
			public void onResponse (String elapsedTime, String requestId, int httpResponseCode, String response) {
				if (httpResponseCode != HttpURLConnection.HTTP_OK) {
					Selvas.getInstance().callbackRequestError(httpResponseCode, response, unregListener);
					return;
				}
				
				try {
					JSONObject jsonObj = new JSONObject (response);
					int errCode = jsonObj.optInt ("error");
					String resultMesg = jsonObj.optString ("result");
					
					JSONObject result = new JSONObject ();
					result.put ("result", resultMesg);
					
					// On either branch the listener gets just {"result": message}, not the rest of
					// the server body.
					if (SelvasError.RESULT_CODE_SUCCESS == errCode) {

						SelvasStatisticsV2Log.Builder logBuilder = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.UNREGIST);
						SelvasStatisticsV2Log log = logBuilder.build ();
						SelvasStatisticsV2.getInstance ().sendLog (log);
						
						// Clear device cache information.
						clearDeviceCacheInfo ();

						// Logout external service.
						logoutExternalService();

						unregListener.onSuccess (httpResponseCode, errCode, result);
					} else {
						unregListener.onError (httpResponseCode, errCode, result);
					}
				} catch (JSONException e) {
					e.printStackTrace ();
					Selvas.getInstance().callbackRequestError(httpResponseCode, null, unregListener);
				}
			}
		});
	}
	
	/**
	 * 외부 서비스에서 로그아웃하자.
	 */
	private void logoutExternalService () {
		// Google play service logout.
		if (Selvas.getInstance().GooglePlayGameIsSignedIn()) {
			// Signs out of Google Play Games only when currently signed in there.
			Selvas.getInstance().GooglePlayGameSignOut();
		}
		
		InternalContext.getInstance().getApplicationContext();
		
		// try to disconnect xmpp connection when isChatEnabled is true
		if (SelvasAppInfoClass.getInstance ().isEnabledChat ()) {
			// The disconnect listener is empty and any exception is printed, so logout or
			// unregister reports its result without waiting on or depending on the chat
			// disconnect.
			try {
				SelvasXmppConnectManager.getInstance ().disconnect (new Selvas.SelvasResponseListener () {
					
					@Override
					public void onSuccess (int httpResponseCode, int resultCode, JSONObject bodyJson) {}
					
					@Override
					public void onError (int httpResponseCode, int resultCode, JSONObject bodyJson) {}
				});
			} catch (Exception e) {
				e.printStackTrace ();
			}
		}
	}
	
	/**
	 * 서버에서 유저 정보를 받아오기
	 */

	public void localUser (final boolean bLogin, final Selvas.SelvasResponseListener listener) {
		// GETs the user's profile and copies id, nickname, age, gender and country into the user
		// info singleton. With bLogin true it also sends a VERIFY statistics log carrying the
		// request's round-trip time and runs the recommend-code check.
		JSONObject request = new JSONObject ();
		JSONObject header = new JSONObject ();
		
		try {
			header.put ("x-profile", "v1n");

			request.put ("object", Constants.ApiURL.USER_INFO_URL);
			request.put ("method", "GET");
			request.put ("header", header);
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
					// "error" is removed before the body is handed on, so onSuccess and onError
					// receive the server body without that key.
					jsonObj.remove ("error");
					
					if (SelvasError.RESULT_CODE_SUCCESS == errCode) {
						JSONObject arrResult = jsonObj.optJSONObject ("result");
						
						String userId = arrResult.optString ("user_id", null);

						SelvasUserInfoClass userInfoObj = SelvasUserInfoClass.getInstance();
						
						// Fails only when neither the reply nor the cache has a user id; a user id
						// in the reply replaces the cached one.
						if (null == userId && null == userInfoObj.getUserId()) {
							JSONObject result = new JSONObject ();
							result.put ("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
							listener.onError(httpResponseCode, SelvasError.RESULT_CODE_ERROR_INTERNAL, result);
							return;
						} else if (null != userId) {
							// a reply without user_id keeps the id already known
							userInfoObj.setUserId (userId);
						}
						
						// Nickname, age and gender are overwritten on every success, with null or
						// -1 when the reply lacks them. Country is written only when non-empty, so
						// a missing country keeps the previous value.
						userInfoObj.setUserNick (arrResult.optString ("nick_name", null));
						userInfoObj.setUserAge (arrResult.optInt ("age", -1));
						userInfoObj.setUserGender (arrResult.optString ("gender", null));
						String country = arrResult.optString ("country");
						
						if (null != country && false == country.isEmpty ()) {
							userInfoObj.setCountry (country);
						}
						
						if (bLogin) {
							SelvasStatisticsV2Log.Builder logBuilder = new SelvasStatisticsV2Log.Builder (SelvasStatisticsV2Constants.StatisticsV2User.VERIFY);
							logBuilder.setRtt (elapsedTime);
				
							SelvasStatisticsV2Log log = logBuilder.build ();
							SelvasStatisticsV2.getInstance ().sendLog (log);
							
							// Runs only on the login path, after the VERIFY log has been queued.
							checkRecommendCode();
						}
						
						if (null != listener) {
							listener.onSuccess (httpResponseCode, SelvasError.RESULT_CODE_SUCCESS, jsonObj);
						}
						
					} else {		// Failed to get user information
						if (null != listener) {
							listener.onError (httpResponseCode, errCode, jsonObj);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace ();
				}

			}
		});
	}
	
	/**
	 * Uses the stored marketing campaign with no code; the outcome is ignored through the empty
	 * listener.
	 */
	protected void checkRecommendCode(){
		String utmCampaign = SelvasUserInfoClass.getInstance().getUtmCampaign();			// Marketing Campaign
		
		queryUserForReward(null, utmCampaign, new Selvas.SelvasResponseListener() {
			
			@Override
			public void onSuccess(int httpResponseCode, int resultCode, JSONObject bodyJson) {}
			
			@Override
			public void onError(int httpResponseCode, int resultCode, JSONObject bodyJson) {}
		});
	}
	
	public void queryUserForReward(String utmCode, String utmCampaign, final Selvas.SelvasResponseListener listener) {
		SelvasRegisterRecommendCode recommendCode = SelvasRegisterRecommendCode.getInstance();
		
		// Once the recommend code has been processed, this returns at once without calling the
		// listener at all.
		if (recommendCode.getIsProcessed()) {
			// 이미 추천인 코드를 처리했으므로 더이상 API 사용하지 않는다.
			return;
		}
		
		recommendCode.queryUserForReward(utmCode, utmCampaign, listener);
	}

	/**
	 * 서버의 탈퇴 가능 여부 정보를 가져옴
	 * @param listener
	 */
	public void rejoinTimeStamp (final Selvas.SelvasResponseListener listener) {
		// Posts to the limit-date endpoint and rewraps the numeric "result" as a nested timestamp.
		// For example, a reply {"error":0,"result":12345} reaches the listener as
		// {"result":{"timestamp":12345}}. optLong yields 0 when "result" is absent.
		JSONObject request = new JSONObject ();
		JSONObject header = new JSONObject ();
		
		try {
			header.put ("x-profile", "v1n");

			request.put ("object", Constants.ApiURL.LIMIT_DATE_URL);
			request.put ("method", "POST");
			request.put ("header", header);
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
					
					// A non-zero code sends the server body without "error" to onError and skips
					// the rewrapping.
					if (SelvasError.RESULT_CODE_SUCCESS != errCode) {
						jsonObj.remove ("error");
						listener.onError (httpResponseCode, errCode, jsonObj);
						return;
					}
					
					JSONObject jsonResult = new JSONObject ();
					Long result = jsonObj.optLong ("result");
					JSONObject jsonRejoin = new JSONObject ();
					jsonRejoin.put ("timestamp", result);
					jsonResult.put ("result", jsonRejoin);
					
					listener.onSuccess (httpResponseCode, SelvasError.RESULT_CODE_SUCCESS, jsonResult);
				} catch (JSONException e) {
					e.printStackTrace ();
				}
			}

		});
	}
}
