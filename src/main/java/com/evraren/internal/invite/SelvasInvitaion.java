package com.evraren.internal.invite;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.friends.SelvasContacts;
import com.evraren.internal.friends.SelvasFriendsEX;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;
import com.evraren.referrer.FunnelReferrer;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasInvitaion {
	private static SelvasInvitaion mInstance;

	private SelvasInvitaion() {

	}

	/**
	 * Lazy creation is not synchronized, so first use from several threads may create more than
	 * one instance.
	 */
	public static SelvasInvitaion getInstance() {
		if (mInstance == null) {
			mInstance = new SelvasInvitaion();
		}
		return mInstance;
	}

	/**
	 * 초대 관련 기능을 구현하기 위해, utm_campaign 이 recommend_code 인 Referrer를 만들어
	 * URL을 생성해주는 함수 입니다.
	 * 
	 * @param recommendCode
	 *            Referrer 생성에 사용되는 값입니다.
	 * @param phoneNumber
	 *            String 값으로 전화번호를 넣을시 해당 번호를 MD5 해시값으로 전환하여 처리합니다. null일 수
	 *            있습니다.
	 * @param country
	 *            요청 인자에 국가 정보를 포함할 지 여부를 설정합니다.<br>
	 *            true: country 포함<br>
	 *            false: country 미포함<br>
	 * @param listener
	 *            콜백으로 결과값을 전달함.
	 * */
	public void storeLinkUrlWithMakeReferrer(String recommendCode, String phoneNumber, Boolean country, Selvas.SelvasResponseListener listener) {
		FunnelReferrer referrer = new FunnelReferrer(recommendCode);
		referrer.setUtmCampaign("recommend_code");
		
		// recommendCode is deliberately not forwarded, so no recommend_code argument is sent; the
		// code travels only inside the encoded referrer.
		storeLinkUrlWithSearch(null, phoneNumber, country, referrer, listener);
	}

	/**
	 * 초대 관련 기능을 구현하기 위해, 지정한 Referrer를 URL 인코딩하여 붙인 URL을 생성해주는 함수 입니다.
	 * 
	 * @param recommendCode
	 *            recommend_code 로 전송되는 값입니다. null이면 전송하지 않습니다.
	 *            
	 * @param phoneNumber
	 *            String 값으로 전화번호를 넣을시 해당 번호를 MD5 해시값으로 전환하여 처리합니다.
	 * @param country
	 *            요청 인자에 국가 정보를 포함할 지 여부를 설정합니다.<br>
	 *            true: country 포함<br>
	 *            false: country 미포함<br> 
	 *            
	 * @param referrer
	 *            <b>FunnelReferrer</b> URL에 붙일 Referrer. null이면 Referrer 없이 요청합니다.<br>
	 *            
	 * @param listener
	 *            콜백으로 결과값을 전달함.
	 * */
	public void storeLinkUrlWithSearch(String recommendCode, String phoneNumber, Boolean country, FunnelReferrer referrer, Selvas.SelvasResponseListener listener) {
		try {
			String encodedReferrer = null;
			if (referrer != null) {
				encodedReferrer = URLEncoder.encode(referrer.getUrl(), "UTF-8");
				SelvasLog.d("SelvasInvitaion", "reffererurl : " + referrer.getUrl());
				SelvasLog.d("SelvasInvitaion", "reffererurl encoding : " + encodedReferrer);
			}
			invitationUrl(recommendCode, phoneNumber, encodedReferrer, country, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// UTF-8 is always supported by the JVM, so this branch is effectively unreachable; it
			// still reports code 6009 so the listener is always called.
			listener.onError(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_ERROR_CREATE_SHORT_URL, null);
		}
	}

	/**
	 * code=false 로 Referrer가 포함된 단축 마켓 URL을 요청함
	 * */

	public void getShortMarketUrl(FunnelReferrer referrer, Selvas.SelvasResponseListener listener) {
		try {
			// referrer must not be null here; unlike storeLinkUrlWithSearch there is no null check
			// before getUrl().
			String url = Constants.getInstance().getApiUrl(Constants.ApiURL.INVITATION_URL)
					+ "?code=false" + "&referrer="
					+ URLEncoder.encode(referrer.getUrl(), "UTF-8");

			requestInvitationUrl(null, null, url, false, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			listener.onError(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_ERROR_CREATE_SHORT_URL, null);
		}
	}

	/***
	 * code=true 로 Referrer URL 생성을 요청하는 코어 함수
	 * */
	public void invitationUrl(String recommendCode, String phoneNumber, String referrer, boolean isCountry, Selvas.SelvasResponseListener listener) {
		String url = Constants.getInstance().getApiUrl(Constants.ApiURL.INVITATION_URL) + "?code=true";
		if (referrer != null) {
			// The value is appended as given, so callers must pass it already URL-encoded;
			// storeLinkUrlWithSearch encodes it once before calling.
			url += "&referrer=" + referrer;
		}

		requestInvitationUrl(recommendCode, phoneNumber, url, isCountry, listener);
	}

	private void requestInvitationUrl(String recommendCode, String phoneNumber, String url, boolean isCountry, Selvas.SelvasResponseListener listener) {
		JSONObject data = new JSONObject();
		JSONObject argument = new JSONObject();
		JSONObject header = new JSONObject();
		try {
			header.put("x-profile", "v1n");
			if(recommendCode != null){
				argument.put("recommend_code", recommendCode);
			}
			
			if (phoneNumber != null) {
				// The raw number never leaves the device; only its MD5 hash is sent.
				argument.put("hash_phone_number", Util.getMD5HashValue(phoneNumber));
			}

			// Requires the internal context to be initialised first, or this throws a
			// NullPointerException outside the JSONException catch.
			argument.put("package_name", InternalContext.getInstance().getApplicationContext().getPackageName());
			argument.put("market", SelvasAppInfoClass.getInstance().getStoreType());

			if (isCountry) {
				argument.put("country", SelvasUserInfoClass.getInstance().getCountry());
			}

			data.put("object", Constants.ApiURL.INVITATION_URL);
			data.put("url", url);
			data.put("method", "POST");
			data.put("argument", argument);
			data.put("header", header);
		} catch (JSONException e) {
			// A JSON failure here is only logged; the request is still sent with whatever fields
			// were set.
			e.printStackTrace();
		}
		RequestHandler.getInstance().request(data, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String requestId, int status, String response) {
				if (status == HttpURLConnection.HTTP_OK) {
					try {
						JSONObject json = new JSONObject(response);
						int error = json.getInt("error");
						json.remove("error");
						// Only 1000 counts as success; any other server code in a 200 reply,
						// including 5101, goes to onError with the "error" key already removed
						// from the payload.
						if (error != SelvasError.RESULT_CODE_SUCCESS) {
							// 5101: 이미 설치한 사용자이므로 초대 목록을 갱신함
							if(error == 5101) {
								// The contact list is matched by hash. phoneNumber may be null here
								// (the SNS and short-URL paths never pass one), so a null entry is
								// what gets handed to the contact lookup.
								setInstalledUser(Util.getMD5HashValue(phoneNumber));
							}
							
							listener.onError(status, error, json);
						} else {
							listener.onSuccess(status, error, json);
						}
					} catch (JSONException e) {
						// A body that is not JSON or lacks an integer "error" is reported as
						// status 0, code 40, not as the HTTP status.
						JSONObject json = new JSONObject();
						try {
							json.put("result", "Json parsing error");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						listener.onError(0, SelvasError.SE_JSON_PARSE_ERROR, json);
					}
				} else {
					// Non-200 HTTP statuses skip body parsing entirely and are delegated with the
					// raw response text.
					Selvas.getInstance().callbackRequestError(status, response, listener);
				}
			}
		});
	}

	/**
	 * Synchronized because response callbacks may arrive concurrently and each rewrites the stored
	 * invitation list.
	 */
	private synchronized void setInstalledUser(String phoneNumber) {
		ArrayList<String> phoneList = new ArrayList<String>();
		phoneList.add(phoneNumber);
		
		JSONArray array = SelvasContacts.getInstance().getNotInstalledUser(phoneList);
		SelvasFriendsEX.getInstance().setInvitationListEx(array);
		// The in-memory list and the persisted copy are updated from the same array so they stay
		// consistent.
		SharedUtil.getInstance().putInvitationListEx(array, false);
	}
	
	/**
	 * 타입(SNS)별로 정해진 값으로 Referrer를 만들어 초대 URL을 생성함.
	 * */
	public void storeLinkUrlForSNS(Selvas.SNS_TYPE type, Boolean country, Selvas.SelvasResponseListener listener) {
		// A null type is rejected with code 902 before any request is made.
		if (type == null) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_PARAMETER_INVALID, obj);
			return;
		}

		String recommendCode = "";
		if (type == Selvas.SNS_TYPE.FACEBOOK) {
			recommendCode = "sh_facebook";
		} else if (type == Selvas.SNS_TYPE.KAKAO) {
			recommendCode = "sh_kakao";
		} else if (type == Selvas.SNS_TYPE.LINE) {
			recommendCode = "sh_line";
		} else if (type == Selvas.SNS_TYPE.EMAIL) {
			recommendCode = "sh_email";
		} else if (type == Selvas.SNS_TYPE.WECHAT) {
			recommendCode = "sh_wechat";
		} else {
			recommendCode = "sh_whatsapp";
		}
		getInstance().storeLinkUrlWithMakeReferrer(recommendCode, null, country, listener);
	}
}
