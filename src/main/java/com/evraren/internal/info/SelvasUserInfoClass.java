/*
 * Holds the signed-in user's profile, session, attribution and locale state in one process-wide
 * instance, with many fields mirrored to SharedUtil storage. Getters for persisted values load
 * lazily: a cached field that is null, or for some strings empty, is filled from SharedUtil on
 * first read, and setters write both the field and storage. Language, country and Accept-Language
 * are linked: setExternalLanguage normalises into the internal language, country comes from
 * storage, the operator MCC or the device, and getAcceptLanguage joins the two and caches the
 * result until one side is set again. clear() resets user state here and also clears stored user
 * info, the statistics channel, the FCM instance and notification info.
 */
package com.evraren.internal.info;

import android.content.Context;
import android.text.TextUtils;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.fcm.EvraRenFCMManager;
import com.evraren.internal.push.SelvasNotiInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.OperatorData;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import java.util.Locale;

/**
 * Obtain it only through getInstance(); the private constructor binds the SharedUtil singleton
 * once, and every persisted getter and setter goes through that reference.
 */
public class SelvasUserInfoClass {
	/**
	 * Log tag used by setExternalLanguage.
	 */
	private String TAG = "SelvaUserInfo";

	/**
	 * Three-state invitee flag. In the field below, null means "not yet read from SharedUtil",
	 * while NOT_SET_INVITEES_USER is what clear() leaves in memory.
	 */
	public enum INVITEES_STATUS {
		INVITEES_USER, NOT_INVITEES_USER, NOT_SET_INVITEES_USER
	}

	/**
	 * Created on the first getInstance call and then reused for the rest of the process.
	 */
	private static SelvasUserInfoClass mInstance = null;

	/**
	 * Persisted by setUserId and reloaded by getUserId when null; setCountry reads this field
	 * directly to decide whether a derived country is stored.
	 */
	private String mUserId = null;// userId of current logged in user
	private String mUserGender = null;
	private String mUserNick = null;
	/**
	 * Both tokens live only in memory: their setters accept null and never write to SharedUtil,
	 * and clear() nulls them.
	 */
	private String mAccessToken = null;
	private String mRefreshToken = null;

	/**
	 * Kept only in memory; the setters ignore null or empty input, so clear() is the only way
	 * these return to null.
	 */
	private String mExternalId = null;
	private String mExternalType = null;

	// for IDS Log
	private String mIDSGameId = null;
	/**
	 * Plain in-memory ids with no checks, and clear() does not reset them.
	 */
	private String mIDSSessionId = null;

	/**
	 * True until getUtmSource has read storage once; clear() sets it back to true so the next read
	 * goes to storage again.
	 */
	private boolean mIsNotGetUtmSource = true;
	private String mUtmSource = null;
	private String mUtmCampaign = null;

	private String mExternalLanguage = null; // query lang : ko-KR, zh-TW,
												// zh-CN,
	private String mInternalLanguage = null; // query acceptlang : ko, zh-CN,
												// zh-HK,
	private String mCountry = null; // query : KR, CN, HK, JP, none
	/**
	 * Cache built by getAcceptLanguage; null means rebuild on the next read. setExternalLanguage,
	 * setCountry and clear() null it.
	 */
	private String mAcceptLanguage = null; // query : ko-KR, zh-CN,
											// zh-HK,

	private int mUserAge = -1; // query for age
	/**
	 * For these boxed flags, null means "not loaded yet"; each getter fills the field from
	 * SharedUtil once and then unboxes it to a plain boolean.
	 */
	private Boolean mIsInternalUser = null; // query for internal user
	private Boolean mIsQueryUserForReward = null;
	private Boolean mIsNewAccount = null;
	private Boolean mIsCalledOpenUrl = null;

	private Boolean mIsMatchedGoogleAccount = null;
	private Boolean mIsPlayGameSignedIn = null;
	/**
	 * Null makes getInviteesStatus read SharedUtil; after clear() it holds NOT_SET_INVITEES_USER,
	 * so no read happens.
	 */
	private INVITEES_STATUS mInviteesStatus = null;

	/**
	 * In-memory only, -1 until setLevel is called; clear() leaves it unchanged.
	 */
	private int mLevel = -1;

	private SharedUtil mSharedUtil = null;

	private SelvasUserInfoClass() {
		mSharedUtil	= SharedUtil.getInstance();
	}

	/**
	 * Lazily creates the single instance on first call.
	 */
	public static SelvasUserInfoClass getInstance() {
		if (mInstance == null) {
			mInstance = new SelvasUserInfoClass();
		}

		return mInstance;
	}

	// clear selvas user info
	public void clear() {
		mUserId = null;
		mUserGender = null;
		mUserNick = null;
		mAccessToken = null;
		mRefreshToken = null;
		mExternalId = null;
		mExternalType = null;
		mExternalLanguage = null;
		mInternalLanguage = null;
		mCountry = null;
		mAcceptLanguage = null;
		mIsNotGetUtmSource = true;
		mUtmSource = null;
		mUtmCampaign = null;
		mIsQueryUserForReward = null;
		mIsNewAccount = null;
		mInviteesStatus = null;
		mIsCalledOpenUrl = null;
		mIsMatchedGoogleAccount = null;
		mIsInternalUser = null;
		mIsPlayGameSignedIn = null;

		mUserAge = -1;
		// Because this is non-null, getInviteesStatus after clear() returns NOT_SET_INVITEES_USER
		// directly instead of reloading from SharedUtil.
		mInviteesStatus = INVITEES_STATUS.NOT_SET_INVITEES_USER;

		// With the lazy fields now null, their getters read SharedUtil on next use, so the stored
		// user info is cleared as well.
		mSharedUtil.clearUserInfo();

		// clear() reaches beyond this class: it also resets the statistics channel, the FCM
		// instance and notification info.
		SelvasStatisticsV2Custom.getInstance().setChannel(null);

		EvraRenFCMManager.getInstance().deleteFCMInstance();

		// delete notification information
		SelvasNotiInfoClass.getInstance().clear();
	}

	/**
	 * Goes through getCountry, so the first call can trigger country derivation; the comparison
	 * ignores case, so "cn" also counts.
	 */
	public boolean isFromChina() {
		return "CN".equalsIgnoreCase(getCountry());
	}

	/**
	 * The FCM token has no field cache; it is written to and read from SharedUtil on every call.
	 */
	public void setFCMToken(String fcmToken) {
		mSharedUtil.putFCMToken(fcmToken);
	}

	public String getFCMToken() {
		return mSharedUtil.getFCMToken();
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		mLevel = level;
	}

	/**
	 * Loads the stored flag on first read; setIsPlayGameSignedIn later replaces both the cache and
	 * storage.
	 */
	public boolean getIsPlayGameSignedIn() {
		if (mIsPlayGameSignedIn == null) {
			mIsPlayGameSignedIn = mSharedUtil.getIsPlayGameSignedIn();
		}

		return mIsPlayGameSignedIn;
	}

	public void setIsPlayGameSignedIn(boolean isPlayGameSignedIn) {
		mIsPlayGameSignedIn = isPlayGameSignedIn;
		mSharedUtil.putIsPlayGameSignedIn(isPlayGameSignedIn);
	}

	/**
	 * A null or empty id is ignored, so it never overwrites a stored id; only clear() empties the
	 * field.
	 */
	public void setUserId(String userId) {
		if (userId == null || userId.isEmpty()) {
			return;
		}

		this.mUserId = userId;
		mSharedUtil.putUserId(this.mUserId);
	}

	/**
	 * Can only set the flag to true; it goes back to unset only through clear().
	 */
	public void setIsCalledOpenUrl() {
		mIsCalledOpenUrl = true;
		mSharedUtil.putIsCalledOpenUrl(true);
	}

	public String getIDSGameId() {
		return mIDSGameId;
	}

	public void setIDSGameId(String idsGameId) {
		mIDSGameId = idsGameId;
	}

	public String getIDSSessionId() {
		return mIDSSessionId;
	}

	public void setIDSSessionId(String idsSessionId) {
		mIDSSessionId = idsSessionId;
	}

	/**
	 * Same lazy pattern as the other boolean getters: read SharedUtil once, then serve the cached
	 * value.
	 */
	public boolean getIsInternalUser() {
		if (mIsInternalUser == null) {
			mIsInternalUser = mSharedUtil.getIsInternalUser();
		}

		return mIsInternalUser;
	}

	public void setIsInternalUser(boolean isInternalUser) {
		mIsInternalUser = isInternalUser;
		mSharedUtil.putIsInternalUser(isInternalUser);
	}

	public boolean getIsMatchedGoogleAccount() {
		if (mIsMatchedGoogleAccount == null) {
			mIsMatchedGoogleAccount = mSharedUtil.getIsMatchedGoogleAccount();
		}

		return mIsMatchedGoogleAccount;
	}

	public void setIsMatchedGoogleAccount(boolean isMatchedGoogleAccount) {
		mIsMatchedGoogleAccount = isMatchedGoogleAccount;
		mSharedUtil.putIsMatchedGoogleAccount(isMatchedGoogleAccount);
	}

	public boolean getIsCalledOpenUrl() {
		if (mIsCalledOpenUrl == null) {
			mIsCalledOpenUrl = mSharedUtil.getIsCalledOpenUrl();
		}
		return mIsCalledOpenUrl;
	}

	/**
	 * Returns the stored status on the first call after construction; after clear() it returns the
	 * in-memory NOT_SET value.
	 */
	public INVITEES_STATUS getInviteesStatus() {
		if (mInviteesStatus == null) {
			mInviteesStatus = mSharedUtil.getInviteesStatus();
		}
		return mInviteesStatus;
	}

	public void setInviteesStatus(INVITEES_STATUS inviteesStatus) {
		mInviteesStatus = inviteesStatus;
		mSharedUtil.putInviteesStatus(mInviteesStatus);
	}

	public boolean getIsQueryUserForReward() {
		if (mIsQueryUserForReward == null) {
			mIsQueryUserForReward = mSharedUtil.getIsQueryForReward();
		}
		return mIsQueryUserForReward;
	}

	public void setIsQueryUserForReward(boolean isQueryUserForReward) {
		mIsQueryUserForReward = isQueryUserForReward;
		mSharedUtil.putIsQueryForReward(mIsQueryUserForReward);
	}

	public boolean getIsNewAccount() {
		if (mIsNewAccount == null) {
			mIsNewAccount = mSharedUtil.getIsNewAccount();
		}
		return mIsNewAccount;
	}

	public void setIsNewAccount(boolean isNewAccount) {
		mIsNewAccount = isNewAccount;
		mSharedUtil.putIsNewAccount(mIsNewAccount);
	}

	public String getExternalId() {
		return mExternalId;
	}

	/**
	 * Blank ids are dropped, so a later blank value keeps the previous id.
	 */
	public void setExternalId(String externalId) {
		if (externalId == null || externalId.isEmpty()) {
			return;
		}

		mExternalId = externalId;
	}

	public String getExternalType() {
		return mExternalType;
	}

	public void setExternalType(String externalType) {
		if (externalType == null || externalType.isEmpty()) {
			return;
		}
		mExternalType = externalType;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Unlike the id and profile setters, this accepts null and overwrites the token
	 * unconditionally.
	 */
	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		mRefreshToken = refreshToken;
	}

	/**
	 * Falls back to the stored id when the in-memory one is null, and keeps the result for later
	 * calls.
	 */
	public String getUserId() {
		if (mUserId == null && mSharedUtil != null) {
			mUserId = mSharedUtil.getUserId();
		}
		return mUserId;
	}

	public String getUserGender() {
		return mUserGender;
	}

	public void setUserGender(String userGender) {
		if (userGender == null || userGender.isEmpty()) {
			return;
		}

		mUserGender = userGender;
	}

	public String getUserNick() {
		return mUserNick;
	}

	public void setUserNick(String userNick) {
		if (userNick == null || userNick.isEmpty()) {
			return;
		}

		mUserNick = userNick;
	}

	public int getUserAge() {
		return mUserAge;
	}

	/**
	 * -1 means unset; clear() restores -1.
	 */
	public void setUserAge(int userAge) {
		mUserAge = userAge;
	}

	/**
	 * Storage is read at most once per construction or clear(), and only while the field is null
	 * or empty. For example, if setUtmSource("a") runs before the first read, "a" is returned and
	 * storage is not read. If the value is empty on the first read, storage is read and the flag
	 * drops to false, so a later empty value stays empty.
	 */
	public String getUtmSource() {
		if (mIsNotGetUtmSource) {
			if (mUtmSource == null || mUtmSource.length() < 1) {
				mUtmSource = mSharedUtil.getUtmSource();
				mIsNotGetUtmSource = false;
			}
		}
		return mUtmSource;
	}

	/**
	 * Stores any value, including null or empty, in both the field and SharedUtil.
	 */
	public void setUtmSource(String utmSource) {
		mUtmSource = utmSource;
		mSharedUtil.putUtmSource(mUtmSource);
	}

	// Facebook 광고 유입 정보 저장
	public String getFbSource() {return mSharedUtil.getFbSource();}

	/**
	 * Attribution value kept only in SharedUtil, with no in-memory copy.
	 */
	public void setFbSource(String fbSource) {mSharedUtil.putFbSource(fbSource);}

	/**
	 * Unlike getUtmSource, this reads storage again every time the cached value is null or empty.
	 */
	public String getUtmCampaign() {
		if (mUtmCampaign == null || mUtmCampaign.length() < 1) {
			mUtmCampaign = mSharedUtil.getUtmCampaign();
		}
		return mUtmCampaign;
	}

	public void setUtmCampaign(String utmCampaign) {
		mUtmCampaign = utmCampaign;
		mSharedUtil.putUtmCampaign(mUtmCampaign);
	}

	/**
	 * Returns the in-memory value, or else the stored one. If neither exists it returns the
	 * internal language without caching it here; for example, with nothing stored and a default
	 * locale of "en_US", it returns "en".
	 */
	public String getExternalLanguage() {
		if (mExternalLanguage == null || mExternalLanguage.isEmpty()) {
			mExternalLanguage = SharedUtil.getInstance().getExternalLanguage();

			if (mExternalLanguage == null || mExternalLanguage.isEmpty()) {
				return getInternalLanguage();
			}
		}

		return mExternalLanguage;
	}

	/**
	 * Derives the internal language in this order: an in-memory external language, then a stored
	 * one, then the device default locale. For example, a stored "zh-TW" gives "zh-HK".
	 */
	public String getInternalLanguage() {
		if (mInternalLanguage == null || mInternalLanguage.isEmpty()) {
			if (mExternalLanguage == null || mExternalLanguage.isEmpty()) {
				mExternalLanguage = SharedUtil.getInstance()
						.getExternalLanguage();

				if (mExternalLanguage == null || mExternalLanguage.isEmpty()) {
					// default language
					// Locale : ko, zh-CN
					setInternalLanguage(Locale.getDefault().toString());
				} else {
					setInternalLanguage(mExternalLanguage);
				}
			} else {
				setInternalLanguage(mExternalLanguage);
			}
		}
		return mInternalLanguage;
	}

	/**
	 * Logs the input before checking it, then ignores null or empty values. A valid value is
	 * persisted, drops the cached Accept-Language and recomputes the internal language.
	 */
	public void setExternalLanguage(String language) {
		SelvasLog.d(TAG, "[setExternalLanguage] language : " + language);

		if (language == null || language.isEmpty()) {
			return;
		}

		mExternalLanguage = language;
		SharedUtil.getInstance().putExternalLanguage(mExternalLanguage);

		mAcceptLanguage = null;
		setInternalLanguage(language);
	}

	/**
	 * Normalises a language tag by lowercasing it first. Any tag containing "zh" becomes "zh-HK"
	 * if it also has "tw", "hk" or "hant", and "zh-CN" otherwise. "in_ID" becomes "id". Any other
	 * tag is cut to its first two characters, so "ko-KR" gives "ko" and "fil" gives "fi". Returns
	 * null on empty input and leaves the field unchanged.
	 */
	private String setInternalLanguage(String language) {
		if (language == null || language.isEmpty()) {
			return null;
		}

		String tempLang = language.toLowerCase();

		// Matches "zh" anywhere in the tag, so "zh-Hant-TW" becomes "zh-hant-tw" and maps to
		// "zh-HK".
		if (tempLang.contains("zh")) {
			if (tempLang.contains("tw") || tempLang.contains("hk")
					|| tempLang.contains("hant")) {
				mInternalLanguage = "zh-HK";
			} else {
				mInternalLanguage = "zh-CN";
			}
		} else if (tempLang.equalsIgnoreCase("in_id")) { // For language of Indonesia
			mInternalLanguage = "id";
		} else {
			// Keeps only the first two characters, which drops region and script parts such as
			// "_US" or "-KR".
			if (tempLang.length() > 2) {
				mInternalLanguage = tempLang.substring(0, 2);
			} else {
				mInternalLanguage = tempLang;
			}
		}

		return mInternalLanguage;
	}

	/*===============================================
            getCountry
            - 저장된 국가를 가져오고, 없으면 단말 정보로 설정한다.
         ===============================================*/
	public String getCountry() {

		// Only null triggers loading. If storage holds an empty value, setCountry(null) derives
		// one, and the result is "none" at worst, so this load runs once per construction or
		// clear().
		if (mCountry == null) {
			mCountry = SharedUtil.getInstance().getCountry();

			if (mCountry == null || mCountry.length() < 1) {
				setCountry(null);
			}		
		}

		return mCountry;
	}

	/*===============================================
                    setCountry
                    - 국가를 세팅한다.
    	 ===============================================*/
	// country	- null 	: mcc 또는 단말 국가로 결정
	// 	  	- 국가값	: 새로운 값 삽입
	public void setCountry(String country) {

		// The context is fetched on both branches but is used only when deriving a country.
		Context applicationContext = InternalContext.getInstance().getApplicationContext();
		SharedUtil sharedUtil = SharedUtil.getInstance();

		if(country == null || country.length() < 1){

			// derived anew: the country in memory is no source
			mCountry = null;
			// Derivation order: operator MCC first, then the device country, then the literal
			// "none".
			OperatorData operatorData = DeviceUtils.getMccCode(applicationContext);
			if (operatorData != null) {
				mCountry = convertMCCtoCountryCode(operatorData.getMcc());
			}

			if (mCountry == null || mCountry.length() < 1) {
				// IF FAILED, TRY TO USE DEFAULT LOCALE
				mCountry = DeviceUtils.getDeviceCountry(applicationContext);
			}

			// A blank or one-character result such as " " also falls back to "none".
			if(mCountry == null || mCountry.trim().length() < 2){
				mCountry = "none";
			}

			// A derived country is stored only while the in-memory user id is non-empty. This
			// reads the field, not getUserId, so a stored id that has not been loaded yet does not
			// count.
			if (!TextUtils.isEmpty(mUserId)) {
				sharedUtil.putCountry(mCountry);
			}
		}else {
			// An explicit country is stored whether or not a user id is set.
			mCountry = country;
			sharedUtil.putCountry(mCountry);
		}
		// the header carries the country, so it is built anew
		mAcceptLanguage = null;
	}

	/*===============================================
                    getAcceptLanguage
                    - Http header 에 쓰이는 Accept-Language 를 세팅한다.
                    - ex) ko-KR
    	 ===============================================*/
	public String getAcceptLanguage() {

		// Built once and cached until setExternalLanguage, setCountry or clear() resets it. For
		// example, an internal language of "ko" and a country of "KR" give "ko-KR". With no
		// resolvable country the result becomes "ko-none".
		if (mAcceptLanguage == null) {
			// This call may run getInternalLanguage and getCountry, and either can derive and
			// persist values the first time.
			mAcceptLanguage = getInternalLanguage() + "-" + getCountry();
		}

		return mAcceptLanguage;
	}

	/*===============================================
                    convertMCCtoCountryCode
                    - mcc 값을 받아 국가코드를 반환한다.
                    - ex) KR
    	 ===============================================*/
	// mcc : MOBILE COUNTRY CODE
	private String convertMCCtoCountryCode(String mcc) {

		// A null or empty code returns null, as does any code not listed, which sends setCountry
		// on to the device country.
		if (TextUtils.isEmpty(mcc)) {
			return null;
		}
		// For example, an MCC of "450" gives "KR" and setCountry stores that value.
		if ("450".equals(mcc)) {
			return "KR";
		}
		if ("440".equals(mcc)) {
			return "JP";
		}
		if ("460".equals(mcc)) {
			return "CN";
		}
		// Some countries accept several codes; "311" and "316" both give "US".
		if ("310".equals(mcc) || "311".equals(mcc) || "312".equals(mcc)
				|| "313".equals(mcc) || "316".equals(mcc)) {
			return "US";
		}
		if ("452".equals(mcc)) {
			return "VN";
		}
		if ("454".equals(mcc)) {
			return "HK";
		}
		if ("466".equals(mcc)) {
			return "TW";
		}
		// Both "404" and "405" map to "IN".
		if ("404".equals(mcc) || "405".equals(mcc)) {
			return "IN";
		}
		if("530".equals(mcc)) {
			return "NZ";
		}
		if ("302".equals(mcc)) {
			return "CA";
		}
		if ("425".equals(mcc)) {
			return "IL";
		}
		if ("401".equals(mcc)) {
			return "KZ";
		}
		if ("212".equals(mcc)) {
			return "MC";
		}
		if ("293".equals(mcc)) {
			return "SI";
		}
		if ("338".equals(mcc)) {
			return "JM";
		}
		if ("250".equals(mcc)) {
			return "RU";
		}
		// Both "234" and "235" map to "GB".
		if ("234".equals(mcc) || "235".equals(mcc)) {
			return "GB";
		}
		if ("262".equals(mcc)) {
			return "DE";
		}
		if ("204".equals(mcc)) {
			return "NL";
		}
		// Both "208" and "340" map to "FR".
		if ("208".equals(mcc) || "340".equals(mcc)) {
			return "FR";
		}
		if ("213".equals(mcc)) {
			return "AD";
		}
		if ("214".equals(mcc)) {
			return "ES";
		}
		if ("216".equals(mcc)) {
			return "HU";
		}
		if ("218".equals(mcc)) {
			return "BA";
		}
		if ("219".equals(mcc)) {
			return "HR";
		}
		if ("220".equals(mcc)) {
			return "RS";
		}
		if ("222".equals(mcc)) {
			return "IT";
		}
		if ("225".equals(mcc)) {
			return "VA";
		}
		if ("226".equals(mcc)) {
			return "RO";
		}
		if ("228".equals(mcc)) {
			return "CH";
		}
		if ("230".equals(mcc)) {
			return "CZ";
		}
		if ("231".equals(mcc)) {
			return "SK";
		}
		if ("232".equals(mcc)) {
			return "AT";
		}
		if ("238".equals(mcc)) {
			return "DK";
		}
		if ("240".equals(mcc)) {
			return "SE";
		}
		if ("242".equals(mcc)) {
			return "NO";
		}
		if ("244".equals(mcc)) {
			return "FI";
		}
		if ("246".equals(mcc)) {
			return "LT";
		}
		if ("247".equals(mcc)) {
			return "LV";
		}
		if ("248".equals(mcc)) {
			return "EE";
		}
		if ("255".equals(mcc)) {
			return "UA";
		}
		if ("257".equals(mcc)) {
			return "BY";
		}
		if ("259".equals(mcc)) {
			return "MD";
		}
		if ("260".equals(mcc)) {
			return "PL";
		}
		if ("266".equals(mcc)) {
			return "GI";
		}
		if ("268".equals(mcc)) {
			return "PT";
		}
		if ("270".equals(mcc)) {
			return "LU";
		}
		if ("272".equals(mcc)) {
			return "IE";
		}
		if ("274".equals(mcc)) {
			return "IS";
		}
		if ("276".equals(mcc)) {
			return "AL";
		}
		if ("278".equals(mcc)) {
			return "MT";
		}
		if ("280".equals(mcc)) {
			return "CY";
		}
		if ("282".equals(mcc)) {
			return "GE";
		}
		if ("283".equals(mcc)) {
			return "AM";
		}
		if ("284".equals(mcc)) {
			return "BG";
		}
		if ("286".equals(mcc)) {
			return "TR";
		}
		if ("288".equals(mcc)) {
			return "FO";
		}
		if ("289".equals(mcc)) {
			return "GE";
		}
		if ("290".equals(mcc)) {
			return "GL";
		}
		if ("292".equals(mcc)) {
			return "SM";
		}
		if ("294".equals(mcc)) {
			return "MK";
		}
		if ("295".equals(mcc)) {
			return "LI";
		}
		if ("297".equals(mcc)) {
			return "ME";
		}
		if ("308".equals(mcc)) {
			return "PM";
		}
		if ("330".equals(mcc)) {
			return "PR";
		}
		if ("334".equals(mcc)) {
			return "MX";
		}
		if ("342".equals(mcc)) {
			return "BB";
		}
		if ("344".equals(mcc)) {
			return "AG";
		}
		if ("346".equals(mcc)) {
			return "KY";
		}
		if ("348".equals(mcc)) {
			return "VG";
		}
		if ("350".equals(mcc)) {
			return "BM";
		}
		if ("352".equals(mcc)) {
			return "GD";
		}
		if ("354".equals(mcc)) {
			return "MS";
		}
		if ("356".equals(mcc)) {
			return "KN";
		}
		if ("358".equals(mcc)) {
			return "LC";
		}
		if ("360".equals(mcc)) {
			return "VC";
		}
		if ("362".equals(mcc)) {
			return "AN";
		}
		if ("363".equals(mcc)) {
			return "AW";
		}
		if ("364".equals(mcc)) {
			return "BS";
		}
		if ("365".equals(mcc)) {
			return "AI";
		}
		if ("366".equals(mcc)) {
			return "DM";
		}
		if ("368".equals(mcc)) {
			return "CU";
		}
		if ("370".equals(mcc)) {
			return "DO";
		}
		if ("372".equals(mcc)) {
			return "HT";
		}
		if ("374".equals(mcc)) {
			return "TT";
		}
		if ("376".equals(mcc)) {
			return "TC";
		}
		if ("400".equals(mcc)) {
			return "AZ";
		}
		if ("402".equals(mcc)) {
			return "BT";
		}
		if ("410".equals(mcc)) {
			return "PK";
		}
		if ("412".equals(mcc)) {
			return "AF";
		}
		if ("413".equals(mcc)) {
			return "LK";
		}
		if ("414".equals(mcc)) {
			return "MM";
		}
		if ("415".equals(mcc)) {
			return "LB";
		}
		if ("416".equals(mcc)) {
			return "JO";
		}
		if ("417".equals(mcc)) {
			return "SY";
		}
		if ("418".equals(mcc)) {
			return "IQ";
		}
		if ("419".equals(mcc)) {
			return "KW";
		}
		if ("420".equals(mcc)) {
			return "SA";
		}
		if ("421".equals(mcc)) {
			return "YE";
		}
		if ("422".equals(mcc)) {
			return "OM";
		}
		if ("424".equals(mcc)) {
			return "AE";
		}
		if ("426".equals(mcc)) {
			return "BH";
		}
		if ("427".equals(mcc)) {
			return "QA";
		}
		if ("428".equals(mcc)) {
			return "MN";
		}
		if ("429".equals(mcc)) {
			return "NP";
		}
		if ("432".equals(mcc)) {
			return "IR";
		}
		if ("434".equals(mcc)) {
			return "UZ";
		}
		if ("436".equals(mcc)) {
			return "TJ";
		}
		if ("437".equals(mcc)) {
			return "KG";
		}
		if ("438".equals(mcc)) {
			return "TM";
		}
		if ("455".equals(mcc)) {
			return "MO";
		}
		if ("456".equals(mcc)) {
			return "KH";
		}
		if ("457".equals(mcc)) {
			return "LA";
		}
		if ("467".equals(mcc)) {
			return "KP";
		}
		if ("470".equals(mcc)) {
			return "BD";
		}
		if ("472".equals(mcc)) {
			return "MV";
		}
		if ("502".equals(mcc)) {
			return "MY";
		}
		if ("505".equals(mcc)) {
			return "AU";
		}
		if ("510".equals(mcc)) {
			return "ID";
		}
		if ("514".equals(mcc)) {
			return "TL";
		}
		if ("515".equals(mcc)) {
			return "PH";
		}
		if ("520".equals(mcc)) {
			return "TH";
		}
		if ("525".equals(mcc)) {
			return "SG";
		}
		if ("528".equals(mcc)) {
			return "BN";
		}
		if ("536".equals(mcc)) {
			return "NR";
		}
		if ("537".equals(mcc)) {
			return "PG";
		}
		if ("539".equals(mcc)) {
			return "TO";
		}
		if ("540".equals(mcc)) {
			return "SB";
		}
		if ("541".equals(mcc)) {
			return "VU";
		}
		if ("542".equals(mcc)) {
			return "FJ";
		}
		if ("544".equals(mcc)) {
			return "AS";
		}
		if ("545".equals(mcc)) {
			return "KI";
		}
		if ("546".equals(mcc)) {
			return "NC";
		}
		if ("547".equals(mcc)) {
			return "PF";
		}
		if ("548".equals(mcc)) {
			return "CK";
		}
		if ("549".equals(mcc)) {
			return "WS";
		}
		if ("550".equals(mcc)) {
			return "FM";
		}
		if ("551".equals(mcc)) {
			return "MH";
		}
		if ("552".equals(mcc)) {
			return "PW";
		}
		if ("553".equals(mcc)) {
			return "TV";
		}
		if ("555".equals(mcc)) {
			return "NU";
		}
		if ("602".equals(mcc)) {
			return "EG";
		}
		if ("603".equals(mcc)) {
			return "DZ";
		}
		if ("604".equals(mcc)) {
			return "MA";
		}
		if ("605".equals(mcc)) {
			return "TN";
		}
		if ("606".equals(mcc)) {
			return "LY";
		}
		if ("607".equals(mcc)) {
			return "GM";
		}
		if ("608".equals(mcc)) {
			return "SN";
		}
		if ("609".equals(mcc)) {
			return "MR";
		}
		if ("610".equals(mcc)) {
			return "ML";
		}
		if ("611".equals(mcc)) {
			return "GN";
		}
		if ("612".equals(mcc)) {
			return "CI";
		}
		if ("613".equals(mcc)) {
			return "BF";
		}
		if ("614".equals(mcc)) {
			return "NE";
		}
		if ("615".equals(mcc)) {
			return "TG";
		}
		if ("616".equals(mcc)) {
			return "BJ";
		}
		if ("617".equals(mcc)) {
			return "MU";
		}
		if ("618".equals(mcc)) {
			return "LR";
		}
		if ("619".equals(mcc)) {
			return "SL";
		}
		if ("620".equals(mcc)) {
			return "GH";
		}
		if ("621".equals(mcc)) {
			return "NG";
		}
		if ("622".equals(mcc)) {
			return "TD";
		}
		if ("623".equals(mcc)) {
			return "CF";
		}
		if ("624".equals(mcc)) {
			return "CM";
		}
		if ("625".equals(mcc)) {
			return "CV";
		}
		if ("626".equals(mcc)) {
			return "ST";
		}
		if ("627".equals(mcc)) {
			return "GQ";
		}
		if ("628".equals(mcc)) {
			return "GA";
		}
		if ("629".equals(mcc)) {
			return "CG";
		}
		if ("630".equals(mcc)) {
			return "CD";
		}
		if ("631".equals(mcc)) {
			return "AO";
		}
		if ("632".equals(mcc)) {
			return "GW";
		}
		if ("633".equals(mcc)) {
			return "SC";
		}
		if ("634".equals(mcc)) {
			return "SD";
		}
		if ("635".equals(mcc)) {
			return "RW";
		}
		if ("636".equals(mcc)) {
			return "ET";
		}
		if ("637".equals(mcc)) {
			return "SO";
		}
		if ("638".equals(mcc)) {
			return "DJ";
		}
		if ("639".equals(mcc)) {
			return "KE";
		}
		if ("640".equals(mcc)) {
			return "TZ";
		}
		if ("641".equals(mcc)) {
			return "UG";
		}
		if ("642".equals(mcc)) {
			return "BI";
		}
		if ("643".equals(mcc)) {
			return "MZ";
		}
		if ("645".equals(mcc)) {
			return "ZM";
		}
		if ("646".equals(mcc)) {
			return "MG";
		}
		if ("647".equals(mcc)) {
			return "RE";
		}
		if ("648".equals(mcc)) {
			return "ZW";
		}
		if ("649".equals(mcc)) {
			return "NA";
		}
		if ("650".equals(mcc)) {
			return "MW";
		}
		if ("651".equals(mcc)) {
			return "LS";
		}
		if ("652".equals(mcc)) {
			return "BW";
		}
		if ("653".equals(mcc)) {
			return "SZ";
		}
		if ("654".equals(mcc)) {
			return "KM";
		}
		if ("655".equals(mcc)) {
			return "ZA";
		}
		if ("657".equals(mcc)) {
			return "ER";
		}
		if ("659".equals(mcc)) {
			return "SS";
		}
		if ("702".equals(mcc)) {
			return "BZ";
		}
		if ("704".equals(mcc)) {
			return "GT";
		}
		if ("706".equals(mcc)) {
			return "SV";
		}
		if ("708".equals(mcc)) {
			return "HN";
		}
		if ("710".equals(mcc)) {
			return "NI";
		}
		if ("712".equals(mcc)) {
			return "CR";
		}
		if ("714".equals(mcc)) {
			return "PA";
		}
		if ("716".equals(mcc)) {
			return "PE";
		}
		if ("722".equals(mcc)) {
			return "AR";
		}
		if ("724".equals(mcc)) {
			return "BR";
		}
		if ("730".equals(mcc)) {
			return "CL";
		}
		if ("732".equals(mcc)) {
			return "CO";
		}
		if ("734".equals(mcc)) {
			return "VE";
		}
		if ("736".equals(mcc)) {
			return "BO";
		}
		if ("738".equals(mcc)) {
			return "GY";
		}
		if ("740".equals(mcc)) {
			return "EC";
		}
		if ("744".equals(mcc)) {
			return "PY";
		}
		if ("746".equals(mcc)) {
			return "SR";
		}
		if ("748".equals(mcc)) {
			return "UY";
		}

		// Any unmatched code ends here; setCountry then tries DeviceUtils.getDeviceCountry and
		// finally "none".
		return null;
	}
}
