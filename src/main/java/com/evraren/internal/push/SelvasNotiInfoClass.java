package com.evraren.internal.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시의 사용자 설정을 처리하는 클래스이다.
 * 
 */
public class SelvasNotiInfoClass {
	private static final String TAG = "SelvasNotiInfoClass";

	/**
	 * This name serves as both a preference-file name and a key constant; every setting below
	 * lives in that one file.
	 */
	public static final String PUSH_MESSAGE_ON_OFF = "PUSH_MESSAGE_ON_OFF";
	public static final String PUSH_MESSAGE_NOTI_ID = "PUSH_MESSAGE_NOTI_ID";
	public static final String PUSH_MESSAGE_PUSH_ID = "PUSH_MESSAGE_PUSH_ID";

	public static final String NIGHT_TIME_START = "21:00:00";
	public static final String NIGHT_TIME_END = "08:00:00";

	private final String IS_BLOCK_NIGHT_PUSH = "isBlockNightPush";
	private final String IS_PUSH_ON = "isOn";
	private final String IS_RINGING_ON = "isRinging";
	private final String IS_VIBRATE_ON = "isVibrate";
	private final String IS_SCREEN_ON = "isScreenOn";
	private final String IS_LED_ON = "isLedOn";
	private final String LED_CONF = "LedConf";
	private final String LED_ARGB = "LedArgb";
	private final String LED_ON = "LedOn";
	private final String LED_OFF = "LedOff";
	/**
	 * Group keys are "group_" followed by the id, e.g. "group_3"; getGroupPushOnOffList parses the
	 * suffix back into an int.
	 */
	public final String GROUP_PREFIX = "group_";

	private static SelvasNotiInfoClass sInstance;

	/**
	 * Lazy singleton without synchronization; all state lives in SharedPreferences, so duplicate
	 * instances share the same data.
	 */
	public static SelvasNotiInfoClass getInstance() {
		if (sInstance == null) {
			sInstance = new SelvasNotiInfoClass();
		}
		return sInstance;
	}

	// 생성자
	private SelvasNotiInfoClass() {
	}

	private SharedPreferences getPushSharedPreferences() {
		return InternalContext.getInstance().getApplicationContext().getSharedPreferences(PUSH_MESSAGE_ON_OFF, Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getPushPrefEditor() {
		return getPushSharedPreferences().edit();
	}

	// 그룹별 수신 설정
	public void setGroupPushOnOff(int groupId, boolean isOn) {

		SelvasLog.d(TAG, "[setGroupPushOnOff] groupId : " + groupId + ", isOn : " + isOn);
		String key = GROUP_PREFIX + groupId;
		// Groups are on by default: turning a group on removes its key, and only disabled groups
		// are stored, as false.
		if (isOn) {
			deletePushSettingPref(key);
		}
		else {
			setPushBooleanSettingPref(key, isOn);
		}
	}

	// 그룹별 수신 설정 상태 가져오기
	public boolean getGroupPushOnOff(int groupId) {

		SelvasLog.d(TAG, "[getGroupPushOnOff] groupId : " + groupId);
		String key = GROUP_PREFIX + groupId;
		// The stored boolean value is never read. The key's presence alone means "off", so the
		// group 3 key existing makes getGroupPushOnOff(3) false.
		return !isExistPushSettingPref(key);
	}

	// 그룹별 푸시 수신 설정 리스트
	public List<Integer> getGroupPushOnOffList() {

		SelvasLog.d(TAG, "[getGroupPushOnOffList]");
		// The list contains disabled groups only, since enabled ones have no key. A group_ key
		// with a non-numeric suffix would make Integer.valueOf throw.
		Map<String, ?> entries = getPushSharedPreferences().getAll();
		List<Integer> resultList = new ArrayList<Integer>();
		if(null != entries) {
			for (String key : entries.keySet()) {
				SelvasLog.d(TAG, "[getGroupPushOnOffList] key : " + key);
				if(key.startsWith(GROUP_PREFIX)) {
					SelvasLog.d(TAG, "[getGroupPushOnOffList] add key : " + key);
					resultList.add(Integer.valueOf(key.substring(GROUP_PREFIX.length())));
				}
			}
		}
		return resultList;
	}

	/**
	 * 야간 푸시 수신 설정 상태 가져오기
	 * 
	 * @return boolean
	 */
	public boolean getIsBlockNightPush() {
		// Night blocking is off by default, while every other switch below defaults to on.
		return getPushBooleanSettingPref(IS_BLOCK_NIGHT_PUSH, false);
	}

	/**
	 * 야간 푸시 수신 설정 여부
	 * 
	 */
	public void setIsBlockNightPush(boolean status) {
		setPushBooleanSettingPref(IS_BLOCK_NIGHT_PUSH, status);
	}

	// 푸시 수신 설정 상태 가져오기
	public boolean getPushOnOff() {
		return getPushBooleanSettingPref(IS_PUSH_ON, true);
	}

	// 푸시 수신 설정 하기
	public void setPushOnOff(boolean isOn) {
		setPushBooleanSettingPref(IS_PUSH_ON, isOn);
	}

	/**
	 * 알림음 수신 설정 상태 가져오기
	 * 
	 * @return boolean
	 */
	public boolean getPushRinging() {
		return getPushBooleanSettingPref(IS_RINGING_ON, true);
	}

	/**
	 * 알림음 수신 설정
	 * 
	 */
	public void setPushRinging(boolean isOn) {
		setPushBooleanSettingPref(IS_RINGING_ON, isOn);
	}

	/**
	 * 진동 수신 설정 상태 가져오기
	 * 
	 * @return boolean
	 */
	public boolean getPushVibrate() {
		return getPushBooleanSettingPref(IS_VIBRATE_ON, true);
	}

	/**
	 * 진동 수신 설정
	 * 
	 */
	public void setPushVibrate(boolean isOn) {
		setPushBooleanSettingPref(IS_VIBRATE_ON, isOn);
	}

	/**
	 * 화면 켜기 수신 설정 상태 가져오기
	 * 
	 * @return boolean
	 */
	public boolean getPushScreenOn() {
		return getPushBooleanSettingPref(IS_SCREEN_ON, true);
	}

	/**
	 * 화면 켜기 수신 설정
	 * 
	 */
	public void setPushScreenOn(boolean isOn) {
		setPushBooleanSettingPref(IS_SCREEN_ON, isOn);
	}

	/**
	 * 배터리 표시등 수신 설정 상태 가져오기
	 * 
	 * @return boolean
	 */
	public boolean getPushLedOn() {
		return getPushBooleanSettingPref(IS_LED_ON, true);
	}

	/**
	 * 배터리 표시등 수신 설정
	 * 
	 */
	public void setPushLed(boolean isOn, SelvasPushLEDConf led) {
		setPushBooleanSettingPref(IS_LED_ON, isOn);
		// Turning LED off keeps the last LedConf, so a later getPushLedConf still returns the old
		// colors.
		if (isOn) {
			JSONObject jsonObject = new JSONObject();
			try {
				// led must not be null when isOn is true; a JSON failure still saves whatever was
				// put before it.
				jsonObject.put(LED_ON, led.ledOn);
				jsonObject.put(LED_OFF, led.ledOff);
				jsonObject.put(LED_ARGB, led.ledARGB);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setPushStringSettingPref(LED_CONF, jsonObject.toString());
		}
	}

	/**
	 * LED 설정 값을 가져온다.
	 * 
	 * @return 저장된 LED 설정, 없으면 기본 설정
	 */
	public SelvasPushLEDConf getPushLedConf() {
		SelvasPushLEDConf conf = new SelvasPushLEDConf();

		String jsonString = getPushStringSettingPref(LED_CONF, null);
		if (jsonString != null && jsonString.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// Missing keys fall back to white, 1 and 2. With no stored string, the conf keeps
				// the SelvasPushLEDConf defaults.
				conf.setLedArgb(jsonObject.optInt(LED_ARGB, 0xFFFFFFFF));
				conf.setLedOn(jsonObject.optInt(LED_ON, 1));
				conf.setLedOff(jsonObject.optInt(LED_OFF, 2));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return conf;
	}

	public void clear() {
		// Clears every setting in the file, including group blocks and the LED configuration.
		getPushPrefEditor().clear().apply();
	}

	/**
	 * Boolean형 설정값을 가져온다.
	 * 
	 * @param name
	 *            값을 지정할 설정 이름
	 * @param defValue
	 *            설정되지 않은 경우 사용할 기본 값
	 * @return 설정되어 있는 boolean 값
	 */
	private boolean getPushBooleanSettingPref(String name, boolean defValue) {
		return getPushSharedPreferences().getBoolean(name, defValue);
	}

	/**
	 * Boolean형 설정값을 저장한다.
	 * 
	 * @param name
	 *            값을 지정할 설정 이름
	 * @param value
	 *            저장할 설정 값
	 */
	private void setPushBooleanSettingPref(String name, boolean value) {
		getPushPrefEditor().putBoolean(name, value).apply();
	}

	private String getPushStringSettingPref(String name, String defValue) {
		return getPushSharedPreferences().getString(name, defValue);
	}

	private void setPushStringSettingPref(String name, String value) {
		getPushPrefEditor().putString(name, value).apply();
	}

	private void deletePushSettingPref(String name) {
		getPushPrefEditor().remove(name).apply();
	}

	private boolean isExistPushSettingPref(String name) {
		return getPushSharedPreferences().contains(name);
	}
}
