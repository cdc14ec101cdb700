/*
 * Groups stateless static helpers used across the library. They cover string hashing and sizing,
 * URL query building, JSON array sorting, manifest meta-data, HTTP date parsing, device and
 * foreground state checks, toasts, and error callbacks. isLaunchPopupActivity combines
 * isScreenOff, isRunningApp and isHomeScreen, and the last two share isForegroundPackage. close is
 * the null-tolerant closer that StorageUtil relies on.
 */
package com.evraren.internal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	public static String getMD5HashValue(String pData) {
		if (pData == null) {
			return null;
		}

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the digest of non-ASCII text depends
			// on it; each of the 16 digest bytes becomes two lowercase hex digits, giving 32
			// characters.
			byte[] byteData = digest.digest(pData.getBytes());
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < byteData.length; i++) {
				sb.append(String.format("%02x", ((char) byteData[i]) & 0xFF));
			}

			return sb.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static int getByteSize(String pData) {
		int size = 0;
		StringCharacterIterator sci = new StringCharacterIterator(pData);
		char ci = sci.current();

		while (ci != CharacterIterator.DONE) {
			// Characters in the Hangul syllable block U+AC00 to U+D7A3 count as two and all others
			// as one, so "가a" gives 3; a null input throws from the iterator constructor.
			if (ci >= '\uAC00' && ci <= '\uD7A3') {
				size += 2;
			} else {
				size += 1;
			}

			ci = sci.next();
		}

		return size;
	}

	public static boolean checkIsInstalledApp(Context pContext, String pUri) {
		// True when the package manager finds a launch intent for the package, so an installed app
		// without a launchable activity counts as absent.
		return pContext.getPackageManager().getLaunchIntentForPackage(pUri) != null;
	}

	public static String getContactNameViaNumber(Context pContext, String pPhoneNumber) {

		if ((pPhoneNumber == null) || (pPhoneNumber.compareTo("") == 0)) {
			return "";
		}

		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pPhoneNumber));
		String[] contactName = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
		String result = null;

		Cursor cursor = pContext.getContentResolver().query(uri, contactName, null, null, null);

		// A null cursor or an empty result makes these calls throw, and the catch turns both into
		// an empty-string result.
		try {
			cursor.moveToFirst();
			result = cursor.getString(0);
		} catch (Exception e) {
			// 조회 실패 시 빈 문자열 반환
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return (result == null? "" : result);
	}

	/**
	 * 파라미터를 URL 인코딩된 쿼리 문자열로 생성
	 * @param pToken access token
	 * @param pParams 파라미터
	 * @return 쿼리 문자열
	 */
	public static String escapeUrlString(String pToken, JSONObject pParams) {
		StringBuilder builder = null;

		// The token is appended without encoding, while keys and values go through URLEncoder; for
		// example, token "t1" with {"q":"a b"} gives "access_token=t1&q=a+b". Null is returned
		// only when there is neither a token nor any key.
		if (pToken != null) {
			builder = new StringBuilder();
			builder.append("access_token=");
			builder.append(pToken);
		}

		if (pParams == null) {

			if (builder == null) {
				return null;
			}

			return builder.toString();
		}

		Iterator<String> iter = pParams.keys();

		while (iter.hasNext()) {
			if (builder == null) {
				builder = new StringBuilder();
			} else {
				builder.append('&');
			}

			String key = iter.next();

			// If the value lookup throws, the "key=" already appended stays in the string with an
			// empty value.
			try {
				builder.append(URLEncoder.encode(key, "UTF-8"));
				builder.append('=');

				if (pParams.getString(key) != null) {
					builder.append(URLEncoder.encode(pParams.getString(key), "UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (builder == null) {
			return null;
		}

		return builder.toString();
	}

	/**
	 * JSONObject Array 정렬
	 * @param pJsonArray 정렬할 json array
	 * @param pComparator 정렬 방법
	 * @return 정렬된 json array
	 */
	public static JSONArray sortJSONArray(JSONArray pJsonArray, Comparator pComparator) {
		// Elements are copied into a list, sorted with the stable Collections.sort, and copied
		// into a new array, so the input array is left unchanged; the comparator receives the raw
		// elements, such as JSONObject values.
		List jsons = new ArrayList(pJsonArray.length());

		for (int i = 0; i < pJsonArray.length(); i++) {
			jsons.add(pJsonArray.opt(i));
		}

		Collections.sort(jsons, pComparator);

		JSONArray result = new JSONArray();

		for (Object json : jsons) {
			result.put(json);
		}

		return result;
	}

	public static boolean isLaunchPopupActivity(Context pCtx) {
		// Any one of the three states is enough; the checks run in this order and stop at the
		// first true.
		return (isScreenOff(pCtx) || isRunningApp(pCtx) || isHomeScreen(pCtx));
	}

	@SuppressLint("NewApi")
    public static boolean isScreenOff(Context pCtx) {
		PowerManager pm = (PowerManager)pCtx.getSystemService(Context.POWER_SERVICE);

		// isInteractive is used from API 20 upward, and isScreenOn is used below that.
		if (Build.VERSION.SDK_INT > 19) {
			return !pm.isInteractive();
		} else {
			return !pm.isScreenOn();
		}
	}

	public static boolean isRunningApp(Context pCtx) {
		return isForegroundPackage(pCtx, pCtx.getPackageName());
	}

	public static boolean isHomeScreen(Context pCtx) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		PackageManager pm = pCtx.getPackageManager();
		// Every activity that handles the home intent is checked, so any installed launcher in the
		// foreground counts, not only the default one.
		List<ResolveInfo> candidates = pm.queryIntentActivities(intent, 0);

		for (ResolveInfo temp : candidates) {
			if (isForegroundPackage(pCtx, temp.activityInfo.packageName)) {
				return true;
			}
		}

		return false;
	}

	private static boolean isForegroundPackage(Context pCtx, String pPackageName) {
		ActivityManager actMgr = (ActivityManager) pCtx.getSystemService(Context.ACTIVITY_SERVICE);

		// From API 21 a package counts as foreground when any process at IMPORTANCE_FOREGROUND
		// lists it in pkgList; below that, only the base activity of the single top task is
		// compared.
		if (Build.VERSION.SDK_INT > 20) {
			List<RunningAppProcessInfo> runningApps = actMgr.getRunningAppProcesses();

			if (runningApps != null) {
				for (RunningAppProcessInfo pinfo : runningApps) {
					if (pinfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						for (String pkgName : pinfo.pkgList) {
							if (pkgName.equals(pPackageName)) {
								return true;
							}
						}
					}
				}
			}
		} else {
			List<RunningTaskInfo> tasks = actMgr.getRunningTasks(1);

			if (tasks.get(0).baseActivity.getPackageName().equals(pPackageName)) {
				return true;
			}
		}

		return false;
	}

	public static int getResId(Context pCtx, String pName, String pType) {
		return pCtx.getResources().getIdentifier(pName, pType, pCtx.getPackageName());
	}

	public static String getMetaStringData(Context pCtx, final String pKey) {
		ApplicationInfo aInfo;

		try {
			aInfo = pCtx.getPackageManager().getApplicationInfo(pCtx.getPackageName(), PackageManager.GET_META_DATA);
		} catch (final PackageManager.NameNotFoundException e) {
			return null;
		}

		// A missing package, meta-data bundle or key gives null here, and pDefault in
		// getMetaBoolData below.
		if (aInfo != null && aInfo.metaData != null) {
			return aInfo.metaData.getString(pKey);
		}

		return null;
	}

	public static boolean getMetaBoolData(Context pCtx, final String pKey, boolean pDefault) {
		ApplicationInfo aInfo;

		try {
			aInfo = pCtx.getPackageManager().getApplicationInfo(pCtx.getPackageName(), PackageManager.GET_META_DATA);
		} catch (final PackageManager.NameNotFoundException e) {
			return pDefault;
		}

		if (aInfo != null && aInfo.metaData != null) {
			return aInfo.metaData.getBoolean(pKey, pDefault);
		}

		return pDefault;
	}

	public static long getServerTime(String pDate) {
		long serverDate = -1l;

		// The three HTTP date forms are tried in turn, and the first that parses wins; -1 is
		// returned when none does.
		try {
			// First format expects a numeric offset such as "Sun, 06 Nov 1994 08:49:37 +0000", on
			// the 24-hour clock.
			serverDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(pDate).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (serverDate > -1l) {
			return serverDate;
		}

		try {
			// Second form, such as "Sunday, 06-Nov-94 08:49:37 GMT", with a full weekday name,
			// dashes, a two-digit year and a zone name.
			serverDate = new SimpleDateFormat("EEEE',' dd'-'MMM'-'yy HH':'mm':'ss z", Locale.ENGLISH).parse(pDate).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (serverDate > -1l) {
			return serverDate;
		}

		try {
			// Last form, such as "Sun Nov 6 08:49:37 1994"; it carries no zone, so the formatter's
			// default time zone applies.
			serverDate = new SimpleDateFormat("EEE MMM d HH':'mm':'ss yyyy", Locale.ENGLISH).parse(pDate).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return serverDate;
	}

	/**
	 * Toast 팝업(UI Thread)
	 * @param pActivity - 액티비티(null이면 application context 사용)
	 * @param pMsg - 메시지
	 */
	public static void toast(final Activity pActivity, final String pMsg) {

		// Without an activity, the toast is shown right away on the calling thread using the
		// application context, and it is skipped if that context is null; with an activity, it is
		// posted to the UI thread.
		if (pActivity == null) {
			Context ctx = InternalContext.getInstance().getApplicationContext();
			if (ctx == null) {
				return;
			} else {
				Toast.makeText(ctx, pMsg, Toast.LENGTH_LONG).show();
			}
		} else {
			pActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(pActivity, pMsg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/** Whether url is on baseUrl's site: the same scheme, host and port. */
	public static boolean isSameOrigin(String url, String baseUrl) {
		if (url == null || baseUrl == null) return false;
		Uri page = Uri.parse(url);
		Uri base = Uri.parse(baseUrl);
		String baseScheme = base.getScheme();
		String baseHost = base.getHost();
		String pageHost = page.getHost();
		boolean sameHost = baseHost == null ? pageHost == null : baseHost.equalsIgnoreCase(pageHost);
		return baseScheme != null && baseScheme.equalsIgnoreCase(page.getScheme())
				&& sameHost && base.getPort() == page.getPort();
	}

	/** Opens url in the app that views it (the browser); without one, nothing opens. */
	public static void openUrlOutside(Context context, String url) {
		try {
			// A missing viewer raises ActivityNotFoundException, which is only printed, so callers
			// get no signal that nothing opened.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (android.content.ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null is ignored and an IOException is only printed, so callers can use this in finally
	 * blocks without further handling.
	 */
	public static void close(Closeable pCloseable) {
		if (pCloseable != null) {
			try {
				pCloseable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 잘못된 파라미터 값을 넣었을때 에러 응답을 내려준다.
	 * @param pListener 응답 리스너
	 */
	public static void sendInvalidParameterCallback(Selvas.SelvasResponseListener pListener) {
		// The listener must be non-null; it receives HTTP 200, the invalid-parameter error code,
		// and a body of the form {"result": message}.
		JSONObject error = new JSONObject();

		try {
			error.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		pListener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_PARAMETER_INVALID, error);
	}

	/**
	 * json format 에러일경우 에러 응답을 내려준다.
	 * @param pListener 응답 리스너
	 */
	public static void sendJsonParseErrorCallback(Selvas.SelvasResponseListener pListener) {
		// Same shape as the invalid-parameter callback but with the unknown-error message and the
		// JSON-parse code; a JSONException while building the body is ignored, which can leave the
		// body empty.
		JSONObject error = new JSONObject();

		try {
			error.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
		} catch (JSONException e) {

		}

		pListener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_JSON_PARSE_ERROR, error);
	}
}
