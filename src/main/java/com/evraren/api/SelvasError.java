package com.evraren.api;

/**
 * Codes from 1000 upward come from the hub server's responses. The smaller and negative ones are
 * raised by the SDK itself.
 */
public class SelvasError {

    /*
    HUB HTTP Error Code
    */
    public static final int RESULT_CODE_SUCCESS							    = 1000;
    public static final int RESULT_CODE_ERROR_LOGIN_FAIL					= 5001;
    public static final int RESULT_CODE_ERROR_INTERNAL					    = 3000;
    public static final int RESULT_CODE_ERROR_INVALID_TOKEN				    = 3400;
    public static final int RESULT_CODE_ERROR_EXPIRED_TOKEN				    = 3401;

    public static final int RESULT_CODE_ERROR_INVALID_RECOMMEND_CODE        = 5500; // Invalid Recommend Code
    public static final int RESULT_CODE_ERROR_ALREADY_REWARD                = 5502; // Already Reward
    public static final int RESULT_CODE_ERROR_CREATE_SHORT_URL              = 6009; // Create short URL error

    public static final int RESULT_CODE_NOT_EXIST_DEVICE_INFO               = 5105; // 디바이스 정보를 얻을수 없음.
    public static final int RESULT_CODE_CONNECTED_OTEHR_SELVAS_ACCOUNT 	    = 5410; // 이미 다른 계정과 연결되어 있음
    public static final int RESULT_CODE_NOT_MATCH_GOOGLE_ACCOUNT 		    = 5411; // 해당 계정과 세션 정보가 매치되지 않음, 다른 계정에 이미 로그인 되어있음.

    /*
    SDK Error Code
    */

    public static final int SE_HTTP_ERROR                               = 600; // Http Error Code(and HttpStatus)
    public static final int SE_JSON_PARSE_ERROR                         = 40;  // JSON Parse Error
    /**
     * Negative, so it cannot collide with HTTP statuses or server result codes; SE_HOST_NOT_FOUND
     * uses -1001 in the same way.
     */
    public static final int SE_TIMEOUT                                  = -1000; // App Error Time out status
    public static final int SE_USER_LOGIN_CANCELED                      = 901; // 유저에 의해 인증(Login, Join) 과정이 중지 되었습니다.
    public static final int SE_PARAMETER_INVALID                        = 902; // Parameter Value Invalid
    public static final int SE_SEND_SMS_FAILED                          = 903; // SMS 발송 실패
    public static final int UNKNOWN                                     = 904;
    /* General */
    public static final int SE_CANCELE_REQUEST                          = 906;
    public static final int SE_SELVAS_NOT_IMPLEMENT                     = 908;
    public static final int SE_XMPP_NOT_LOGIN                           = 910;
    public static final int SE_XMPP_EXCEPTION                           = 911;
    public static final int SE_SELVAS_NOT_NEW_ACCOUNT                   = 912;
    /* PolicyProvider */
    public static final int SE_BLOCKED_DEVICE                           = 950;
    public static final int SE_SELVAS_CRACKED_APP                       = 954;
    public static final int SE_SELVAS_NOT_AVAILABLE_GOOGLE_SERVICE      = 955;
    public static final int SE_SELVAS_NOT_SIGN_IN_GOOGLE_PLAY_GAMES     = 956;
    public static final int SE_SELVAS_NOT_LOG_IN_FACEBOOK               = 957;
    /* InApp Billing */
    public static final int SE_USIM_NOT_AVAILABE                        = 900;
    public static final int SE_SELVAS_IAB_NOT_INIT                      = 951;
    public static final int SE_SELVAS_PROCESSING_PURCHASE               = 960;
    public static final int SE_SELVAS_NEED_CONSUME                      = 958;

    /**
     * Base values that platform-specific codes are offset from; the codes near them sit in
     * separate ranges.
     */
    public static final int SE_SELVAS_GOOGLE_IAB_BASE_ERROR             = 800;
    public static final int SE_SELVAS_GOOGLE_PLAY_GAMES_BASE_ERROR      = 30000;
    public static final int SE_SELVAS_GOOGLE_PLAY_GAMES_USER_CANCELED   = 113;
    /**
     * Shares its range with other small values, so callers have to know which source produced a
     * code before reading it.
     */
    public static final int SE_SELVAS_DUPLICATE_PURCHASE                = 204;

    /* StorageService and Message */
    public static final int SE_INVALID_NUMBER                           = 907;
    public static final int SE_SELVAS_HAS_NOT_RECOMMEND_CODDE           = 913; /* 이미 추천인 입력을 했다. */

    /* Google Play Games */
    public static final int SE_SELVAS_GP_NOT_INIT                       = 952;

    /* ETC(NOT Error Code) */
    public static final int SE_HOST_NOT_FOUND                        = -1001;
    public static final int SE_NOT_EXIST_ROOM                        = 909; // 방장이(방이) 나갔을 때.
    public static final int SE_SELVAS_TIMELINE_NOT_INIT              = 953; // 타임라인 테이블이 생성되어 있지 않을때.
}
