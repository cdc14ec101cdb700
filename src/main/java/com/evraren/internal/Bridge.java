/*
 * JavaScript interface for a WebView page. The page calls the annotated methods, and the bridge
 * answers by building "hubApi.*" calls that BridgeClient.loadUrl runs as javascript: URLs. request
 * hands HTTP calls to the shared RequestHandler and routes each response back through
 * fireOnResponse under the page's callback name. invoke dispatches on a "function" name, returns a
 * JSON string for a few functions, and passes UI work to the BridgeClient. Board category
 * responses get a hasNewArticle flag per category, computed from last-open times in SharedUtil;
 * mCategoryIds keeps the latest ids so onTabBoardCategory can mark them seen.
 */
package com.evraren.internal;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import com.google.android.gms.games.Games;
import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {

	/**
	 * Key under which invoke reads each function's argument object.
	 */
	public final static String BRIDGE_ARGUMENT = "argument";
	private final static String TAG = "Bridge";

	private BridgeClient mClient;
	private RequestHandler mRequestHandler = RequestHandler.getInstance();
	private Selvas mSelvas = null;
	/**
	 * Category ids from the last successful board category response, in response order; null until
	 * one arrives.
	 */
	private JSONArray mCategoryIds = null;

	public Bridge(BridgeClient client) {
		mClient = client;
		mSelvas = Selvas.getInstance();
	}

	/**
	 * param is a JSON object whose "object" names an endpoint. Constants maps that name to a URL,
	 * which replaces it under "url" before the rest goes to RequestHandler. Returns the handler's
	 * request id, or an empty string when param fails to parse or has no "object".
	 */
	@JavascriptInterface
	public String request(String param, final String callback) {
		SelvasLog.i(TAG, "request() param " + param + " callback " + callback);
		String requestId = "";
		JSONObject object;
		try {
			object = new JSONObject(param);
			final String requestUrl = Constants.getInstance().getUrl(object.getString("object"));
			object.put("url", requestUrl);
			object.remove("object");
			requestId = mRequestHandler.request(object, new ResponseListener() {
				@Override
				public void onResponse(String elapsedTime, String requestId, int resultCode, String resultResponse) {
					// Only board category responses whose error field equals success are
					// rewritten; other responses, or a body that fails to parse, reach the page
					// unchanged.
					if (requestUrl.indexOf("board/category") > 0) {
						try {
							JSONObject responseJSONObject = new JSONObject(resultResponse);
							int error = responseJSONObject.optInt("error");
							if (error == SelvasError.RESULT_CODE_SUCCESS) {
								resultResponse = hasNewArticleInCategory(resultResponse);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					fireOnResponse(callback, requestUrl, requestId, resultCode, resultResponse);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SelvasLog.i(TAG, "request() done requestId " + requestId);
		return requestId;
	}

	/**
	 * Rewrites the "result" array: each category loses last_time and gains hasNewArticle, true
	 * when the server time is later than the stored last-open time. The flag is also saved to
	 * SharedUtil for cacheOnTabBoardTime. Example: stored lastTime 1000 and server last_time 1500
	 * give true. Any JSON error returns the response unchanged.
	 */
	private String hasNewArticleInCategory(String resultResponse) {
		try {
			JSONObject responseJSONObject = new JSONObject(resultResponse);
			JSONArray itemsJSONArray = responseJSONObject.optJSONArray("result");
			JSONArray newItemsJsonArray = new JSONArray();
			int len = itemsJSONArray.length();
			// Replaced on every call, so it holds only the latest response's ids; a missing id is
			// stored as -1, which cacheOnTabBoardTime skips.
			mCategoryIds = new JSONArray();
			JSONObject allJsonObject = null;
			int allIndex = -1;
			boolean hasNewArticleInAllCategory = false;
			for (int i = 0; i < len; i++) {
				JSONObject categoryJSONObject = itemsJSONArray.optJSONObject(i);
				if (categoryJSONObject != null) {
					int categoryId = categoryJSONObject.optInt("category_id", -1);
					mCategoryIds.put(categoryId);

					long serverTime = categoryJSONObject.optLong("last_time");
					boolean hasNewArticle = false;

					// A last_time below 1 gives false without reading storage; a category 0 taking
					// this path is handled like any other and is not deferred.
					if (serverTime < 1) {
						hasNewArticle = false;
					} else {
						// Category 0 covers all categories; its flag is set after the loop
						if (categoryId == 0) {
							// Its slot is remembered so it returns to the same position once every
							// other category has been checked.
							allIndex = i;
							allJsonObject = categoryJSONObject;
							continue;
						}
						String lastOpenTimeString = mSelvas.getSharedUtil().getCategoryLastOpenTime(categoryId);
						// A stored entry without lastTime reads as 0, so any positive server time
						// counts as new.
						JSONObject lastTime = new JSONObject(lastOpenTimeString);
						long lastOpenTime = lastTime.optLong("lastTime");
						hasNewArticle = lastOpenTime < serverTime;
						if (hasNewArticle) {
							hasNewArticleInAllCategory = true;
						}
						lastTime.put("hasNewArticle", hasNewArticle);
						mSelvas.getSharedUtil().putCategoryLastOpenTime(categoryId, lastTime);
					}

					categoryJSONObject.remove("last_time");
					categoryJSONObject.put("hasNewArticle", hasNewArticle);
					// Written by index so items keep their positions; skipped nulls and the
					// deferred category 0 leave slots that put fills with null.
					newItemsJsonArray.put(i, categoryJSONObject);
				}
			}
			// Category 0 is new when any deferred-free category with a positive last_time is new,
			// e.g. category 1 false and category 2 true give true.
			if (allJsonObject != null) {
				allJsonObject.remove("last_time");
				allJsonObject.put("hasNewArticle", hasNewArticleInAllCategory);
				newItemsJsonArray.put(allIndex, allJsonObject);
			}

			responseJSONObject.remove("result");
			responseJSONObject.put("result", newItemsJsonArray);
			SelvasLog.d(TAG, "resultObject : " + responseJSONObject.toString());
			return responseJSONObject.toString();
		} catch (JSONException e) {
			return resultResponse;
		}
	}

	/**
	 * 0 means all categories, so every id from the last category response is updated; before any
	 * response arrives, nothing is updated.
	 */
	private void onTabBoardCategory(int categoryId) {
		if (categoryId == 0) {
			for (int i = 0; mCategoryIds != null && i < mCategoryIds.length(); i++) {
				cacheOnTabBoardTime(mCategoryIds.optInt(i, -1));
			}
		} else {
			cacheOnTabBoardTime(categoryId);
		}
	}
	
	/**
	 * Moves the stored lastTime to now only while the category is flagged new, so server times
	 * before now read as seen. Negative ids, including the -1 placeholder, are skipped.
	 */
	private void cacheOnTabBoardTime(int categoryId) {
		SelvasLog.d(TAG, "cacheOnTabBoardTime : " + categoryId);

		if (categoryId < 0) {
			return;
		}

		try {
			String lastOpenTimeString = mSelvas.getSharedUtil().getCategoryLastOpenTime(categoryId);
			JSONObject lastTime = new JSONObject(lastOpenTimeString);
			if (lastTime.optBoolean("hasNewArticle")) {
				lastTime.put("lastTime", System.currentTimeMillis());
				mSelvas.getSharedUtil().putCategoryLastOpenTime(categoryId, lastTime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void cancel(String requestId) {
		SelvasLog.i(TAG, "cancel() requestId " + requestId);
		mRequestHandler.cancelRequest(requestId);
	}

	@JavascriptInterface
	public void agreeDetailApi(String url) {
		mClient.loadUrlWithBrowser(url);
	}

	/**
	 * param holds "function" and, for most functions, an "argument" object. Only boot, getprofile,
	 * getEmailAddress, guestProfileInit and getUdid return a JSON string; every other function, an
	 * unknown name, or a JSON error returns null.
	 */
	@JavascriptInterface
	public String invoke(String param, String callback) {
		SelvasLog.i(TAG, "invoke() param " + param + " callback " + callback);
		JSONObject request;
		try {
			request = new JSONObject(param);
			String function = request.getString("function");

			if (function.equals("boot")) {
				JSONObject result = new JSONObject();
				result.put("function", function);
				JSONObject data = boot();
				result.put("result", data);
				SelvasLog.i(TAG, "end boot");
				return result.toString();
			} else if (function.equals("log")) {
				log(request.getJSONObject(BRIDGE_ARGUMENT));
			} else if (function.equals("dialog")) {
				showDialog(request.getJSONObject(BRIDGE_ARGUMENT), callback);
			} else if (function.equals("progress")) {
				showProgress(request.getJSONObject(BRIDGE_ARGUMENT), callback);
			} else if (function.equals("toast")) {
				showToast(request.getJSONObject(BRIDGE_ARGUMENT));
			} else if (function.equals("agreePush")) {
				// agreePush shows its message as a toast, exactly as toast does.
				showToast(request.getJSONObject(BRIDGE_ARGUMENT));
			} else if (function.equals("close")) {
				close();
			} else if (function.equals("onFederateComplete")) {
				onFederateComplete();
			} else if (function.equals("onFederateClose")) {
				onFederateClose();
			} else if (function.equals("webApiReturn")) {
				webApiReturn(request.getJSONObject(BRIDGE_ARGUMENT));
			} else if (function.equals("saveCreation")) {
				saveCreation(request.getJSONObject(BRIDGE_ARGUMENT));
			} else if (function.equals("updateProfile")) {
				JSONObject argument = request.getJSONObject(BRIDGE_ARGUMENT);
				SelvasUserInfoClass.getInstance().setUserAge(argument.optInt("age"));
				SelvasUserInfoClass.getInstance().setUserGender(argument.optString("gender"));
				// getString throws when nick_name is absent, ending invoke after age and gender
				// are already saved; an empty nick is stored as null.
				if("".equals(argument.getString("nick_name")))
				{
					SelvasUserInfoClass.getInstance().setUserNick(null);
				}
				else
				{
				  SelvasUserInfoClass.getInstance().setUserNick(argument.optString("nick_name"));
				}
			} else if (function.equals("updateToken")) {
				updateToken(request.getJSONObject(BRIDGE_ARGUMENT));
			} else if (function.equals("getprofile")) {
				
				JSONObject result = new JSONObject();
				JSONObject data = getprofile();
				result.put("function", function);
				result.put("result", data);
				return result.toString();
			} else if (function.equals("getEmailAddress")) {
				JSONObject result = new JSONObject();
				// Answers with only the function name and no result field.
				result.put("function", function);
				return result.toString();
			} else if (function.equals("setEmailAddress")) {
				return null;
			}
			else if ("deleteFiles".equals(function))
			{
				deleteFiles(request.getJSONObject(BRIDGE_ARGUMENT));
			}
			else if(function.equals("showInputUI"))
			{
				showInputUI(request.getJSONObject(BRIDGE_ARGUMENT), callback);
			}
			else if(function.equals("googleLogin"))
			{
				googleLogin(callback);
			}
			else if(function.equals("guestProfileInit"))
			{
				return guestProfileInit(callback).toString();
			}
			else if(function.equals("changeNick"))
			{
				changeNick(request.getJSONObject(BRIDGE_ARGUMENT), callback);
			}
			else if(function.equals("getUdid")){
				JSONObject result = new JSONObject();
				String udid = null;

				// Uses the Google Play Games player id when signed in, otherwise the device UDID.
				if( mSelvas.GooglePlayGameIsSignedIn() )
				{
					udid = Games.Players.getCurrentPlayerId(mSelvas.getGoogleApiClient());
				}
				else
				{
					udid = DeviceUtils.getInstance().getUdid();
				}
				SelvasLog.d(TAG, "udid : " + udid);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("udid", udid);
				result.put("result", jsonObject);
				return result.toString();
			}
			else if (function.equals("onTabBoardCategory")) {
				JSONObject category = request.getJSONObject(BRIDGE_ARGUMENT);
				// category_id is read as a string and parsed; a non-numeric value raises
				// NumberFormatException, which the JSONException catch does not handle.
				onTabBoardCategory(Integer.parseInt(category.getString("category_id")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Reads the guest nick, age and gender from SharedUtil; a failure part way returns the fields
	 * set before it.
	 */
	private JSONObject getprofile()
	{
		JSONObject data = new JSONObject();

		try {
			String nick = mSelvas.getSharedUtil().getGuestNick();
			String gender = mSelvas.getSharedUtil().getGuestGender();
			int age = mSelvas.getSharedUtil().getGuestAge();
			data.put("nick_name", nick);
			data.put("age", age);
			data.put("gender", gender);
		} catch (Exception e) {
		e.printStackTrace();
		}

		SelvasLog.i(TAG, "getprofile return " + data.toString());


		return data;
	}

	private void showInputUI(JSONObject argument, String callback)
	{
		mClient.showInputUI(argument, callback);
	}

	private void webApiReturn(JSONObject argument)
	{
		mClient.webApiReturn(argument);
	}

	private void saveCreation(JSONObject argument)
	{
		mClient.saveCreation(argument);
	}

	private void deleteFiles(JSONObject argument)
	{
		mClient.deleteFiles(argument);
	}

	private void close()
	{
		mClient.close();
	}

	private void onFederateComplete() {
		mClient.onFederateComplete();
	}
	
	private void onFederateClose() {
		mClient.onFederateClose();
	}

	private void updateToken(JSONObject argument) {
		mClient.updateToken(argument);
	}
	
	private void showToast(JSONObject argument)
	{
		String text = argument.optString("message");
		mClient.showToast(text);
	}

	/**
	 * Wraps a request result in a hubApi.onResponse call; an empty callback or URL sends nothing.
	 * A non-200 code with an empty body, or a body of exactly "{}", becomes a network-error object
	 * whose error is resultCode, e.g. 500. A body that is not JSON leaves responseJSONObject null,
	 * so the script passes null.
	 */
	@JavascriptInterface
	public void fireOnResponse(String callback, String requestUrl, String requestId, int resultCode,
	                           String resultResponse) {
		if (callback.length() == 0 || requestUrl.length() == 0) {
			return;
		}
		JSONObject responseJSONObject = null;
		if (resultCode != HttpURLConnection.HTTP_OK && (resultResponse == null || resultResponse.length() == 0) || ((resultResponse != null) ? resultResponse.equals("{}") : false)) {
			resultResponse = "{\"result\":\"" + SelvasString.getString(SelvasString.se_str_NETWORK_ERROR) + "\",\"error\":" + resultCode + "}";
		}
		if (resultResponse == null || resultResponse.length() == 0) {
			responseJSONObject = new JSONObject();
		} else {
			try {
				responseJSONObject = new JSONObject(resultResponse);
			} catch (JSONException e) {
			}
		}

		// The callback becomes a quoted JavaScript string literal; the response is inlined as JSON
		// text.
		String script = "hubApi.onResponse(" + JSONObject.quote(callback) + ", " + responseJSONObject + ");";
		executeScript(script);
	}

	@JavascriptInterface
	public void fireOnEvent(String type, JSONObject object) {
		if (type.length() == 0) {
			return;
		}
		JSONObject result = new JSONObject();
		try {
			result.put("name", type);
			result.put("argument", object);
		} catch (JSONException e) {
		}
		String script = "hubApi.onEvent(" + result.toString() + ");";
		executeScript(script);
	}

	@JavascriptInterface
	public void fireOnInvokeResult(String callback, String function, JSONObject result) {
		if (callback == null || callback.length() == 0 || function.length() == 0) {
			return;
		}
		JSONObject resultJSONObject = new JSONObject();
		try {
			resultJSONObject.put("function", function);
			resultJSONObject.put("result", result);
		} catch (JSONException e) {
		}
		String script = "hubApi.onInvokeResult(" + JSONObject.quote(callback) + ", " + resultJSONObject.toString() + ");";
		executeScript(script);
	}

	/**
	 * Every hubApi script reaches the page this way, as a javascript: URL loaded by the client.
	 */
	private void executeScript(String script) {
		SelvasLog.i(TAG, "executeScript() script " + script);
		mClient.loadUrl("javascript:" + script);
	}
 
	/**
	 * Builds the page's start data: device, CPU, display, OS, locale, UDID, client credentials,
	 * page and API version, plus the client's start param when present. One catch covers every
	 * field, so an exception returns only the fields put before it.
	 */
	private JSONObject boot() {
		Context context = InternalContext.getInstance().getApplicationContext();
		SelvasAppInfoClass selvasAppInfo = SelvasAppInfoClass.getInstance();
		JSONObject data = new JSONObject();
		try {
			data.put("device_model", Build.MODEL);
			JSONObject cpuInfo = DeviceUtils.getInstance().getProcessorInfo();
			data.put("cpu_family", cpuInfo.getString("family"));
			data.put("cpu_min", cpuInfo.getString("min"));
			data.put("cpu_max", cpuInfo.getString("max"));
			DisplayMetrics dm = DeviceUtils.getInstance().getDisplayMetrics(context);
			data.put("display_density", dm.density);
			data.put("display_width", dm.widthPixels);
			data.put("display_height", dm.heightPixels);
			data.put("os", "android");
			data.put("os_version", Build.VERSION.RELEASE);
			data.put("country", SelvasUserInfoClass.getInstance().getCountry());
			data.put("locale", context.getResources().getConfiguration().locale.toString());

			String lang = SelvasUserInfoClass.getInstance().getInternalLanguage();
			// Keeps the first two characters, e.g. "ko_KR" becomes "ko"; null or shorter values
			// become "en".
			if (lang != null && lang.length() >= 2) {
				lang = lang.substring(0,2);
			} else {
				lang = "en";
			}
			data.put("lang", lang);

			String clientId = selvasAppInfo.getGameClientId();
			String clientSecret = selvasAppInfo.getGameSecretKey();

			data.put("udid", DeviceUtils.getInstance().getUdid());
			data.put("login_type", 1);
			data.put("page", SelvasWebUI.getInstance().getPage());
			data.put("clinet_id", clientId);
			data.put("client_secret", clientSecret);
			data.put("rest_api_version", Constants.getInstance().getContextVersion());	
			
			JSONObject param = mClient.getStartParam();
			if (param != null) {
				data.put("param", param);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		SelvasLog.i(TAG, "boot return " + data.toString());
		return data;
	}

	/**
	 * Forwards a page log line; levels other than i, d, w and e are dropped, and a missing field
	 * logs nothing.
	 */
	private void log(JSONObject argument) {
		try {
			String level = argument.getString("level");
			String tag = argument.getString("tag");
			String text = argument.getString("text");
			if (level.equals("i")) {
				SelvasLog.i(tag, text);
			} else if (level.equals("d")) {
				SelvasLog.d(tag, text);
			} else if (level.equals("w")) {
				SelvasLog.w(tag, text);
			} else if (level.equals("e")) {
				SelvasLog.e(tag, text);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showDialog(JSONObject argument, String callback) {
		mClient.showDialog(argument, callback);
	}

	private void googleLogin(String callback)
	{
		mClient.googleLogin(callback);
	}

	private JSONObject guestProfileInit(String callback)
	{
		return mClient.guestProfileInit(callback);
	}

	private void changeNick(JSONObject argument, String callback) {mClient.changeNick(argument, callback);}

	private void showProgress(JSONObject argument, String callback) {
		mClient.showProgress(argument, callback);
	}

	@JavascriptInterface
	public void onJavaScriptResult(String callback, String function, JSONObject result) {
		fireOnInvokeResult(callback, function, result);
	}

	@JavascriptInterface
	public void onOrientationChange(String rotation) {
		JSONObject result = new JSONObject();

		try {
			result.put("rotation", rotation);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		fireOnEvent("onNativeOrientationchange", result);
	}

	@JavascriptInterface
	public void hubNavigatiorBack()
	{
		fireOnEvent("onBackPressed", null);
	}

	/**
	 * Host side of the bridge: Bridge forwards page calls needing a view or activity to these
	 * methods, and loadUrl carries every script back to the page.
	 */
	public interface BridgeClient {
		@JavascriptInterface
		public void loadUrl(String url);


		@JavascriptInterface
		public void loadUrlWithBrowser(String url);

		@JavascriptInterface
		public void showToast(String text);

		@JavascriptInterface
		public void webApiReturn(JSONObject argument);

		@JavascriptInterface
		public void close();

		@JavascriptInterface
		public void onFederateComplete();

		@JavascriptInterface
		public void onFederateClose();

		@JavascriptInterface
		public void updateToken(JSONObject argument);

		@JavascriptInterface
		public JSONObject getStartParam();

		@JavascriptInterface
		public void saveCreation(JSONObject argument);

		@JavascriptInterface
		public void deleteFiles(JSONObject argument);

      	@JavascriptInterface
		public void showDialog(JSONObject argument, String callback);

      	@JavascriptInterface
		public void showProgress(JSONObject argument, String callback);

      	@JavascriptInterface
		public void showInputUI(JSONObject argument, String callback);

      	@JavascriptInterface
		public void googleLogin(String callback);
      	
      	@JavascriptInterface
		public JSONObject guestProfileInit(String callback);
      	
      	@JavascriptInterface
		public void changeNick(JSONObject argument, String callback);

    }
}
