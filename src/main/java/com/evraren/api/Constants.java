/*
 * Holds the hub server base URL and builds full request URLs from it. The base URL is a static
 * field that setHubSrvType or setHubSrvDomain can fill before getInstance first builds the
 * singleton. On that first call, the constructor either loads a stored domain when none was set,
 * or saves the set one through SharedUtil. ApiURL supplies one path per endpoint, which getApiUrl
 * and the getUrl overloads append to the base. The is* checks classify the current server by
 * substrings of the base URL, and changeToELBDomain can later swap the base for another host.
 */
package com.evraren.api;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.util.SharedUtil;

public class Constants {
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String SELVAS_HUB_RESULT    = "result";
    public static final String SELVAS_HUB_EXCEPTION = "exception";
    public static final String SELVAS_HUB_ERROR     = "error";

    /**
     * Shared base URL, including scheme and optional port, with no trailing slash, since every
     * ApiURL path begins with "/". It stays null until a setter runs or the constructor loads a
     * stored domain, and every URL builder and server check reads it.
     */
    private static String mHubServerUrl;
    /**
     * Only stored by setIsMultiLang and returned by getIsMultiLang; nothing else in this class
     * reads it.
     */
    private static boolean isMultiLang;
    private static Constants sInstance = null;

    /**
     * Cached result of isHttps, where null means not yet computed. Once set it is never
     * recomputed, so a later change of the base URL, for example by changeToELBDomain, does not
     * change it.
     */
    private  Boolean mIsHttps = null;
    /**
     * Index into CONTEXT_VER. Nothing in this class changes it from 0, so getContextVersion and
     * getUrl(String, String) always use "v1".
     */
    private int HUB_VER_IDX = 0;
    private String[] CONTEXT_VER = {"v1", "v2"};

    public enum Region {
        CHINA,
        GLOBAL
    }
    /**
     * Each constant carries a path that getApiUrl appends to the base URL. Paths are not unique:
     * EXTERNAL_RECIPT_URL, ALIPAY_RECEIPT_URL and IDS_PURCHASE_INVENTORY_URL all map to
     * "/account/iap/v1/receipt", and SET_FRIEND_CONTACTS and GET_GAME_FRIENDS share
     * "/account/idp/v1/friend". The constant, not the path, tells these calls apart.
     */
    public enum ApiURL {
        EXTERNAL_CHECK_URL		("/account/idp/v1/m/auth/external/check"),

        SERVER_TIME_CHECK_URL    ("/account/idp/v1/api/timecheck"),

        QUERY_FRIEND_CONTACTS        ("/account/idp/v1/friend/user"),

        SET_FRIEND_CONTACTS          ("/account/idp/v1/friend"),

        GET_APP_FRIENDS    	         ("/account/idp/v1/friend/app"),

        GET_GAME_FRIENDS             ("/account/idp/v1/friend"),

        GET_FRIEND_REQUEST_LIST      ("/account/idp/v1/friend/invite/list"),

        REQUEST_GAME_FRIEND          ("/account/idp/v1/friend/invite"),

        ACCEPT_FRIEND                ("/account/idp/v1/friend/accept"),

        REFUSE_FRIEND                ("/account/idp/v1/friend/refuse"),

        LOGIN_URL					("/account/idp/v1/m/auth/login"),
        LOGIN_URL_2					("/account/idp/v1/m/auth2/login"),
        LOGINEX_URL					("/account/idp/v1/m/auth/loginEx"),
        LOGINEX_URL_2				("/account/idp/v1/m/auth2/loginEx"),
        LOGINEX_URL_2_CODE			("/account/idp/v1/m/auth2/loginEx/acode"),
        CHECK_LOGINEX_2_URL			("/account/idp/v1/m/auth2/check"),
        UPDATE_LOGINEX_2_URL		("/account/idp/v1/m/auth2/check/update"),
        CHANGE_UDID_URL				("/account/idp/v1/m/auth/change"),

        REGIST_URL	                ("/account/idp/v1/m/auth/regist"),
        REGIST_CODE_URL	            ("/account/idp/v1/m/auth/regist/code"),
        REGIST_NICKNAME_URL	        ("/account/idp/v1/m/auth/regist/nickname"),
        LOGIN_DETAIL_URL            ("/account/idp/v1/m/auth/login_detail"),
        EMAIL_URL                   ("/account/idp/v1/m/auth/email"),
        EXTERNAL_STATUS_URL         ("/account/idp/v1/m/auth/external/status_ex"),
        EXTERNAL_REGIST_URL         ("/account/idp/v1/m/auth/external/regist"),
        EXTERNAL_REGIST2_URL        ("/account/idp/v1/m/auth/external/regist2"),
        OLD_USER_URL                ("/account/idp/v1/m/auth/olduser"),
        CRC_CHECK_URL               ("/account/idp/v1/m/auth/crc/checkEx"),
        EMAIL_LOGIN_URL             ("/account/idp/v1/auth/login"),
        JOIN_EMAIL_URL              ("/account/idp/v1/auth/join"),
        JOIN_DETAIL_URL             ("/account/idp/v1/auth/join_detail"),
        REFRESH_URL                 ("/account/idp/v1/auth/refresh"),
        LOGOUT_URL                  ("/account/idp/v1/auth/logout"),
        PROFILE_PAGE_URL            ("/account/idp/v1/modify"),
        USER_INFO_URL               ("/account/idp/v1/modify/userinfo"),
        VERIFY_URL                  ("/account/idp/v1/m/auth2/verify"),
        MODIFY_NICK_URL             ("/account/idp/v1/modify/nickname"),
        SET_NICKNAME_CH_URL         ("/account/idp/v1/modify/nicknameCh"),
        CHECK_WHITE_LIST_URL        ("/account/idp/v1/modify/nicknameCh/white"),
        PROFILE_PIC_UPLOAD_URL      ("/account/idp/v1/modify/userinfo/picture"),
        PROFILE_PIC_REMOVE_URL	    ("/account/idp/v1/modify/userinfo/picture/remove"),
        UNREGISTER_URL              ("/account/idp/v1/leave"),
        LIMIT_DATE_URL               ("/account/idp/v1/leave/limitdate"),
        REGIST_SOCIAL_ID_URL         ("/account/idp/v1/friend/social"),
        INVITATION_URL               ("/account/idp/v1/reward/url/invitation"),
        REWARD_CODE_URL              ("/account/idp/v1/reward/code"),
        REWARD_CHECK_URL             ("/account/idp/v1/reward/check"),
        GET_SMS_AUTH_CODE_URL        ("/account/idp/v1/message/sendcode"),
        VERIFY_SMS_AUTH_CODE_URL     ("/account/idp/v1/message/verifycode"),
        PURCHASE_LOG_URL			 ("/account/iap/v1/purchase/logs"),
		GET_NOTICE_URL				 ("/account/idp/v1/board/notice"),
        GET_LAST_ARTICLE_TIME        ("/account/idp/v1/board/article/lasttime"),
        GET_BANNER_URL               ("/account/idp/v1/event/banner/list"),
        GET_BANNER_2_URL             ("/account/idp/v1/event/banner/list2"),
        GET_BANNER_3_URL             ("/account/idp/v1/event/banner/list3"),
        GET_BANNER_EX_URL            ("/account/idp/v1/event/banner/listEx"),

        /**
         * Some paths, like this one, lack the "/account" prefix but are still joined to the same
         * base URL.
         */
        FIND_RECOMMEND_CODE_RULE_URL ("/get_sms_code_rule"),

        GET_LAST_CLAN_ARTICLE_TIME	 ("/account/idp/v1/clan/board/article/lasttime"),
        GET_TIMELINE_CATEGORY        ("/account/idp/v1/clan/timeline/category"),
        GET_TIMELINE_LIST            ("/account/idp/v1/clan/timeline/article/list"),
        REGIST_TIMELINE              ("/account/idp/v1/clan/timeline/article/regist"),
        GET_LAST_TIMELINE_TIME     	 ("/account/idp/v1/clan/timeline/article/lasttime"),
        GET_TIMELINE_DOMAIN          ("/images/chat_domain.html"),
        GET_MAX_ROOM_MEMBERS         ("/get_channel_max_user"),
        INSPECT_SYSTEM_URL           ("/account/idp/v1/popup/system"),
   	FAILURE_MONITORING_URL       ("/monitor/v1/checkPolicy"),

        QIHOO_LOGIN_URL				 ("/account/idp/v1/m/auth/360/login"),
    	EXTERNAL_RECIPT_URL			 ("/account/iap/v1/receipt"),
    	REGIST_RECIPT_URL			 ("/account/iap/v1/receipt/regist"),
    	GET_RECIPTS_URL				 ("/account/iap/v1/receipt/list"),
    	TRANSACTION_URL				 ("/account/iap/v1/transaction"),
    	FINISH_TRANSACTION_URL		 ("/account/iap/v1/transaction/finish"),
    	QIHOO_PAY_CALLBACK           ("/account/iap/v1/receipt/callback/360"),
    	ND_PAY_CALLBACK              ("/account/iap/v1/receipt/callback/91"),

    	FRIENDS_EX_PHONE_INFO        ("/account/idp/v1/friendEx/phone/info"),
        FRIENDS_EX_PHONE_CHECK       ("/account/idp/v1/friendEx/phone/check"),
		FRIENDS_EX_PHONE_REGIST      ("/account/idp/v1/friendEx/phone/regist"),
		FRIENDS_EX_PHONE_COUNT       ("/account/idp/v1/friendEx/phone/count"),
		FRIENDS_EX_PHONE             ("/account/idp/v1/friendEx/phone"),
		FRIENDS_EX_PHONE_SEARCH      ("/account/idp/v1/friendEx/phone/search"),

		DEVICE_INFO_AGREE_PAGE		 ("/account/idp/v1/m/auth/agree"),
		REGISTER_PUSH_ID             ("/account/idp/v1/push/regist"),
		REGISTER_PUSH_ID_EX          ("/account/idp/v1/push/registerPushIDEx"),
		REGISTER_PUSH_ID_EX2         ("/account/idp/v1/push/registerPushIDEx2"),
	    GET_PUSH_ID_LIST             ("/account/idp/v1/push/getPushIDList"),
		GET_COUNTRY_LIST_URL         ("/account/idp/v1/api/country"),
		SEND_MESSAGE                 ("/account/idp/v1/push/sendMessage"),

		// vstore
		VSTORE_PURCHASE				 ("/vstore/v1/purchase"),
    	VSTORE_PRODUCTS				 ("/vstore/v1/products"),
    	VSTORE_CHARGE				 ("/vstore/v1/charge"),

   		ANALYTICS_LOG_URL			 ("/statistics/v1/logs"),
    	ANALYTICS_LOG_EX_URL		 ("/statistics/v1/logsEx"),
    	ANALYTICS_LOG_EX_MULTI_URL	 ("/statistics/v1/logsEx_multi"),
    	STATISTICS_LOG_V3_URL        ("/statistics/v1/3/logs/client"),
    	CRASH_LOG_URL                ("/statistics/v1/3/logs/crash"),

    	ALIPAY_PURCHASE_URL          ("/account/iap/v1/alipay/api"),
    	ALIPAY_RECEIPT_URL           ("/account/iap/v1/receipt"),
    	GREY_MARKET_PRODUCT          ("/account/iap/v1/grey/product"),

		EXECUTE_FROM_WEB_URL		 ("/account/idp/v1/reward/url/execute"),
		ACTIVATION_CHECK2_URL		 ("/account/idp/v1/popup/activation/check2"),
		CHECK_EXECUTE_FROM_WEB_URL	 ("/account/idp/v1/reward/url/execute/check"),
        LOGIN_POPUP_URL              ("/account/idp/v1/popup/system/login"),
        CHECK_VERSION_URL            ("/account/idp/v1/popup/system/version"),
        LOGIN_POPUP_URL_EX           ("/account/idp/v1/popup/system2/login"),
        CHECK_VERSION_URL_EX         ("/account/idp/v1/popup/system2/version"),

        IDS_PURCHASE_INVENTORY_URL	 ("/account/iap/v1/receipt"),
        IDS_FINISH_TRANSACTION_URL	 ("/account/iap/v1/receipt/finish_transaction"),
        IDS_PURCHASE_CHECK_URL		 ("/account/iap/v1/receipt/check"),

        SESSION_CREATE               ("/statistics/v1/4/logs/session/create"),
        SESSION_MAPPING_USER         ("/statistics/v1/4/logs/session/user"),
        SESSION_ALIVE                ("/statistics/v1/4/logs/session/access"),
        STATISTICS_LOG_V4_URL        ("/statistics/v1/4/logs/client");

    	private final String apiUrl;

    	ApiURL(String apiUrl) {
    		this.apiUrl = apiUrl;
    	}

    	public String getApiURL() {
    		return this.apiUrl;
    	}
    }

    /**
     * Runs only once, on the first getInstance call. If no URL was set beforehand, the stored
     * domain is loaded. If one was set, it is saved only when an application context already
     * exists, so a URL set earlier is used for this run but not persisted.
     */
    private Constants() {
        if (mHubServerUrl == null)
            // Load server domain from SystemPreferences
            mHubServerUrl = SharedUtil.getInstance().getHubServerDomain();
        else if (InternalContext.getInstance().getApplicationContext() != null)
            // Save server domain in SystemPreferences
            SharedUtil.getInstance().putHubServerDomain(mHubServerUrl);
    }

    /**
     * Takes effect only while no base URL is set, so a URL from setHubSrvDomain or an earlier call
     * wins. Calling it after getInstance has run changes the URL in memory without saving it,
     * because saving happens only in the constructor.
     */
    static void setHubSrvType(HUB_SRV srv) {
        if (mHubServerUrl == null) {
            setHubSrvDomain(srv.getSrvURL());
        }
    }

    public static void changeToELBDomain() {
        if ( !SelvasAppInfoClass.getInstance().isFunPlus() ) {
            if (mHubServerUrl.contains("fr-api2")) {
                mHubServerUrl = "https://hub-elb-sea.hub.example";
            } else if (mHubServerUrl.contains("hub-api2")) {
                mHubServerUrl = "https://hub-api2-elb.hub.example";
            }
        }
    }

    /**
     * Null or empty input is ignored and the previous base URL is kept. Any other value overwrites
     * it, unlike setHubSrvType.
     */
    static void setHubSrvDomain(String url) {
        if (url != null && !url.isEmpty()) {
            mHubServerUrl = url;
        }
    }

    static void setIsMultiLang(boolean isMulti) {
        isMultiLang = isMulti;
    }

    public static boolean getIsMultiLang() {
        return isMultiLang;
    }

    public static Constants getInstance() {
        if (sInstance == null) {
            sInstance = new Constants();
        }
        return sInstance;
    }

    /**
     * Matches the substring anywhere in the URL, not only in the host name.
     */
    public boolean isFrAPI2() {
        if (mHubServerUrl == null)
            return false;

        if (mHubServerUrl.contains("fr-api2")) {
            return true;
        }

        return false;
    }

    public boolean isHubAPI2() {
        if (mHubServerUrl == null)
            return false;

        if (mHubServerUrl.contains("hub-api2")) {
            return true;
        }

        return false;
    }

    /**
     * Same substring rule as isFrAPI2, applied to "hub-web-bm"; a null base URL gives false.
     */
    public boolean isBMLive() {
        if (mHubServerUrl == null)
            return false;

        return mHubServerUrl.contains("hub-web-bm");
    }

    /**
     * True whenever "8080" appears anywhere in the base URL, such as a port ":8080".
     */
    public boolean isTest() {
        return mHubServerUrl.contains("8080");
    }

    public boolean isHttps() {
        if (mIsHttps  == null) {
            if (mHubServerUrl == null) {
                throw new IllegalStateException("Do Not Hub Server Selected");
            }

            mIsHttps = mHubServerUrl.contains("https");
        }

        return mIsHttps;
    }

    public String getApiUrl(ApiURL apiUrl) {
        return mHubServerUrl + apiUrl.getApiURL();
    }

    /**
     * Inserts the context version between the two parts without adding separators, so the caller
     * supplies the slashes: getUrl("/a/", "/b") gives base + "/a/v1/b".
     */
    public String getUrl(String api, String url) {
        return mHubServerUrl + api + CONTEXT_VER[HUB_VER_IDX] + url;
    }
    /**
     * Appends url directly to the full endpoint URL, for example a path suffix or query text.
     */
    public String getUrl(ApiURL apiUrl, String url) {
        return getApiUrl(apiUrl) + url;
    }
    public String getUrl(String url) {
        return  mHubServerUrl + url;
    }

    public String getContextVersion() {
        return CONTEXT_VER[HUB_VER_IDX];
    }
}
