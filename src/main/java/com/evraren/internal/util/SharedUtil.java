/*
 * Keeps this SDK's persistent state (profile, locale, attribution, account flags, timestamps,
 * friend and invitation caches, and log buffers) in one private SharedPreferences file reached
 * through a lazily created singleton. Every setter stages its change on one shared Editor and
 * calls apply(). Getters read the same SharedPreferences and fall back to a per-key default. The
 * file is opened from the application context held by InternalContext, so that context must be set
 * before the first read or write. Group-clearing methods remove fixed keys plus keys built from a
 * prefix, which removeKeysStartingWith finds by scanning every stored key.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton facade over the preferences file: callers go through getInstance() and never see the
 * SharedPreferences or Editor directly.
 */
public class SharedUtil {
	/**
	 * The string values below are the names written to disk, so changing one leaves existing data
	 * under the old name, while renaming only the Java constant is harmless.
	 */
	private static final String KEY_IS_REGISTER_PHONENUM = "Is_Register_PhoneNum";				      // (boolean)phone number 등록 여부
	private static final String KEY_IS_SHOW_AGREE_PAGE = "Is_Show_Agree_Page";					      // (boolean)동의 페이지를 보여줄지 여부
	private static final String KEY_USER_ID = "User_Id";												                      // (String)User id
	private static final String KEY_GUEST_GENDER = "Guest_Gender";								                      // (String)User gender
	private static final String KEY_GUEST_NICK = "Guest_Nick";											                    // (String)User nickname
	private static final String KEY_GUEST_AGE = "Guest_Age";											                      // (int)User age
	private static final String KEY_PROPOSER = "Proposer";											                      // (String)proposer
	private static final String KEY_IS_QUERY_FOR_REWARD = "Is_query_for_reward";					      // (boolean)보상이 있는지 없는지 확인, true면 있는 상태
  private static final String KEY_IS_INVITEES_USER = "Is_invitees_user";                        // (int)초대된 사용자 상태
  private static final String KEY_IS_MATCHED_GOOGLE_ACCOUNT = "Is_matched_google_account";      // (boolean)gmail과 계정이 매칭이 되어있는 경우 true, 아닌 경우 false
  private static final String KEY_IS_NEW_ACCOUNT = "Is_new_account_2";                          // 최초 계정 생성때만 true
	private static final String KEY_IS_CALLED_OPEN_URL = "Is_called_open_url";					          // (boolean)open_url이 이미 호출되었으면 true
  private static final String KEY_SECRET_KEY = "secret_key";                                    // (string) 게임 secret key
  private static final String KEY_CLIENT_ID = "client_id";                                      // (String) 게임 client id
	private static final String KEY_STORE_TYPE = "store_type";											              // (String) store type
	private static final String KEY_APP_VERSION = "App_Version";										              // (String) 앱 버전
	private static final String KEY_REFERRERDATA = "referrerData";									              // (String) refferal 데이터
	private static final String KEY_UTMSOURCE = "utmSource";											                    // (String) facebook link URL에 대한 utm_source
    private static final String KEY_FBSOURCE = "fbSource";// (String) facebook link URL에 대한 fb_source
    private static final String KEY_UTMCAMPAIGN = "utmCampaign";										              // (String) facebook link URL에 대한 utm_campaign
  private static final String KEY_IS_INTERNAL_USER = "isInternalUser";                          // (boolean) 사내 유저 여부  
  private static final String KEY_IS_PLAY_GAME_SIGNED_IN = "isPlayGameSignedIn";                // (boolean) 플레이 게임서비스 로그인 여부
  /**
   * Used as a prefix: putCategoryLastOpenTime(3, ...) writes key "category3", and clearDeviceCache
   * sweeps every key that starts with "category".
   */
  private static final String KEY_CATEGORY = "category";														                    // (String) 카테고리별 마지막 열람 시간 키 접두어
	private static final String KEY_TEMP_LOG = "tempLog";												                      // (String) 로그 임시 저장
	private static final String KEY_LANGUAGE = "language";												                    // (String) 사용자의 설정 언어
    private static final String KEY_EXTERNAL_LANGUAGE = "external_language";								          // (String) 사용자의 설정 언어
	private static final String KEY_COUNTRY = "country";												                      // (String) 사용자의 국가
	private static final String KEY_SHOW_ARTICLE_TIME = "showArticleTime";								          // (long int) 내 게시물을 보여준 마지막 시간
	private static final String KEY_SHOW_CLAN_ARTICLE_TIME = "showClanArticleTime";						      // (long int) 클랜 게시물을 보여준 마지막 시간
	private static final String KEY_LAST_STOP_TIME = "Last_Stop_time";									              // (long int) 마지막으로 onStop된 시간
	private static final String KEY_LAST_TIME_LINE_TIME = "lastTimeLineTime";							            // (long int) 타임라인 게시물을 보여준 시간
	private static final String KEY_EXTERNAL_ID = "External_Id";										                  // (String) 사용자의 외부 id
  private static final String KEY_SERVER_TIME_OFFSET = "ServerTimeOffSet";                      // (long int) 서버 시간과 디바이스 시간의 차이
  private static final String KEY_HUB_SERVER_DOMAIN = "HubServerDomain";                        // server Domain
	private static final String KEY_FCM_TOKEN = "fcmToken";                                       // 디바이스에서 전용으로 사용 할 토큰
	private static final String KEY_CRASH_LOG = "CrashLog";                                       // 크래시 로그
	//Social Friend List
  private static final String KEY_APP_FRIENDLIST = "AppFriend_4.0.0.0004";                          // (String) App 유저 친구 목록
  private static final String KEY_GAME_FRIENDLIST = "GameFriend_4.0.0.0004";                         // (String) Game 유저 친구 목록
	/**
	 * Prefix joined with a provider id, so a provider "x" gets key "Friend_x"; the bare constant
	 * is also removed on its own in the clearing methods.
	 */
	private static final String KEY_SOCIAL_FRIENDLIST = "Friend_";                                // (String) 소셜 유저 친구 목록
	private static final String KEY_SOCIAL_LIST = "Social_List";                                  // (String) 소셜 로그인 리스트
	private static final String KEY_ADDRESSBOOK_FRIENDLIST = "AdressBookFriends_4.0.0.0004";          // (String) 주소록 친구 목록
	private static final String KEY_APP_FRIENDLIST_UPDATED_AT = "AppFriendListUpdatedAt_4.0.0.0004";  // (long) App 친구 목록 갱신 시각(ms)
	private static final String KEY_GAME_FRIENDLIST_UPDATED_AT = "GameFriendListUpdatedAt_4.0.0.0004"; // (long) Game 친구 목록 갱신 시각(ms)
	/**
	 * Prefix joined with a provider id in the same way, giving one timestamp per provider next to
	 * its "Friend_" entry.
	 */
	private static final String KEY_SOCIAL_FRIENDLIST_UPDATED_AT = "SocialFriendListUpdatedAt_";  // (long) 소셜 친구 목록 갱신 시각(ms)
	private static final String KEY_APP_FRIENDS_CACHING_INTERVAL = "AppFriendsCachingInterval_4.0.0.0004";// (long) App 친구목록을 불러오는 주기(ms)
	private static final String KEY_GAME_FRIENDS_CACHING_INTERVAL = "GameFriendsCachingInterval_4.0.0.0004";// (long) Game 친구목록을 불러오는 주기(ms)
	/**
	 * 15 * 60 * 1000 = 900000 ms, the value returned by getAppFriendsCachingInterval when no
	 * interval key is stored.
	 */
	private static final long DEFAULT_APP_FRIENDS_CACHING_INTERVAL = 15 * 60 * 1000;
	/**
	 * 5 * 60 * 1000 = 300000 ms, the fallback for getGameFriendsCachingInterval.
	 */
	private static final long DEFAULT_GAME_FRIENDS_CACHING_INTERVAL = 5 * 60 * 1000;
	//invite
	private static final String KEY_GAME_FRIENDS_EX = "GameFriendsEx";
	private static final String KEY_HUB_FRIENDS_EX = "HubFriendsEx"; // hub 친구 + game 친구
	private static final String KEY_INVITATION_LIST_EX = "InvationListEx";
	/**
	 * Written by both putGameFriendsEx and putHubFriendsEx, so it holds the time of whichever of
	 * the two was stored last, not a separate time for each.
	 */
	private static final String KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME = "GameHubFriendsExCachingTime"; // game/hub 친구 캐싱 시각
	private static final String KEY_INVITATION_LIST_EX_CACHING_TIME = "InvationListExCachingTime";

	/**
	 * Created on the first getInstance() call and returned for every later call.
	 */
	private static SharedUtil instance;
	/**
	 * Opened once by getPref() and then reused by every getter and by getEditor().
	 */
	private SharedPreferences pref;
	/**
	 * One Editor is reused for all writes; changes staged on it stay pending until some method
	 * calls apply(), which commits everything staged so far.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Private so that the only way to get an instance is getInstance().
	 */
	private SharedUtil() {}

	public static SharedUtil getInstance() {
		if (instance == null) {
			synchronized (SharedUtil.class) {
				instance = new SharedUtil();
			}
		}

		return instance;
	}

	/**
	 * Works for any key, including prefixed ones such as "category3" or "Friend_x", not only the
	 * constants above.
	 */
	public boolean has(String key) {
		return getPref().contains(key);
	}

	/**
	 * Removes one key and commits at once; a later getter then returns its default.
	 */
	public void remove(String key) {
		getEditor().remove(key).apply();
	}

	/**
	 * Stages removal of every per-provider friend list and timestamp first, then the fixed friend
	 * and invite list keys, and commits all of them with one apply(). Unlike clearDeviceCache it
	 * keeps the caching intervals and the two Ex caching times.
	 */
	public void removeFriendsCache() {
		removeKeysStartingWith(KEY_SOCIAL_FRIENDLIST, KEY_SOCIAL_FRIENDLIST_UPDATED_AT).remove(KEY_APP_FRIENDLIST)
				.remove(KEY_GAME_FRIENDLIST)
				.remove(KEY_ADDRESSBOOK_FRIENDLIST)
				.remove(KEY_SOCIAL_FRIENDLIST)
				.remove(KEY_SOCIAL_LIST)
				.remove(KEY_APP_FRIENDLIST_UPDATED_AT)
				.remove(KEY_GAME_FRIENDLIST_UPDATED_AT)
				.remove(KEY_SOCIAL_FRIENDLIST_UPDATED_AT)
				.remove(KEY_GAME_FRIENDS_EX)
				.remove(KEY_HUB_FRIENDS_EX)
				.remove(KEY_INVITATION_LIST_EX).apply();
	}

	/**
	 * clear user information
	 */
	public void clearUserInfo() {
		// Removes profile, locale, attribution, account flags and the FCM token, but keeps the
		// proposer, the phone-registration flag, article times, friend caches, client id, secret
		// key, store type, server offset and hub domain.
		getEditor()
				.remove(KEY_USER_ID)
				.remove(KEY_GUEST_GENDER)
				.remove(KEY_GUEST_NICK)
				.remove(KEY_EXTERNAL_ID)
				.remove(KEY_LANGUAGE)
				.remove(KEY_EXTERNAL_LANGUAGE)
				.remove(KEY_COUNTRY)
                .remove(KEY_UTMSOURCE)
                .remove(KEY_UTMCAMPAIGN)
                .remove(KEY_FBSOURCE)
                .remove(KEY_IS_QUERY_FOR_REWARD)
                .remove(KEY_IS_NEW_ACCOUNT)
                .remove(KEY_REFERRERDATA)
                .remove(KEY_GUEST_AGE)
                .remove(KEY_IS_INVITEES_USER)
                .remove(KEY_IS_CALLED_OPEN_URL)
                .remove(KEY_IS_MATCHED_GOOGLE_ACCOUNT)
                .remove(KEY_IS_INTERNAL_USER)
                .remove(KEY_IS_PLAY_GAME_SIGNED_IN)
	            .remove(KEY_FCM_TOKEN)
                .apply();
	}

	/**
	 * clear article information
	 */
	public void clearArticleInfo() {
		// After this, all three article getters return 0 until new times are stored.
		getEditor()
				.remove(KEY_SHOW_ARTICLE_TIME)
				.remove(KEY_SHOW_CLAN_ARTICLE_TIME)
				.remove(KEY_LAST_TIME_LINE_TIME)
				.apply();
	}

	/**
	 * clear device cache
	 */
	public void clearDeviceCache() {
		// Broader than clearUserInfo: also sweeps "category…", "Friend_…" and
		// "SocialFriendListUpdatedAt_…" keys and removes the proposer, phone flag, article times,
		// all friend and invite caches, caching times and intervals (so the 15- and 5-minute
		// defaults apply again). App version, store type, client id, secret key, server offset,
		// hub domain, agree-page and first-install flags, logs and stop-show event ids survive.
		removeKeysStartingWith(KEY_CATEGORY, KEY_SOCIAL_FRIENDLIST, KEY_SOCIAL_FRIENDLIST_UPDATED_AT)
				.remove(KEY_USER_ID)
				.remove(KEY_GUEST_NICK)
				.remove(KEY_GUEST_AGE)
				.remove(KEY_GUEST_GENDER)
				.remove(KEY_IS_REGISTER_PHONENUM)
				.remove(KEY_PROPOSER)
				.remove(KEY_REFERRERDATA)
                .remove(KEY_FBSOURCE)
                .remove(KEY_UTMSOURCE)
                .remove(KEY_UTMCAMPAIGN)
                .remove(KEY_IS_QUERY_FOR_REWARD)
                .remove(KEY_IS_INVITEES_USER)
                .remove(KEY_IS_NEW_ACCOUNT)
                .remove(KEY_IS_CALLED_OPEN_URL)
                .remove(KEY_IS_MATCHED_GOOGLE_ACCOUNT)
				.remove(KEY_LANGUAGE)
                .remove(KEY_EXTERNAL_LANGUAGE)
				.remove(KEY_COUNTRY)
				.remove(KEY_EXTERNAL_ID)
				.remove(KEY_SHOW_ARTICLE_TIME)
				.remove(KEY_SHOW_CLAN_ARTICLE_TIME)
				.remove(KEY_LAST_TIME_LINE_TIME)
				.remove(KEY_CATEGORY)
				.remove(KEY_APP_FRIENDLIST)
				.remove(KEY_GAME_FRIENDLIST)
				.remove(KEY_ADDRESSBOOK_FRIENDLIST)
				.remove(KEY_SOCIAL_FRIENDLIST)
				.remove(KEY_SOCIAL_LIST)
				.remove(KEY_APP_FRIENDLIST_UPDATED_AT)
				.remove(KEY_GAME_FRIENDLIST_UPDATED_AT)
				.remove(KEY_SOCIAL_FRIENDLIST_UPDATED_AT)
				.remove(KEY_APP_FRIENDS_CACHING_INTERVAL)
				.remove(KEY_GAME_FRIENDS_CACHING_INTERVAL)
                .remove(KEY_GAME_FRIENDS_EX)
                .remove(KEY_HUB_FRIENDS_EX)
                .remove(KEY_INVITATION_LIST_EX)
				.remove(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME)
				.remove(KEY_INVITATION_LIST_EX_CACHING_TIME)
				.remove(KEY_IS_INTERNAL_USER)
				.remove(KEY_IS_PLAY_GAME_SIGNED_IN)
			.remove(KEY_FCM_TOKEN)
				.apply();
	}

	/**
	 * Wipes every key in the file, including prefixed and user-keyed entries that the other
	 * clearing methods leave behind.
	 */
	public void clear() {
		getEditor().clear().apply();
	}

  public void putFCMToken(String token) {
    getEditor().putString(KEY_FCM_TOKEN, token).apply();
  }

  /**
   * Returns null until a token is stored, and again after clearUserInfo or clearDeviceCache
   * removes it.
   */
  public String getFCMToken() {
    return getPref().getString(KEY_FCM_TOKEN, null);
  }

	public void putServerTimeOffset(long serverTimeOffset) {
		getEditor().putLong(KEY_SERVER_TIME_OFFSET, serverTimeOffset).apply();
	}

	/**
	 * Returns 0 when no offset has been stored.
	 */
	public long getServerTimeOffset() {
		return getPref().getLong(KEY_SERVER_TIME_OFFSET, 0);
	}

	public void putHubServerDomain(final String domain) {
		getEditor().putString(KEY_HUB_SERVER_DOMAIN, domain).apply();
	}

	public String getHubServerDomain() {
		return getPref().getString(KEY_HUB_SERVER_DOMAIN, null);
	}

	public void putGuestNick(final String nickname) {
		getEditor().putString(KEY_GUEST_NICK, nickname).apply();
	}

	/**
	 * Stored as an int; getGuestAge returns 0 when none is stored.
	 */
	public void putGuestAge(final int age) {
		getEditor().putInt(KEY_GUEST_AGE, age).apply();
	}

	public void putGuestGender(final String gender) {
		getEditor().putString(KEY_GUEST_GENDER, gender).apply();
	}

	public void putUserId(final String userId) {
		getEditor().putString(KEY_USER_ID, userId).apply();
	}

	public void putAppVersion(final String version) {
		getEditor().putString(KEY_APP_VERSION, version).apply();
	}

    public void putIsPlayGameSignedIn(boolean isSignedIn) {
        getEditor().putBoolean(KEY_IS_PLAY_GAME_SIGNED_IN, isSignedIn).apply();
    }

    public boolean getIsPlayGameSignedIn() {
        return getPref().getBoolean(KEY_IS_PLAY_GAME_SIGNED_IN, false);
    }

	public void putStoreType(final String storeType) {
		getEditor().putString(KEY_STORE_TYPE, storeType).apply();
	}

	/**
	 * Returns "googleplaystore" until a store type is stored; no clearing method other than
	 * clear() removes it.
	 */
	public String getStoreType() {
		return getPref().getString(KEY_STORE_TYPE, "googleplaystore");
	}

	public String getGuestNick() {
		return getPref().getString(KEY_GUEST_NICK, null);
	}

	public int getGuestAge() {
		return getPref().getInt(KEY_GUEST_AGE, 0);
	}

	/**
	 * Returns an empty string when absent, unlike getGuestNick and getUserId, which return null.
	 */
	public String getGuestGender() {
		return getPref().getString(KEY_GUEST_GENDER, "");
	}

	public String getUserId() {
		return getPref().getString(KEY_USER_ID, null);
	}

	/**
	 * Returns "1.0" when no version has been stored.
	 */
	public String getAppVersion() {
		return getPref().getString(KEY_APP_VERSION, "1.0");
	}

	public void putProposer(final String proposer) {
		getEditor().putString(KEY_PROPOSER, proposer).apply();
	}

	public String getProposer() {
		return getPref().getString(KEY_PROPOSER, null);
	}

	public void putUtmSource(final String utmSource) {
		getEditor().putString(KEY_UTMSOURCE, utmSource).apply();
	}

	/**
	 * Tests presence rather than value. Passing null to SharedPreferences.Editor.putString removes
	 * the key, so after putUtmSource(null) this returns false.
	 */
	public boolean isExistUtmSource() {
		return getPref().contains(KEY_UTMSOURCE);
	}

	public String getUtmSource() {
		return getPref().getString(KEY_UTMSOURCE, null);
	}

	public void putFbSource(final String fbSource) {
		getEditor().putString(KEY_FBSOURCE, fbSource).apply();
	}

	public String getFbSource() {
		return getPref().getString(KEY_FBSOURCE, null);
	}

	public void putUtmCampaign(final String utmCampaign) {
		getEditor().putString(KEY_UTMCAMPAIGN, utmCampaign).apply();
	}

	public String getUtmCampaign() {
		return getPref().getString(KEY_UTMCAMPAIGN, null);
	}

	public void putIsQueryForReward(final boolean is_query_for_reward) {
		getEditor().putBoolean(KEY_IS_QUERY_FOR_REWARD, is_query_for_reward).apply();
	}

	public boolean getIsQueryForReward() {
		return getPref().getBoolean(KEY_IS_QUERY_FOR_REWARD, false);
	}

    /**
     * Stores the enum's ordinal, so the stored int depends on declaration order: reordering or
     * inserting constants in INVITEES_STATUS changes which status an existing stored value maps
     * to.
     */
    public void putInviteesStatus(final SelvasUserInfoClass.INVITEES_STATUS status) {
        getEditor().putInt(KEY_IS_INVITEES_USER, status.ordinal()).apply();
    }

    public SelvasUserInfoClass.INVITEES_STATUS getInviteesStatus() {
        // When nothing is stored, the default is the ordinal of NOT_SET_INVITEES_USER, so the
        // lookup below yields that constant.
        int status = getPref().getInt(KEY_IS_INVITEES_USER, SelvasUserInfoClass.INVITEES_STATUS.NOT_SET_INVITEES_USER.ordinal());

        // Indexes values() with the stored int; a value outside 0..values().length-1 throws
        // ArrayIndexOutOfBoundsException.
        return SelvasUserInfoClass.INVITEES_STATUS.values()[status];
    }

	public void putIsNewAccount(final boolean isNewAccount) {
		getEditor().putBoolean(KEY_IS_NEW_ACCOUNT, isNewAccount).apply();
	}

	public boolean getIsNewAccount() {
		return getPref().getBoolean(KEY_IS_NEW_ACCOUNT, false);
	}

	public void putIsCalledOpenUrl(final boolean is_called_open_url) {
		getEditor().putBoolean(KEY_IS_CALLED_OPEN_URL, is_called_open_url).apply();
	}

	public boolean getIsCalledOpenUrl() {
		return getPref().getBoolean(KEY_IS_CALLED_OPEN_URL, false);
	}

	public void putIsMatchedGoogleAccount(final boolean is_matched_google_account) {
		getEditor().putBoolean(KEY_IS_MATCHED_GOOGLE_ACCOUNT, is_matched_google_account).apply();
	}
	/**
	 * Uses a literal key with default true, so it reads true until putIsFirstInstalled(false) is
	 * called; only clear() resets it.
	 */
	public boolean getIsFirstInstalled() {
		return getPref().getBoolean("Is_first_installed", true);
	}

	public void putIsFirstInstalled(final boolean is_first_installed) {
		getEditor().putBoolean("Is_first_installed", is_first_installed).apply();
	}

	/**
	 * Defaults to true when absent, unlike most boolean flags here, which default to false.
	 */
	public boolean getIsMatchedGoogleAccount() {
		return getPref().getBoolean(KEY_IS_MATCHED_GOOGLE_ACCOUNT, true);
	}

	public void putReferrerData(final String referrerData) {
		getEditor().putString(KEY_REFERRERDATA, referrerData).apply();
	}

	public String getReferrerData() {
		return getPref().getString(KEY_REFERRERDATA, null);
	}

	public void putTempLog(final String log) {
		getEditor().putString(KEY_TEMP_LOG, log).apply();
	}

	public String getTempLog() {
		return getPref().getString(KEY_TEMP_LOG, null);
	}

    public void putExternalLanguage(final String language) {
        getEditor().putString(KEY_EXTERNAL_LANGUAGE, language).apply();
    }

    public String getExternalLanguage() {
        return getPref().getString(KEY_EXTERNAL_LANGUAGE, null);
    }

	public void putCountry(final String language) {
		getEditor().putString(KEY_COUNTRY, language).apply();
	}

	public String getCountry() {
		return getPref().getString(KEY_COUNTRY, null);
	}

    public void putGameClientId(String clientId) {
        getEditor().putString(KEY_CLIENT_ID, clientId).apply();
    }

    public String getGameClientId() {
        return getPref().getString(KEY_CLIENT_ID, null);
    }

    /**
     * Stored as a plain string; clearUserInfo and clearDeviceCache keep it, and only clear()
     * removes it.
     */
    public void putGameSecretKey(String secretKey) {
        getEditor().putString(KEY_SECRET_KEY, secretKey).apply();
    }

    public String getGameSecretKey() {
        return getPref().getString(KEY_SECRET_KEY, null);
    }
	public void putShowArticleTime(final long time) {
		getEditor().putLong(KEY_SHOW_ARTICLE_TIME, time).apply();
	}

	public long getShowArticleTime() {
		return getPref().getLong(KEY_SHOW_ARTICLE_TIME, 0);
	}

	public void putShowClanArticleTime(final long time) {
		getEditor().putLong(KEY_SHOW_CLAN_ARTICLE_TIME, time).apply();
	}

	public long getShowClanArticleTime() {
		return getPref().getLong(KEY_SHOW_CLAN_ARTICLE_TIME, 0);
	}

	/**
	 * Takes no argument and records the current wall-clock time in milliseconds; getLastOnStopTime
	 * returns 0 before the first call.
	 */
	public void putLastOnStopTime() {
		getEditor().putLong(KEY_LAST_STOP_TIME, System.currentTimeMillis()).apply();
	}

	public long getLastOnStopTime() {
		return getPref().getLong(KEY_LAST_STOP_TIME, 0);
	}

	public void putLastTimeLineTime(final long time) {
		getEditor().putLong(KEY_LAST_TIME_LINE_TIME, time).apply();
	}

	public long getLastTimeLineTime() {
		return getPref().getLong(KEY_LAST_TIME_LINE_TIME, 0);
	}

	public void putIsShowAgreePage(final boolean isShowAgreePage) {
		getEditor().putBoolean(KEY_IS_SHOW_AGREE_PAGE, isShowAgreePage).apply();
	}

	public boolean getIsShowAgreePage() {
		// Defaults to true, so the page counts as due until false has been stored.
		return getPref().getBoolean(KEY_IS_SHOW_AGREE_PAGE, true);
	}

	public void putIsRegisterPhoneNumber(final boolean isRegisterPhoneNumber) {
		getEditor().putBoolean(KEY_IS_REGISTER_PHONENUM, isRegisterPhoneNumber).apply();
	}

	public boolean getIsRegisterPhoneNumber() {
		return getPref().getBoolean(KEY_IS_REGISTER_PHONENUM, false);
	}

	public void putExternalId(final String identifier) {
		getEditor().putString(KEY_EXTERNAL_ID, identifier).apply();
	}

	public String getExternalId() {
		return getPref().getString(KEY_EXTERNAL_ID, null);
	}

	public void putIsInternalUser(final boolean isInternalUser) {
	    getEditor().putBoolean(KEY_IS_INTERNAL_USER, isInternalUser).apply();
    }

    public boolean getIsInternalUser() {
	    return getPref().getBoolean(KEY_IS_INTERNAL_USER, false);
    }

	/**
	 * The key is the prefix plus the number, e.g. category 7 gives "category7". The object is
	 * stored as its JSON text, and a null object throws NullPointerException at toString().
	 */
	public void putCategoryLastOpenTime(final int category, JSONObject categoryLastOpenTime) {
		getEditor().putString(KEY_CATEGORY + category, categoryLastOpenTime.toString()).apply();
	}

	public String getCategoryLastOpenTime(final int category) {
		// Returns the text "{}" when no entry exists for this category, so callers can always
		// parse a JSON object.
		return getPref().getString(KEY_CATEGORY + category, new JSONObject().toString());
	}

    /**
     * 내부 친구 캐시 저장
     *
     * @param appfriendsArray
     *        내부 친구 리스트
     */
    public void putAppFriendsCache(final JSONArray appfriendsArray) {
        // A null array stores null, which removes the key, but the timestamp is still set to now.
        // getAppFriendsCache then returns null while getAppFriendsCachedTime reports a fresh time.
        getEditor().putString(KEY_APP_FRIENDLIST, ((appfriendsArray == null) ? null : appfriendsArray.toString()))
            .putLong(KEY_APP_FRIENDLIST_UPDATED_AT, System.currentTimeMillis())
            .apply();
    }

    /**
     * 게임 친구 캐시 저장
     *
     * @param gamefriendsArray
     *        게임 친구 리스트
     */
    public void putGameFriendsCache(final JSONArray gamefriendsArray) {
        // Same rule as the app cache: a null array removes the list but still refreshes
        // KEY_GAME_FRIENDLIST_UPDATED_AT.
        getEditor().putString(KEY_GAME_FRIENDLIST, ((gamefriendsArray == null) ? null : gamefriendsArray.toString()))
            .putLong(KEY_GAME_FRIENDLIST_UPDATED_AT, System.currentTimeMillis())
            .apply();
    }

    /**
     * 내부 친구 캐시 반환
     *
     * @return 내부 친구 캐시
     */
    public String getAppFriendsCache() {
        return getPref().getString(KEY_APP_FRIENDLIST, null);
    }

    /**
     * 게임 친구 캐시 반환
     *
     * @return 게임 친구 캐시
     */
    public String getGameFriendsCache() {
        return getPref().getString(KEY_GAME_FRIENDLIST, null);
    }

    /**
     * 주소록 캐시 반환
     *
     * @return 주소록 캐시
     */
    public String getAddressBookFriendsCache() {
        return getPref().getString(KEY_ADDRESSBOOK_FRIENDLIST, null);
    }

    /**
     * 주소록 캐시 저장
     *
     * @param buffer
     *        주소록 친구 목록
     */
    public void putAddressBookFriendsCache(final String buffer) {
        // The buffer is stored as given and no timestamp is kept for it; null removes the key.
        getEditor().putString(KEY_ADDRESSBOOK_FRIENDLIST, buffer).apply();
    }

    /**
     * 소셜 친구 캐시 저장
     *
     * @param idp
     *        소셜 idp
     * @param socialfriendsArray
     *        소셜 친구 리스트
     */
    public void putSocialFriendsCache(final String idp, final JSONArray socialfriendsArray) {
        // Without this check the keys would become "Friend_null", and putSocialList would throw
        // NullPointerException at idp.equals.
        if (idp == null)
            return;

        // Records the provider in the social list before storing its friends, so the list names
        // every provider that has had a cache stored since the last clear.
        putSocialList(idp);

        // A null array removes "Friend_<idp>" but still refreshes that provider's timestamp.
        getEditor().putString(KEY_SOCIAL_FRIENDLIST + idp, ((socialfriendsArray == null) ? null : socialfriendsArray.toString()))
            .putLong(KEY_SOCIAL_FRIENDLIST_UPDATED_AT + idp, System.currentTimeMillis())
            .apply();
    }

    /**
     * 소셜 친구 캐시 반환
     *
     * @param idp
     *        소셜 idp
     * @return 소셜 친구 캐시
     */
    public String getSocialFriendsCache(final String idp) {
        // A null idp is joined as the text "null", so this reads "Friend_null", which
        // putSocialFriendsCache never writes, and returns null.
        return getPref().getString(KEY_SOCIAL_FRIENDLIST + idp, null);
    }

    /**
     * Appends idp to a JSON array of provider ids only if it isn't already there: with ["a"]
     * stored, adding "b" writes ["a","b"], and adding "a" again writes nothing.
     */
    private void putSocialList(final String idp) {
        String socialList = getSocialList();
        if (socialList != null) {
            JSONArray socialListArray;
            try {
                socialListArray = new JSONArray(socialList);
                int len = socialListArray.length();
                for (int i = 0; i < len; i++) {
                    String existIdp = socialListArray.getString(i);
                    if (idp.equals(existIdp)) {
                        return;
                    }
                }
                socialListArray.put(idp);
                getEditor().putString(KEY_SOCIAL_LIST, socialListArray.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // First provider: starts a one-element array such as ["a"].
            JSONArray socialListArray = new JSONArray();
            socialListArray.put(idp);
            getEditor().putString(KEY_SOCIAL_LIST, socialListArray.toString()).apply();
        }
    }

    /**
     * 소셜 리스트 반환
     *
     * @return 소셜 리스트
     */
    public String getSocialList() {
        return getPref().getString(KEY_SOCIAL_LIST, null);
    }

    /**
     * 내부 친구 캐시 업데이트 시간 반환
     *
     * @return 내부 친구 캐시 업데이트 시간
     */
    public long getAppFriendsCachedTime() {
        // Returns 0 when the app friend list has never been stored or after it was cleared.
        return getPref().getLong(KEY_APP_FRIENDLIST_UPDATED_AT, 0L);
    }

    /**
     * 소셜 친구 캐시 업데이트 시간 반환
     *
     * @param idp
     *        소셜 idp
     * @return 소셜 친구 캐시 업데이트 시간
     */
    public long getSocialFriendCachedTime(final String idp) {
        // Returns 0 for a provider with no stored timestamp, including any null idp.
        return getPref().getLong(KEY_SOCIAL_FRIENDLIST_UPDATED_AT + idp, 0L);
    }

    /**
     * 게임 친구 캐시 업데이트 시간 반환
     *
     * @return 게임 친구 캐시 업데이트 시간
     */
    public long getGameFriendsCachedTime() {
        return getPref().getLong(KEY_GAME_FRIENDLIST_UPDATED_AT, 0L);
    }

    /**
     * 내부 친구 캐시 저장 주기 반환
     *
     * @return 내부 친구 캐시 저장 주기
     */
    public long getAppFriendsCachingInterval() {
        // Uses the stored interval if the key exists, otherwise 900000 ms; clearDeviceCache
        // removes the key, which restores this default.
        return getPref().getLong(KEY_APP_FRIENDS_CACHING_INTERVAL, DEFAULT_APP_FRIENDS_CACHING_INTERVAL);
    }

    /**
     * 게임 친구 캐시 저장 주기 반환
     *
     * @return 게임 친구 캐시 저장 주기
     */
    public long getGameFriendsCachingInterval() {
        // Uses the stored interval if the key exists, otherwise 300000 ms.
        return getPref().getLong(KEY_GAME_FRIENDS_CACHING_INTERVAL, DEFAULT_GAME_FRIENDS_CACHING_INTERVAL);
    }

	/**
	 * The key is the current user id followed by the event code, so each user has separate
	 * entries. With no stored user id, the key begins with the text "null", e.g. "nullE1" for
	 * event code "E1".
	 */
	public String getStopShowEventId(final String eventCode) {
		return getPref().getString(getUserId() + eventCode, null);
	}

	public void putStopShowEventId(final String eventCode, final String now) {
		// These user-keyed entries are removed by none of the clearing methods except clear().
		getEditor().putString(getUserId() + eventCode, now).apply();
	}

	/**
	 * Unlike putGameFriendsCache, a null array throws NullPointerException here. The shared
	 * game/hub caching time is set to now.
	 */
	public void putGameFriendsEx(final JSONArray friendsArray) {
		getEditor().putString(KEY_GAME_FRIENDS_EX, friendsArray.toString())
				.putLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, System.currentTimeMillis())
				.apply();
	}

	public String getGameFriendsEx() {
		// Returns the text "[]" when absent, so callers can always parse a JSON array.
		return getPref().getString(KEY_GAME_FRIENDS_EX, new JSONArray().toString());
	}

    public void putHubFriendsEx(final JSONArray friendsArray) {
        // Refreshes the same caching time as putGameFriendsEx, so after storing the hub list that
        // time no longer reflects the game list's age.
        getEditor().putString(KEY_HUB_FRIENDS_EX, friendsArray.toString())
                .putLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, System.currentTimeMillis())
                .apply();
    }

    public String getHubFriendsEx() {
        return getPref().getString(KEY_HUB_FRIENDS_EX, new JSONArray().toString());
    }

	public void putInvitationListEx(final JSONArray invitationListArray, final boolean isCaching) {
		// Only a caching write refreshes the timestamp; a non-caching write replaces the list but
		// leaves the previous caching time in place.
		if (isCaching) {
			getEditor().putString(KEY_INVITATION_LIST_EX, invitationListArray.toString())
					.putLong(KEY_INVITATION_LIST_EX_CACHING_TIME, System.currentTimeMillis())
					.apply();
		}
		else {
			getEditor().putString(KEY_INVITATION_LIST_EX, invitationListArray.toString()).apply();
		}
	}

	public String getInvitationListEx() {
		return getPref().getString(KEY_INVITATION_LIST_EX, new JSONArray().toString());
	}

	public long getGameHubCachingTime() {
		return getPref().getLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, 0);
	}

	/**
	 * Overwrites the shared game/hub time directly, replacing whatever the Ex setters last
	 * stamped.
	 */
	public void putGameHubCachingTime(final long time) {
		getEditor().putLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, time).apply();
	}

	public long getInvitationListExCachingTime() {
		// Returns 0 until putInvitationListEx has been called with isCaching true.
		return getPref().getLong(KEY_INVITATION_LIST_EX_CACHING_TIME, 0);
	}

	private static final String KEY_STATISTICS_V2 = "StatisticsV2";
	private static final String KEY_NOT_FIXED_STATISTICS_V2 = "NotFixedStatisticsV2";

	/**
	 * Replaces the whole stored buffer; nothing is appended here, so the caller passes the full
	 * text each time.
	 */
	public void putStatisticsV2Log(String buffer) {
		getEditor().putString(KEY_STATISTICS_V2, buffer).apply();
	}

	public String getStatisticsV2Log() {
		// Returns "[]" when nothing is stored; no clearing method except clear() removes the
		// statistics buffers.
		return getPref().getString(KEY_STATISTICS_V2, new JSONArray().toString());
	}

	public void putNotFixedStatisticsV2Log(String buffer) {
		getEditor().putString(KEY_NOT_FIXED_STATISTICS_V2, buffer).apply();
	}

	public String getNotFixedStatisticsV2Log() {
		return getPref().getString(KEY_NOT_FIXED_STATISTICS_V2, new JSONArray().toString());
	}

	public void putCrashLog(String buffer) {
		getEditor().putString(KEY_CRASH_LOG, buffer).apply();
	}

	public String getCrashLog() {
		// Returns "[]" when nothing is stored; only clear() removes the crash log.
		return getPref().getString(KEY_CRASH_LOG, new JSONArray().toString());
	}

	/** The editor, with the keys removed that are one of these prefixes and a category or provider. */
	private SharedPreferences.Editor removeKeysStartingWith(String... prefixes) {
		// Uses the shared Editor and does not apply, so the caller can chain further removes and
		// commit everything with a single apply().
		SharedPreferences.Editor prefixedKeysEditor = getEditor();
		// Scans every stored key: with keys "category1", "category7" and "Friend_x" and prefixes
		// ("category", "Friend_"), all three are staged for removal.
		for (String key : getPref().getAll().keySet()) {
			for (String prefix : prefixes) {
				// A key matching more than one prefix is staged for removal more than once, which
				// has the same effect as once.
				if (key.startsWith(prefix)) prefixedKeysEditor.remove(key);
			}
		}
		return prefixedKeysEditor;
	}

	private SharedPreferences.Editor getEditor() {
		// Created once from getPref() and then reused, so edits staged by one method are committed
		// by the next apply() from any method.
		if (editor == null) {
			synchronized (SharedUtil.class) {
				editor = getPref().edit();
			}
		}

		return editor;
	}

	private SharedPreferences getPref() {
		// Opened on first use and cached; this first call is where a missing InternalContext
		// application context would fail.
		if (pref == null) {
			synchronized (SharedUtil.class) {
				Context context = InternalContext.getInstance().getApplicationContext();
				// The file name is "evraren." followed by the package name, e.g.
				// "evraren.com.example.app". MODE_PRIVATE limits access to this app. The file
				// needs the application context from InternalContext, so the first access must
				// come after that context is set.
				pref = context.getSharedPreferences("evraren." + context.getPackageName(), Context.MODE_PRIVATE);
			}
		}

		return pref;
	}
}
