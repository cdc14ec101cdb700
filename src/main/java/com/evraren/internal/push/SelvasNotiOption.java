/*
 * Holds the display options of one notification and turns them into JSON in toString, which
 * SelvasLocalPush uses as the cache key for an alarm id. The constants name the JSON fields, but
 * toString writes only some of them; push id, game client id, screen-off, big, running-app, local
 * and home-screen are never written here. The fields start as null, false, -1 or 0, and the
 * setters store values as given, with two exceptions: setNotiType ignores values outside 0 to 5,
 * and setVibrateDuration stores nothing. The group id is the only value with a getter.
 */
package com.evraren.internal.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 옵션을 관리하는 오브젝트형 클래스
 * 
 * getter, setter 기능을 갖기 위해 사용한다.
 * 
 */
public class SelvasNotiOption {
	public static final String NOTI_OPTION_PUSH_ID = "pushId";
	public static final String NOTI_OPTION_TITLE = "android_title";
	public static final String NOTI_OPTION_TICKER = "android_ticker";
	public static final String NOTI_OPTION_CONTENT = "alert";
	public static final String NOTI_OPTION_CONTENT_2 = "msg2";
	public static final String NOTI_OPTION_GAME_LOGO = "push_popuptitle_image_url";
	public static final String NOTI_OPTION_IMAGE = "push_image_url";
	public static final String NOTI_OPTION_CATEGORY = "push_category";
	public static final String NOTI_OPTION_IS_POPUP = "push_popup_yn";
	public static final String NOTI_OPTION_IS_VIBRATE = "vibrate";
	public static final String NOTI_OPTION_IS_RINGING = "sound";
	public static final String NOTI_OPTION_GAMECLIENT_ID = "gameclientId";
	public static final String NOTI_OPTION_IS_LED_ON = "led";
	public static final String NOTI_OPTION_IS_SCREEN_OFF = "isScreenOff";
	public static final String NOTI_OPTION_IS_TURN_ON_SCREEN = "screen_on";
	public static final String NOTI_OPTION_IS_BIG = "isBig";
	public static final String NOTI_OPTION_IS_RUNNING_APP = "isRunningApp";
	public static final String NOTI_OPTION_IS_LOCAL = "isLocal";
	public static final String NOTI_OPTION_IS_HOME_SCREEN = "isHomeScreen";
	public static final String NOTI_OPTION_NOTI_TYPE = "notiType";
	// 푸시 그룹 ID
	public static final String NOTI_OPTION_GROUP_ID = "group_id";
	/**
	 * With this default, the group check in SelvasLocalPush looks up the key "group_-1".
	 */
	public static final int NOTI_OPTION_DEFAULT_GROUP_ID = -1;

	private String mContent1 = null;
	private String mContent2 = null;
	private String mTitle = null;
	private String mTicker = null;
	private String mGameLogo = null;
	private String mImage = null;
	/**
	 * The group id goes both into the JSON and into the opt-out check in setLocalPush.
	 */
	private int mGroupId = NOTI_OPTION_DEFAULT_GROUP_ID;

	// 카테고리
	private int mCategory = -1;

	// 알림음
	private boolean mIsRinging = false;

	private boolean mIsVibrate = false;

	private boolean mIsLed = false;

	private boolean mIsScreenOn = false;

	private boolean mIsPopup = false;

	// 알림 타입 (0 ~ 5)
	private int mNotiType = 0;

	/**
	 * 푸시 그룹 ID getter
	 * 
	 * @return groupId
	 */
	public int getGroupId() {
		return mGroupId;
	}

	/**
	 * 푸시 그룹 ID setter
	 * 
	 * @param groupId
	 */
	public void setGroupId(int groupId) {
		this.mGroupId = groupId;
	}

	/**
	 * 푸시 내용1 설정용
	 * 
	 * @param content
	 */
	public void setContent(String content) {
		this.mContent1 = content;
	}

	/**
	 * 푸시 내용2 설정용
	 * 
	 * @param content
	 */
	public void setSecondContent(String content) {
		this.mContent2 = content;
	}

	/**
	 * 제목 설정용
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * 티커 설정용
	 * 
	 * @param ticker
	 */
	public void setTicker(String ticker) {
		this.mTicker = ticker;
	}

	public void setVibrate(boolean isVibrate) {
		this.mIsVibrate = isVibrate;
	}

	/**
	 * The duration is discarded, so it changes neither the JSON nor any other field.
	 */
	public void setVibrateDuration(int duration) {

	}

	/**
	 * 팝업 여부
	 * 
	 * @param isPopup
	 */
	public void setIsPopup(boolean isPopup) {
		this.mIsPopup = isPopup;
	}

	/**
	 * 게임 로고
	 * 
	 * @param gameLogo
	 */
	public void setGameLogo(String gameLogo) {
		this.mGameLogo = gameLogo;
	}

	/**
	 * 이미지
	 * 
	 * @param image
	 */
	public void setImage(String image) {
		this.mImage = image;
	}

	/**
	 * 카테고리
	 * 
	 * @param category
	 */
	public void setCategory(int category) {
		this.mCategory = category;
	}

	/**
	 * 알림음
	 * 
	 * @param isRinging
	 */
	public void setRinging(boolean isRinging) {
		this.mIsRinging = isRinging;
	}

	public void setNotiType(int notiType) {
		// An out-of-range value leaves the previous type in place, so setNotiType(7) on a new
		// object keeps 0.
		if (notiType < 0 || notiType > 5) {
			return;
		}
		this.mNotiType = notiType;
	}

	public void setLed(boolean isLed) {
		this.mIsLed = isLed;
	}

	public void setTurnScreenOn(boolean isScreenOn) {
		this.mIsScreenOn = isScreenOn;
	}

	/**
	 * org.json drops a key whose value is null, so unset strings are left out of the output.
	 */
	public String toString() {
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.put(NOTI_OPTION_TITLE, mTitle);
			jsonobject.put(NOTI_OPTION_TICKER, mTicker);
			jsonobject.put(NOTI_OPTION_CONTENT, mContent1);
			jsonobject.put(NOTI_OPTION_CONTENT_2, mContent2);
			jsonobject.put(NOTI_OPTION_IMAGE, mImage);
			// Because the group id is written, two options that differ only in group give
			// different strings and so different cache keys.
			jsonobject.put(NOTI_OPTION_GROUP_ID, mGroupId);
			jsonobject.put(NOTI_OPTION_GAME_LOGO, mGameLogo);
			jsonobject.put(NOTI_OPTION_IS_POPUP, mIsPopup);
			jsonobject.put(NOTI_OPTION_CATEGORY, mCategory);
			jsonobject.put(NOTI_OPTION_IS_VIBRATE, mIsVibrate);
			jsonobject.put(NOTI_OPTION_IS_RINGING, mIsRinging);
			jsonobject.put(NOTI_OPTION_NOTI_TYPE, mNotiType);
			jsonobject.put(NOTI_OPTION_IS_LED_ON, mIsLed);
			jsonobject.put(NOTI_OPTION_IS_TURN_ON_SCREEN, mIsScreenOn);
		} catch (JSONException e) {
			// On an exception, the fields written so far are still returned.
			e.printStackTrace();
		}
		return jsonobject.toString();
	}
}
