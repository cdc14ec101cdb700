package com.evraren.api;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.evraren.internal.SelvasPickerListener;
import com.evraren.internal.SelvasWebUI;
import com.evraren.internal.account.AccountV1;
import com.evraren.internal.account.AccountV2;
import com.evraren.internal.account.AccountV2WithShardId;
import com.evraren.internal.chat.SelvasTimeline;
import com.evraren.internal.chat.SelvasXmppConnectManager;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.event.ISelvasEventPage;
import com.evraren.internal.event.SelvasEventListPage;
import com.evraren.internal.event.SelvasEventManager;
import com.evraren.internal.event.SelvasEventPopupListener;
import com.evraren.internal.fcm.EvraRenFCMManager;
import com.evraren.internal.friends.SelvasFriends;
import com.evraren.internal.friends.SelvasFriendsEX;
import com.evraren.internal.friends.SelvasRegisterRecommendCode;
import com.evraren.internal.friends.SelvasRequestFriends;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.invite.SelvasInvitaion;
import com.evraren.internal.invite.SelvasSNS;
import com.evraren.internal.push.SelvasDateTimeClass;
import com.evraren.internal.push.SelvasLocalPush;
import com.evraren.internal.push.SelvasNotiInfoClass;
import com.evraren.internal.push.SelvasNotiOption;
import com.evraren.internal.push.SelvasPushLEDConf;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.ISelvasStatisticsV2Type;
import com.evraren.internal.statisticsLog.v2.SelvasCrashLog;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.statisticsLog.v2.SelvasUncaughtExceptionHandler;
import com.evraren.internal.system.SelvasSystemPopup;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.OperatorData;
import com.evraren.internal.util.EvraRenFTECache;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;
import com.evraren.login.SignInGooglePlayGame;
import com.evraren.playgames.GameHelper;
import com.evraren.purchase.SelvasPayment;
import com.evraren.purchase.SelvasPurchaseActivity;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.referrer.FunnelReferrer;
import com.evraren.referrer.EvraRenInstallReferrer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selvas Hub 클라이언트 연동시 사용되는 기능들을 제공한다.
 */
public class Selvas {
  private static final String TAG = "Selvas";
  /**
   * Purpose codes put into the "com.evraren.PURPOSE" extra when SelvasPurchaseActivity is
   * launched. Value 2 is sent by launchGooglePlayGamesSignInActivity for the GameHelper path, and
   * value 3 by GooglePlayGameSignInActivity for the SignInGooglePlayGame path.
   */
  public static final int ACTIVITY_TYPE_PURCHASE = 1;
  public static final int ACTIVITY_TYPE_GOOGLE_PLAY = 2;
  public static final int ACTIVITY_TYPE_GOOGLE_PLAY_V2 = 3;

  public static final String SELVAS_STORE = "selvasmarket";
  public static final String SELVAS_GOOGLE_STORE = "googleplaystore";

  private static final String EXTERNAL_TYPE_GOOGLE = "google";

  public static final String SDK_VERSION = "4.0.0.0004";

  /**
   * Public static flag that initialize sets to true just before it opens the agreement page. This
   * class only ever sets it to true and never clears it, so once set it stays set for the life of
   * the process unless other code resets it.
   */
  public static boolean isShowAgreePage;

  /**
   * Created on the first getInstance call and kept for the life of the process. Every per-instance
   * field below, including the Play Games helpers and listeners, lives on this one object, so all
   * callers share them.
   */
  private static Selvas sInstance;

  /**
   * One-shot listener used by the GameHelper sign-in callbacks. Each callback calls onFinished and
   * then sets the field to null, so a listener registered through
   * setInternalActivityGoogleSignInListener fires at most once, on whichever callback comes first.
   */
  private InternalActivityGoogleLoginListener mInternalActivityGoogleLoginListener;

  /**
   * Maps screen state to statistics sessions. Screen-off stops the session on a new thread,
   * because onReceive runs on the main thread for a receiver registered without a handler.
   * Screen-on and user-present both force a session start, so turning the screen on and then
   * unlocking calls forceStartSession twice.
   */
  BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      SelvasLog.d(TAG, "[onReceive] intent.getAction : " + intent.getAction());

      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            // Passes true here, while SelvasStopSession passes false, so the session handler can
            // tell a stop caused by the screen turning off from one the game asked for.
            SelvasSessionHandler.getInstance().stopSession(true);
          }
        }).start();
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        SelvasSessionHandler.getInstance().forceStartSession();
      } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
        SelvasSessionHandler.getInstance().forceStartSession();
      }
    }
  };

  /**
   * Set only by setInternalActivityGoogleSignInListener and only when that method gets a non-null
   * activity. A null activity leaves the previously stored activity in place.
   */
  private Activity mSelvasPurchaseActivity = null;

  /**
   * Created once by GooglePlayGameSetup. While it is non-null, sign-in checks, sign-out, the API
   * client and activity results all go through it rather than through mGooglePlayGameHelper.
   */
  private GameHelper mSelvasGameHelper = null;
  /**
   * Receives Play Games sign-in results from both helpers. initialize only sets up a helper when
   * this field is non-null, so registerGooglePlayGameListener has to be called before initialize.
   * The sign-in begin methods replace it, and the helper callbacks read it at the moment they
   * fire, so the newest listener gets the result.
   */
  private SelvasGameHelperListener mSelvasGameHelperListener = null;
  /**
   * Created once by GooglePlayGameSetupV2, and only when the GOOGLELOGIN metadata is "y" or "Y". A
   * single initialize call creates at most one of the two helpers.
   */
  private SignInGooglePlayGame mGooglePlayGameHelper = null;
  /**
   * Filled when the object is built. getSharedUtil fetches it again if it is null, and the methods
   * below go through getSharedUtil rather than reading this field directly.
   */
  private SharedUtil mSharedUtil = SharedUtil.getInstance();

  /**
   * httpResult is the HTTP status, or HTTP_OK for errors built locally before any request.
   * responseCode is the hub's "error" value or a SelvasError constant. On most paths result is the
   * response body with its "error" key removed.
   */
  public interface SelvasResponseListener {
    public void onSuccess(int httpResult, int responseCode, JSONObject result);

    public void onError(int httpResult, int responseCode, JSONObject result);
  }

  /**
   * Private so that getInstance is the only way to get the object.
   */
  private Selvas(){
  }

  /**
   * Lazy creation without any locking. The first call builds the object, and every later call
   * returns that same object.
   */
  public static Selvas getInstance() {
    if (sInstance == null) {
      sInstance = new Selvas();
    }
    return sInstance;
  }

  @SuppressWarnings("deprecation")
  @Deprecated
  public void SelvasIabEnableLogging(boolean enable) {
  }

  public String getRefreshToken() {
    return SelvasUserInfoClass.getInstance().getRefreshToken();
  }

  public String getAccessToken() {
    return SelvasUserInfoClass.getInstance().getAccessToken();
  }

  public String getClientId() {
    return SelvasAppInfoClass.getInstance().getGameClientId();
  }

  public String getSecretKey() {
    return SelvasAppInfoClass.getInstance().getGameSecretKey();
  }

  /**
   * Returns the MD5 hash of the device UDID. Request bodies built in this class, such as the SMS
   * code and checkExternal requests, send the raw UDID from DeviceUtils instead, so the two values
   * never match.
   */
  public String getUDID() {
    return Util.getMD5HashValue(DeviceUtils.getInstance().getUdid());
  }

  /**
   * Falls back to fetching the SharedUtil singleton again if the field is null, so callers always
   * get a usable instance.
   */
  public SharedUtil getSharedUtil() {
    if (mSharedUtil == null) {
      mSharedUtil = SharedUtil.getInstance();
    }
    return mSharedUtil;
  }

  /**
   * Only checks that an access token is stored. An empty or expired token still counts as
   * authenticated, because nothing here checks it with the server.
   */
  public boolean isAuthenticated() {
    return SelvasUserInfoClass.getInstance().getAccessToken() != null;
  }

  @Deprecated
  public int getStage() {
    return 0;
  }

  //타임라인 채팅만
  public void setEnabled(String type, boolean enabled) {
    // A null type returns at once. Only the exact, case-sensitive string "timelinechat" changes
    // anything; every other type is ignored without an error.
    if (type == null) return;

    if ("timelinechat".equals(type)) {
      SelvasAppInfoClass.getInstance().setEnabledChat(enabled);
    }
  }

  public String getGuestNick(){
    return getSharedUtil().getGuestNick();
  }

  public String getDeivceModelInfo() {
    return DeviceUtils.getInstance().getDevice_model();
  }

  public String getDeviceOsVersionInfo() {
    return DeviceUtils.getInstance().getOsVersion();
  }

  public String getUserId() {
    return SelvasUserInfoClass.getInstance().getUserId();
  }

  public boolean isInvitationFromFacebook() {
    String utmSource = SelvasUserInfoClass.getInstance().getUtmSource();

    SelvasLog.d(TAG, "utmSource : " + utmSource);
    // equalsIgnoreCase returns false for a null argument, so an invite source that was never set
    // gives false. Case differences in the stored source do not matter.
    if ("apps.facebook.com".equalsIgnoreCase(utmSource)) {
      return true;
    } else {
      return false;
    }
  }

  public boolean getIsQueryUserForReward() {
    return SelvasUserInfoClass.getInstance().getIsQueryUserForReward();
  }

  public boolean getIsNewAccount() {
    return SelvasUserInfoClass.getInstance().getIsNewAccount();
  }

  /**
   * Throws a plain checked Exception when the stored country is null, empty or the literal "none",
   * so callers have to catch it. Any other value is returned as stored.
   */
  public String getCountryInfo() throws Exception {
    String country = SelvasUserInfoClass.getInstance().getCountry();

    if (country == null || country.isEmpty() || "none".equals(country)) {
      throw new Exception("[GetCountyException] country : " + country);
    }

    return country;
  }

  /**
   * Applies the same three rejection rules as getCountryInfo to the external language. setLanguage
   * stores its argument without checking it, so setLanguage("none") makes this method throw
   * afterwards.
   */
  public String getLanguageInfo() throws Exception {
    String language = SelvasUserInfoClass.getInstance().getExternalLanguage();

    if (language == null || language.isEmpty() || "none".equals(language)) {
      throw new Exception("[GetLanguageException] language : " + language);
    }
    return language;
  }

  public void setLanguage(String language) {
    SelvasUserInfoClass.getInstance().setExternalLanguage(language);
  }

  public boolean getGroupPushOnOff(int group) {
    return SelvasNotiInfoClass.getInstance().getGroupPushOnOff(group);
  }

  public List<Integer> getGroupPushOffList() {
    return SelvasNotiInfoClass.getInstance().getGroupPushOnOffList();
  }

  public void setGroupPushOnOff(int group, boolean value) {
    SelvasNotiInfoClass.getInstance().setGroupPushOnOff(group, value);
  }


  public boolean getIsBlockNightPush(){
    return SelvasNotiInfoClass.getInstance().getIsBlockNightPush();
  }

  public void setIsBlockNightPush(boolean isBlockNightPush){
    SelvasNotiInfoClass.getInstance().setIsBlockNightPush(isBlockNightPush);
  }


  /**
   * Group 1 in the group on/off table. setGroupPushOnOff(1, value) and this method write the same
   * setting, and getIsManagePushOnOff reads it back.
   */
  public void setIsManagePushOnOff(boolean value){
    SelvasNotiInfoClass.getInstance().setGroupPushOnOff(1, value);
  }

  public boolean getIsManagePushOnOff(){
    return SelvasNotiInfoClass.getInstance().getGroupPushOnOff(1);
  }


  public boolean getPushOnOff() {
    return SelvasNotiInfoClass.getInstance().getPushOnOff();
  }

  public void setPushOnOff(boolean useGCM) {
    SelvasNotiInfoClass.getInstance().setPushOnOff(useGCM);
  }

  public boolean getPushRinging() {
    return SelvasNotiInfoClass.getInstance().getPushRinging();
  }

  public void setPushRinging(boolean useSound) {
    SelvasNotiInfoClass.getInstance().setPushRinging(useSound);
  }

  public boolean getPushVibrate() {
    return SelvasNotiInfoClass.getInstance().getPushVibrate();
  }

  public void setPushVibrate(boolean useVibrate) {
    SelvasNotiInfoClass.getInstance().setPushVibrate(useVibrate);
  }

  /**
   * The LED on/off flag and its color are always passed to SelvasNotiInfoClass together in one
   * call.
   */
  public void setPushLed(boolean use, SelvasPushLEDConf color) {
    SelvasNotiInfoClass.getInstance().setPushLed(use, color);
  }

  public boolean getPushLedOn(){
    return SelvasNotiInfoClass.getInstance().getPushLedOn();
  }

  public boolean getPushScreenOn() {
    return SelvasNotiInfoClass.getInstance().getPushScreenOn();
  }

  public void setPushScreenOn(boolean screenOn) {
    SelvasNotiInfoClass.getInstance().setPushScreenOn(screenOn);
  }

  public void checkSystemPopup(final SelvasResponseListener httpRequestResponseListener) {
    SelvasLog.d(TAG, "[checkSystemPopup]");

    SelvasSystemPopup.getInstance().checkSystemPopup(httpRequestResponseListener);
  }

  public void checkClientVersion(final SelvasResponseListener httpRequestResponseListener) {
    SelvasLog.d(TAG, "[checkClientVersion]");

    SelvasSystemPopup.getInstance().checkClientVersion(httpRequestResponseListener);
  }

  public void checkLoginPopup(final SelvasResponseListener httpRequestResponseListener) {
    SelvasLog.d(TAG, "[checkLoginPopup]");

    // Forwards to SelvasSystemPopup.loginPopup. The name differs from checkLoginPopup, but no
    // other step is involved.
    SelvasSystemPopup.getInstance().loginPopup(httpRequestResponseListener);
  }

  /**
   * Answers from state already held in SelvasUserInfoClass and SelvasSystemPopup, without a
   * network call. For internal users it returns false even when a code has been activated.
   */
  public boolean checkActivationCodeStatus() {
    SelvasLog.d(TAG, "[checkActivationCodeStatus] isInternalUser : " +
        SelvasUserInfoClass.getInstance().getIsInternalUser() +
        ", activatedActCode : " + SelvasSystemPopup.getInstance().getIsActivatedACTCode());

    // 인터널 계정이면 강제로 return false
    if (SelvasUserInfoClass.getInstance().getIsInternalUser()) {
      return false;
    } else {
      return SelvasSystemPopup.getInstance().getIsActivatedACTCode();
    }
  }

  /**
   * A null or empty code is answered at once, on the caller's thread, through onError with HTTP_OK
   * and SE_PARAMETER_INVALID, and no request is sent. The listener must not be null, because it is
   * called without a check.
   */
  public void checkActivationCode(String code, final SelvasResponseListener httpRequestResponseListener) {
    SelvasLog.d(TAG, "[checkActivationCode] code : " + code);

    if (code == null || code.isEmpty()) {
      JSONObject resultsJson = new JSONObject();
      try {
        resultsJson.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      httpRequestResponseListener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_PARAMETER_INVALID, resultsJson);
      return;
    }

    SelvasSystemPopup.getInstance().checkActivationCode(code, httpRequestResponseListener);
  }

  /**
   * Shared error path for response callbacks that get a non-200 status. A JSON body has its
   * "error" value moved into the code argument. For example, the body {"error":5,"result":"x"}
   * becomes onError(status, 5, {"result":"x"}).
   */
  public void callbackRequestError(int httpResult, String result, final SelvasResponseListener httpRequestResponseListener) {
    SelvasLog.d(TAG, "[callbackRequestError] status : " + httpResult);
    SelvasLog.d(TAG, "[callbackRequestError] response : " + result);

    // A null body means no response content, reported as code 600, and so is a body that is not
    // JSON.
    if (result == null){
      JSONObject resultsJson = new JSONObject();
      try {
        resultsJson.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      httpRequestResponseListener.onError(httpResult, SelvasError.SE_HTTP_ERROR, resultsJson);
    } else {
      try {
        JSONObject responseJson = new JSONObject(result);
        // optInt returns 0 when "error" is missing or not a number, so such a body is reported
        // with code 0.
        int errorCode = responseJson.optInt("error");
        responseJson.remove("error");

        httpRequestResponseListener.onError(httpResult, errorCode, responseJson);
      } catch (JSONException e) {
        e.printStackTrace();
        // The recursive call passes a null body and so always takes the first branch, which means
        // the recursion stops after one step.
        callbackRequestError(httpResult, null, httpRequestResponseListener);
      }
    }
  }

  public void queryRegistedPhoneInfo(final SelvasResponseListener httpRequestResponseListener) {
    SelvasFriendsEX.getInstance().phoneInfo(httpRequestResponseListener);
  }

  public void registPhoneNumber(String phone, final SelvasResponseListener httpRequestResponseListener) {
    SelvasFriendsEX.getInstance().registerPhone(phone, httpRequestResponseListener);
  }

  /**
   * Writes 0 as the friends-EX cache time. This is the only change made; the cached data itself is
   * not touched.
   */
  public void resetFriendsExCacheTime() {
    getSharedUtil().putGameHubCachingTime(0L);
  }

  public void getInvitationList(final SelvasResponseListener httpRequestResponseListener) {
    SelvasFriendsEX.getInstance().getInvitationList(httpRequestResponseListener);	}

  public void getInflowFriends(final SelvasResponseListener httpRequestResponseListener) {
    SelvasFriendsEX.getInstance().getInflowFriends(httpRequestResponseListener);
  }

  public void getFriendsEX(final SelvasResponseListener httpRequestResponseListener) {
    SelvasFriendsEX.getInstance().getFriendsEX(httpRequestResponseListener);
  }

  @Deprecated
  public void getFriendRequestList(final SelvasResponseListener httpRequestResponseListener) {
    SelvasRequestFriends.getInstance().getFriendRequestList(httpRequestResponseListener);
  }

  @Deprecated
  public void requestGameFriend(String friendArms,final SelvasResponseListener httpRequestResponseListener) {
    SelvasRequestFriends.getInstance().requestGameFriend(friendArms, httpRequestResponseListener);
  }

  @Deprecated
  public void acceptFriend(String friendArms,final SelvasResponseListener httpRequestResponseListener) {
    SelvasRequestFriends.getInstance().acceptFriend(friendArms, httpRequestResponseListener);
  }

  @Deprecated
  public void refuseFriend(String friendArms,final SelvasResponseListener httpRequestResponseListener) {
    SelvasRequestFriends.getInstance().refuseFriend(friendArms, httpRequestResponseListener);
  }

  /**
   * Order of steps: clear the friends cache, register the FCM token again, then refresh the local
   * user. Old entries from before the account link are cleared before the user refresh, and the
   * push token is sent again.
   */
  public void onFederateComplete(final SelvasResponseListener httpRequestResponseListener) {
    // remove friendsCache
    getSharedUtil().removeFriendsCache();

    // send token register api
    EvraRenFCMManager.getInstance().registerFCMToken(InternalContext.getInstance().getApplicationContext());

    // Read before localUser runs, so that the LINKED_USER log targets the user id held when this
    // method was called, even if the refresh replaces the stored id.
    final String oldUserId = SelvasUserInfoClass.getInstance().getUserId();

    // Passes false where the public localUser method passes true for the same first argument.
    AccountV2.getInstance().localUser(false, new SelvasResponseListener() {
      @Override
      public void onSuccess(int httpResult, int responseCode, JSONObject result) {
        try {
          SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.LINKED_USER)
              .setTarget(oldUserId)
              .build();
          SelvasStatisticsV2.getInstance().sendLog(log);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // The caller's success callback runs even if building the link log threw, because the
        // catch above only prints the exception.
        httpRequestResponseListener.onSuccess(httpResult, responseCode, result);
      }

      @Override
      public void onError(int httpResult, int responseCode, JSONObject result) {
        httpRequestResponseListener.onError(httpResult, responseCode, result);
      }
    });

  }

  public void setInviteSource(String utmSource) {
    SelvasUserInfoClass.getInstance().setUtmSource(utmSource);
  }

  /**
   * Runs on the background thread started by initialize. Every key in the notification-id
   * preferences must be a decimal int string, because each key is passed to Integer.valueOf and
   * used as a notification id to cancel.
   */
  private void clearNotification() {
    Context context = InternalContext.getInstance().getApplicationContext();

    //<<--remove push notification------------------------------------------------
    // Clears every notification whose id was recorded in this file, then empties the file so the
    // same ids are not cancelled again.
    SharedPreferences pushMsgId = context.getSharedPreferences(SelvasNotiInfoClass.PUSH_MESSAGE_NOTI_ID, Context.MODE_PRIVATE);
    Map<String, ?> pushMsgMap = pushMsgId.getAll();
    if(!pushMsgMap.isEmpty()) {
      NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      for (String key : pushMsgMap.keySet()) {
        notiManager.cancel(Integer.valueOf(key));
      }

      SharedPreferences.Editor pushEditor = pushMsgId.edit();
      pushEditor.clear();
      pushEditor.apply();
    }
    //--------------------------------------------remove push notification-->>
  }

  /**
   * Decides which push opened the app and logs it. A "pushId" extra in the launch intent is logged
   * only if that id was stored. Without the extra, the newest stored id is used instead. Every
   * stored value is expected to be a Long time in milliseconds, since it is cast to Long.
   */
  private void sendPushOpenLog(Activity activity) {
    String pushId = activity.getIntent().getStringExtra("pushId");

    SharedPreferences sharedPreferences = activity.getSharedPreferences(SelvasNotiInfoClass.PUSH_MESSAGE_PUSH_ID, Context.MODE_PRIVATE);
    SharedPreferences.Editor pushIdEditor = sharedPreferences.edit();
    Map<String, ?> pushIdMap = sharedPreferences.getAll();

    if (pushId == null) {
      if (!pushIdMap.isEmpty()) {
        // Worked example of the ordering: the keys "9", "12" and "100" sort to "100", "12", "9",
        // because the longer string is ranked higher first and then the digits decide. So index 0
        // always holds the numerically largest id, provided the ids have no leading zeros.
        List<String> pushIds = new ArrayList<String>(pushIdMap.keySet());// order it!
        // A single key needs no sort; index 0 is already the only candidate.
        if (pushIds.size() > 1) {
          // push ids are numbers: the longer one is the larger, then the digits decide
          Collections.sort(pushIds, Collections.reverseOrder(
              Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder())));
        }

        String finalId = pushIds.get(0);
        // The newest stored push id is the one opened only if it was stored under 180000 ms (3
        // minutes) ago; the absolute value also accepts a stored time slightly in the future.
        if (Math.abs(System.currentTimeMillis() - (Long) pushIdMap.get(finalId)) < 180000) {
          sendPushLog(finalId, SelvasStatisticsV2Constants.StatisticsV2Push.OPEN);
        }
      }
    } else {
      // An intent id that was never stored is not logged, which stops an unknown or repeated id
      // from being counted as an open.
      if (pushIdMap.containsKey(pushId)) {
        sendPushLog(pushId, SelvasStatisticsV2Constants.StatisticsV2Push.OPEN);
      }
    }

    // Clearing happens on every path, whether or not a log was sent, so a stored id is counted as
    // opened at most once.
    pushIdEditor.clear();
    pushIdEditor.apply();
  }

  /**
   * Builds a push statistics log with the push id as target. A JSONException while building only
   * prints, and no log is sent.
   */
  private void sendPushLog(String uid, SelvasStatisticsV2Constants.StatisticsV2Push push) {
    try {
      SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(push)
              .setTarget(uid).build();
      SelvasStatisticsV2.getInstance().sendLog(log);
    }catch (JSONException e){
      e.printStackTrace();
    }

  }

  public void getRegion(Context appContext){
    // Reads the region string from the app's metadata under the key shown and writes it to the
    // debug log.
    String region = Util.getMetaStringData(appContext, "com.selvas.hub.region");

    SelvasLog.d(TAG, "[getRegion] region : " + region);

    if(region != null && region.contains("china")){
      Constants.Region chinaRegion = Constants.Region.CHINA;
    }

  }

  /**
   * Has to be called before initialize; otherwise initialize skips Play Games setup entirely.
   */
  public void registerGooglePlayGameListener(SelvasGameHelperListener listener){
    mSelvasGameHelperListener = listener;
  }

  /**
   * On the SignInGooglePlayGame path, failure always reports code 200 with a fixed message. On the
   * GameHelper path, failure reports the service error code, or a user-cancel code when there is
   * no error reason.
   */
  public interface SelvasGameHelperListener {
    public void onSignInSucceeded(String playerId);
    public void onSignInFailed(int errorCode, String errorMessage);
  }

  /**
   * Starts the SDK for an activity. The steps: read the install referrer, start a background
   * thread for notifications and logs, install the crash handler once, check region and server
   * time, store the app version and market, reset the session id, register the screen receiver,
   * set up Play Games, connect chat, and finally answer through the agreement page or a direct
   * success with a null result.
   */
  public void initialize(final Activity activity, boolean mustPlaygame, String appVersion, String storeType, final SelvasResponseListener httpRequestResponseListener)
  {

    try {
      EvraRenInstallReferrer.GetReferrerData(activity.getApplicationContext()) ;
    }catch (NoClassDefFoundError e){
      SelvasLog.d(TAG, e.toString());

    }

    // 클리어 알림
    new Thread(new Runnable() {
      @Override
      public void run() {
        // These steps run on their own thread, so they may finish before or after the rest of
        // initialize. sendPushOpenLog reads activity.getIntent(), which is the activity's launch
        // intent at the time the thread runs.
        clearNotification();

        //setting device info
        DeviceUtils.getInstance().setDisplayInfo(activity);

        SelvasCrashLog.getInstance().sendCrashLog();

        // send statics pus open v2
        sendPushOpenLog(activity);
      }
    }).start();


    // set crash log---------------------------------------
    Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    // A handler of this class that is already installed is kept as it is, so calling initialize
    // several times installs at most one.
    if ( uncaughtExceptionHandler instanceof SelvasUncaughtExceptionHandler ) {// 이미 등록됨
    } else {// 새로 등록
      Thread.setDefaultUncaughtExceptionHandler(new SelvasUncaughtExceptionHandler(activity));
    }

    // get region
    getRegion(activity);

    // check server time
    checkServerTime();

    SelvasAppInfoClass.getInstance().setAppVersion(appVersion);
    // A STORE_TYPE name (the bridge passes "GOOGLE") becomes the market name the hub expects.
    STORE_TYPE knownStoreType = null;
    // Compares exact, case-sensitive enum names. "GOOGLE" maps to STORE_TYPE.GOOGLE, while
    // "google", or the null passed by the deprecated overload, matches nothing and is stored
    // through the String overload as given.
    for (STORE_TYPE type : STORE_TYPE.values()) {
      if (type.name().equals(storeType)) knownStoreType = type;
    }
    if (knownStoreType != null) SelvasAppInfoClass.getInstance().setStoreType(knownStoreType);
    else SelvasAppInfoClass.getInstance().setStoreType(storeType);
    // Marks the session id as unset so the next session start creates a new one, with the app
    // version and market set above.
    SelvasSessionHandler.getInstance().isSetSessionId(false);

    // The receiver is registered on the application context, so it keeps receiving after the
    // activity is gone. This class never unregisters it.
    IntentFilter screenFilter = new IntentFilter();
    screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    screenFilter.addAction(Intent.ACTION_SCREEN_ON);
    screenFilter.addAction(Intent.ACTION_USER_PRESENT);

    InternalContext.getInstance().getApplicationContext().registerReceiver(mBroadcastReceiver, screenFilter);

    // Play Games setup is attempted only when the user is not flagged as from China and a game
    // listener was registered before this call.
    if(SelvasUserInfoClass.getInstance().isFromChina() == false) {
      // 구글플레이게임 로그인
      if (mSelvasGameHelperListener != null) {
        // GOOGLELOGIN 메타데이터가 y/Y 이면 SignInGooglePlayGame 사용
        String useGooglePlayGame = Util.getMetaStringData(InternalContext.getInstance().getApplicationContext(), "GOOGLELOGIN");
        if (useGooglePlayGame != null && (useGooglePlayGame.equals("y") || useGooglePlayGame.equals("Y")))
        {
          GooglePlayGameSetupV2(activity);
        }
        else
        {
          GooglePlayGameSetup(activity);
        }
      }
    }

    //채팅 connect 초기에 실행
    if(SelvasAppInfoClass.getInstance().isEnabledChat()) {
      SelvasXmppConnectManager.getInstance().connect(httpRequestResponseListener);
    }

    // equalsIgnoreCase gives false for a null country, so an unknown country takes the
    // immediate-success branch, the same as any non-KR country.
    if ("KR".equalsIgnoreCase(SelvasUserInfoClass.getInstance().getCountry()) == false) {
      // 한국 이외 국가는 약관 페이지 오픈 하지 않는다.
      httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
    } else {
      // The page opens only when the stored flag says it should and mustPlaygame is false. In that
      // case showAgreePage gets the listener and calls it, and no direct success is sent here.
      if (getSharedUtil().getIsShowAgreePage() && mustPlaygame == false) {
        isShowAgreePage = true;
        SelvasWebUI.getInstance().showAgreePage(activity, httpRequestResponseListener);
      } else {
        httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
      }
    }
  }

  /**
   * Passes a null store type, which matches no STORE_TYPE name and is stored as null through the
   * String overload.
   */
  @Deprecated
  public void initialize(Activity activity, boolean mustPlaygame, String appVersion, final SelvasResponseListener httpRequestResponseListener) {
    initialize(activity, mustPlaygame, appVersion, null, httpRequestResponseListener);
  }

  /**
   * Each chat call looks up the chat object for roomId through SelvasXmppConnectManager and
   * forwards to it. Room state is kept there, not in this class.
   */
  public void enterChatRoom(String roomId, SelvasChatListener chatListener, SelvasResponseListener httpRequestResponseListener){
    SelvasXmppConnectManager.getInstance().getSelvasChatClass(roomId).enterChatRoom(chatListener, httpRequestResponseListener);
  }

  public void leaveChatRoom(String roomId, final SelvasResponseListener httpRequestResponseListener) {
    SelvasXmppConnectManager.getInstance().getSelvasChatClass(roomId).leaveChat(httpRequestResponseListener);
  }

  public void sendChatMessage(String roomId, String msg){
    SelvasXmppConnectManager.getInstance().getSelvasChatClass(roomId).sendChatMsg(msg);
  }

  public void registerNewChatMessageListener(String roomId,final SelvasNewChatListener listener){
    SelvasXmppConnectManager.getInstance().getSelvasChatClass(roomId).registerNewChatMessageListener(listener);
  }

  public void unregisterNewChatMessageListener(String roomId){
    SelvasXmppConnectManager.getInstance().getSelvasChatClass(roomId).unregisterNewChatMessageListener();
  }

  public void setChatNotifyInterval(String roomId, int interval){
    SelvasXmppConnectManager.getInstance().getSelvasChatClass(roomId).setInterval(interval);
  }

  public void initTimeLineSession(String userId, SelvasResponseListener timelineListener,
                                  SelvasResponseListener timelineRewardListener) {
    SelvasTimeline.getInstance().startTimelineSession(userId, timelineListener, timelineRewardListener);
  }

  public void destroyTimeLineSession() {
    SelvasTimeline.getInstance().stopTimelineSession();
  }

  public void openRefreshTimeline(SelvasResponseListener httpRequestResponseListener) {
    SelvasTimeline.getInstance().setRefreshTimeLineListener(httpRequestResponseListener);
  }

  /**
   * Clears the listener that openRefreshTimeline set, by passing null.
   */
  public void closeRefreshTimeline() {
    SelvasTimeline.getInstance().setRefreshTimeLineListener(null);
  }

  public void setTimeLineCheckInterval(int time) {
    // Clamps any value below 1 up to 1; for example, 0 or -5 both become 1. The unit of the
    // interval is decided by SelvasTimeline.
    if(time < 1) time = 1;

    SelvasTimeline.getInstance().setTimeLineCheckInterval(time);
  }

  public void sendTimeLineMessage(String message, final SelvasResponseListener httpRequestResponseListener) {
    SelvasTimeline.getInstance().registerTimeLine(message, httpRequestResponseListener);
  }

  public void getTimeLineList(final SelvasResponseListener httpRequestResponseListener) {
    SelvasTimeline.getInstance().getTimeLineList(httpRequestResponseListener);
  }

  /**
   * Asks the hub when the newest article of the clan was posted and compares it with the locally
   * stored shown time. The result is true only when the stored time is earlier. For example, a
   * stored time of 1000 and a server time of 1200 give {"result":true}. A non-200 status goes to
   * callbackRequestError.
   */
  public void hasNewClanArticle(String clanId, final SelvasResponseListener httpRequestResponseListener) {

    JSONObject objectJson = new JSONObject();
    JSONObject headerJson = new JSONObject();
    JSONObject requestJson = new JSONObject();

    try {
      headerJson.put("x-profile", "v1n");

      requestJson.put("game_clan_id", clanId);

      objectJson.put("object", Constants.ApiURL.GET_LAST_CLAN_ARTICLE_TIME);
      objectJson.put("method", "POST");
      objectJson.put("argument", requestJson);
      objectJson.put("header", headerJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ResponseListener responseListener = new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int nResultCode, String strResult) {

        if (nResultCode != HttpURLConnection.HTTP_OK) {
          callbackRequestError(nResultCode, strResult, httpRequestResponseListener);
          return;
        }

        try {
          SelvasLog.e(TAG, "[hasNewArticle] response : " + strResult);
          JSONObject responseJson = new JSONObject(strResult);
          int errorCode = responseJson.optInt("error");
          JSONObject returnFromAPI = new JSONObject();
          if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
            // optLong gives 0 when "result" is missing, so a missing time reports false unless the
            // stored time is negative.
            Long lastArticleTime = responseJson.optLong("result");
            SharedUtil sharedUtil = getSharedUtil();
            Long showArticleTime = sharedUtil.getShowClanArticleTime();
            if (showArticleTime < lastArticleTime) {
              returnFromAPI.put("result", true);
            } else {
              returnFromAPI.put("result", false);
            }

            httpRequestResponseListener.onSuccess(nResultCode, errorCode, returnFromAPI);
          } else {
            returnFromAPI.put("result", false);
            httpRequestResponseListener.onSuccess(nResultCode, SelvasError.RESULT_CODE_SUCCESS, returnFromAPI);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };

    RequestHandler.getInstance().request(objectJson, responseListener);


  }

  /**
   * Works like hasNewClanArticle, but sends no argument and compares against the general
   * shown-article time instead of the clan one.
   */
  public void hasNewArticle(final SelvasResponseListener httpRequestResponseListener) {

    JSONObject objectJson = new JSONObject();

    try {
      JSONObject headerJson = new JSONObject();
      headerJson.put("x-profile", "v1n");

      objectJson.put("object", Constants.ApiURL.GET_LAST_ARTICLE_TIME);
      objectJson.put("method", "POST");
      objectJson.put("header", headerJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ResponseListener responseListener = new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int nResultCode, String strResult) {

        if (nResultCode != HttpURLConnection.HTTP_OK) {
          callbackRequestError(nResultCode, strResult, httpRequestResponseListener);
          return;
        }

        try {
          SelvasLog.e(TAG, "[hasNewArticle] response : " + strResult);
          JSONObject responseJson = new JSONObject(strResult);
          int errorCode = responseJson.optInt("error");
          JSONObject returnFromAPI = new JSONObject();
          if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
            Long lastArticleTime = responseJson.optLong("result");
            SharedUtil sharedUtil = getSharedUtil();
            Long showArticleTime = sharedUtil.getShowArticleTime();

            SelvasLog.d(TAG, "[hasNewArticle] lastArticleTime : " + lastArticleTime);
            SelvasLog.d(TAG, "[hasNewArticle] lastShowArticleTime : " + showArticleTime);

            if (showArticleTime < lastArticleTime) {
              returnFromAPI.put("result", true);
            } else {
              returnFromAPI.put("result", false);
            }

            httpRequestResponseListener.onSuccess(nResultCode, errorCode, returnFromAPI);
          } else {
            returnFromAPI.put("result", false);
            httpRequestResponseListener.onSuccess(nResultCode, SelvasError.RESULT_CODE_SUCCESS, returnFromAPI);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };

    RequestHandler.getInstance().request(objectJson, responseListener);

  }

  public void showArticleContentPage(int boardType, int articleId, final SelvasResponseListener httpRequestResponseListener) {
    SelvasWebUI.getInstance().showArticleContentPage(boardType, articleId,httpRequestResponseListener);
  }

  public void showArticlePage(int mainType, final SelvasResponseListener httpRequestResponseListener) {
    SelvasWebUI.getInstance().showArticlePage(mainType, httpRequestResponseListener);
  }

  public void showClanArticlePage(String naviClanBo, final SelvasResponseListener httpRequestResponseListener) {
    SelvasWebUI.getInstance().showClanArticlePage(naviClanBo, httpRequestResponseListener);
  }

  public void showWebURLPage(final String strUrl, final SelvasResponseListener httpRequestResponseListener) {
    SelvasWebUI.getInstance().showWebURLPage(strUrl, httpRequestResponseListener);
  }

  public void showLoginGuide(final SelvasResponseListener httpRequestResponseListener) {
    SelvasWebUI.getInstance().showLoginGuide(httpRequestResponseListener);
  }

  public void showAccountSetting(final SelvasResponseListener httpRequestResponseListener) {
    SelvasWebUI.getInstance().showAccountSetting(httpRequestResponseListener);
  }

  public void showProfilePage(final SelvasResponseListener httpRequestResponseListener) {
    SelvasWebUI.getInstance().showProfilePage(httpRequestResponseListener);
  }

  public void openBrowser(String url) {
    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
    // context rather than from an Activity; Android refuses the start without it.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    InternalContext.getInstance().getApplicationContext().startActivity(intent);
  }

  /**
   * Deprecated; always returns 1 and sends no request.
   */
  @Deprecated
  public int checkLoginType() {
    return 1;
  }

  /**
   * Deprecated; always returns true and stores nothing.
   */
  @Deprecated
  public boolean setStage(int stage) {
    return true;
  }

  public void showWebURLPage(final Activity activity, final String url, final SelvasResponseListener webURLListener) {
    // A null activity, a null URL or an empty URL gets an immediate onError with
    // SE_PARAMETER_INVALID, and no page is created.
    if (activity == null || url == null || url.isEmpty()) {

      JSONObject resultsJson = new JSONObject();
      try {
        resultsJson.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      webURLListener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_PARAMETER_INVALID, resultsJson);
      return;
    }


    // The page is built and shown on the activity's UI thread, because Android views must be
    // created there.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        SelvasEventListPage popupPage = new SelvasEventListPage(activity, url, 1, false, false, true, false, new SelvasEventPopupListener() {
          @Override
          public void onLoad(ISelvasEventPage page, int bannerId, boolean didLoaded) {
            // The page is made visible only after it has loaded, and only when a page object is
            // passed in.
            if (page != null) {
              page.setVisibility(true, 0);
            }
          }

          @Override
          public void onFinish(int bannerId, boolean isCheckShowOption, boolean withFinishAll) {
            if (webURLListener != null) {
              JSONObject resultsJson = new JSONObject();
              try {
                resultsJson.put("result", SelvasString.getString(SelvasString.se_str_OK));
              } catch (JSONException e) {
                e.printStackTrace();
              }

              webURLListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, resultsJson);
            }
          }
        });
        popupPage.show();
      }
    });
  }

  public void showEventPopupPage(Activity activity, boolean isOnlyOnce, boolean checkDuplication) {
    // Delegates with level 0.
    showEventPopupPage(activity, isOnlyOnce, checkDuplication, 0);
  }

  /**
   * Fetches banner events and shows them through SelvasEventManager. The static IS_PROGRESS flag
   * stops a second fetch from starting while one is running: later calls return silently until the
   * flag is cleared.
   */
  public void showEventPopupPage(final Activity activity, final boolean isOnlyOnce, final boolean checkDuplication, int level) {
    SelvasLog.e(TAG, "[showEventPopupPage] isProgress : " + SelvasEventManager.IS_PROGRESS);

    if (SelvasEventManager.IS_PROGRESS) {
      return;
    }

    // Set before the request goes out. This method clears it only in the response callback, on a
    // hub error, a missing list or an exception. On success the flag stays set and
    // SelvasEventManager takes over.
    SelvasEventManager.IS_PROGRESS = true;

    JSONObject objectJson = new JSONObject();
    JSONObject headerJson = new JSONObject();
    JSONObject requestJson = new JSONObject();

    try {
      headerJson.put("x-profile", "v1n");

      SelvasAppInfoClass appInfo = SelvasAppInfoClass.getInstance();
      DeviceUtils devInfo = DeviceUtils.getInstance();
      SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();

      requestJson.put("market", appInfo.getStoreType());
      requestJson.put("app_version", appInfo.getAppVersion());
      requestJson.put("country", userInfo.getCountry());
      requestJson.put("os_name", devInfo.getOs());
      requestJson.put("client_id", appInfo.getGameClientId());
      requestJson.put("language", userInfo.getInternalLanguage());

      // A negative level is sent as 0; 0 and above are sent as given.
      if(level < 0) {
        requestJson.put("level", 0);
      } else {
        requestJson.put("level", level);
      }

      objectJson.put("object", Constants.ApiURL.GET_BANNER_3_URL);
      objectJson.put("method", "GET");
      // Sent without the user token, so the banner list can be fetched before login.
      objectJson.put("isAttachToken", false);
      objectJson.put("header", headerJson);
      objectJson.put("argument", requestJson);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    ResponseListener responseListener = new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int nResultCode, String strResult) {
        try {
          // A non-200 response is not checked separately. Its body either fails to parse and lands
          // in the catch, or carries an error code; both paths clear the progress flag.
          JSONObject jsonData = new JSONObject(strResult);

          if (jsonData.optInt("error") != SelvasError.RESULT_CODE_SUCCESS) {
            //  error result 처리.
            SelvasEventManager.IS_PROGRESS = false;
            return;
          }

          JSONArray jsonList = jsonData.optJSONArray("result");

          if (jsonList == null) {
            SelvasEventManager.IS_PROGRESS = false;
            return;
          }

          SelvasEventManager eventManager = new SelvasEventManager(activity, jsonList, isOnlyOnce, checkDuplication);
          eventManager.show();

        } catch (Exception e) {
          e.printStackTrace();
          SelvasEventManager.IS_PROGRESS = false;
        }
      }
    };
    RequestHandler.getInstance().request(objectJson, responseListener);
  }

  public interface SelvasChatListener {
    public void onChatMessage(ArrayList<JSONObject> messages);//xmpp
    public void onDisconnected();//xmpp
    public void onReconnected();//xmpp
  }

  public interface SelvasNewChatListener{
    public void onHasNewChatListener();
  }

  public void queryUserForReward(String langCode, final SelvasResponseListener httpRequestResponseListener) {
    queryUserForReward(langCode, null, httpRequestResponseListener);
  }

  public void queryUserForReward(String recommendCode, String lang, final SelvasResponseListener httpRequestResponseListener) {
    SelvasRegisterRecommendCode registerRecommendCode = SelvasRegisterRecommendCode.getInstance();

    // Once SelvasRegisterRecommendCode says it has processed a code, this returns without calling
    // the listener at all.
    if (registerRecommendCode.getIsProcessed()) {
      return;
    }

    // the channel first, then the code
    registerRecommendCode.queryUserForReward(lang, recommendCode, httpRequestResponseListener);
  }

  public void getRecommendCodeFromSMSMMS(final SelvasResponseListener httpRequestResponseListener) {
    SelvasSNS.getInstance().getRecommendCodeFromSMSMMS(httpRequestResponseListener);
  }

  public void logout(final SelvasResponseListener httpRequestResponseListener) {
    AccountV2.getInstance().logout(httpRequestResponseListener);
  }

  public void rejoinTimeStamp(SelvasResponseListener httpRequestResponseListener) {
    AccountV2.getInstance().rejoinTimeStamp(httpRequestResponseListener);
  }

  public void unregister(final SelvasResponseListener httpRequestResponseListener) {
    AccountV2.getInstance().unregister(httpRequestResponseListener);
  }

  /**
   * Sends a message through the hub. org.json drops a key whose value is put as null, so for
   * example a null imagePath leaves "image_path" out of the argument.
   */
  public void sendMessage(String title, String message, String receiver, String receiver_game, String imagePath, final SelvasResponseListener httpRequestResponseListener) {
    JSONObject objectJson = new JSONObject();
    JSONObject headerJson = new JSONObject();
    JSONObject argumentJson = new JSONObject();

    try {
      headerJson.put("x-profile", "v1n");
      argumentJson.put("title", title);
      argumentJson.put("message", message);
      argumentJson.put("receiver", receiver);
      argumentJson.put("receiver_game", receiver_game);
      argumentJson.put("image_path", imagePath);

      objectJson.put("object", Constants.ApiURL.SEND_MESSAGE);
      objectJson.put("method", "POST");
      objectJson.put("argument", argumentJson);
      objectJson.put("header", headerJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    RequestHandler.getInstance().request(objectJson, new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {
        if (httpResult != HttpURLConnection.HTTP_OK) {
          callbackRequestError(httpResult, result, httpRequestResponseListener);
          return;
        }
        try {
          JSONObject responseJson = new JSONObject(result);
          int errorCode = responseJson.optInt("error");
          responseJson.remove("error");
          // A null listener is checked only after the body has parsed. A hub success goes to
          // onSuccess and any other code goes to onError, each without the "error" key.
          if (httpRequestResponseListener == null) {
            return;
          }
          if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
            httpRequestResponseListener.onSuccess(httpResult, errorCode, responseJson);
          } else {
            httpRequestResponseListener.onError(httpResult, errorCode, responseJson);
          }
        } catch (JSONException e) {
          // An unparsable 200 body is reported as a JSON parse error through
          // sendJsonExceptionCallback.
          sendJsonExceptionCallback(httpRequestResponseListener);
        }
      }
    });
  }

  /**
   * Channels accepted by storeLinkUrlForSNS.
   */
  public enum SNS_TYPE {
    KAKAO,
    FACEBOOK,
    LINE,
    EMAIL,
    WECHAT,
    WHATSAPP
  }

  /**
   * Asks the hub to send an SMS code to the phone number, keyed by the raw device UDID. A hub
   * success goes to onSuccess and other codes to onError. A 200 body that cannot be parsed only
   * prints, and the listener is not called.
   */
  public void getSmsAuthenticationCode(String phone, final SelvasResponseListener httpRequestResponseListener) {

    JSONObject objectJson = new JSONObject();
    JSONObject headerJson = new JSONObject();
    JSONObject argumentJson = new JSONObject();

    try {
      headerJson.put("x-profile", "v1n");
      argumentJson.put("udid", DeviceUtils.getInstance().getUdid());
      argumentJson.put("send_phone_number", phone);

      objectJson.put("object", Constants.ApiURL.GET_SMS_AUTH_CODE_URL);
      objectJson.put("method", "POST");
      objectJson.put("argument", argumentJson);
      objectJson.put("header", headerJson);

    } catch (Exception e) {
      e.printStackTrace();
    }

    ResponseListener responseListener = new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {

        if (httpResult != HttpURLConnection.HTTP_OK) {
          callbackRequestError(httpResult, result, httpRequestResponseListener);
          return;
        }

        try {
          JSONObject responseJson = new JSONObject(result);
          int errorCode = responseJson.optInt("error");
          responseJson.remove("error");

          if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
            if (httpRequestResponseListener != null) {
              httpRequestResponseListener.onSuccess(httpResult, errorCode, responseJson);
            }
          } else {
            if (httpRequestResponseListener != null) {
              httpRequestResponseListener.onError(httpResult, errorCode, responseJson);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };
    RequestHandler.getInstance().request(objectJson, responseListener);
  }

  /**
   * Checks the code received by SMS against the same raw UDID that getSmsAuthenticationCode sent.
   * The response handling is the same as in that method.
   */
  public void verifySmsAuthenticationCode(String verifyCode, final SelvasResponseListener httpRequestResponseListener) {

    JSONObject objectJson = new JSONObject();
    JSONObject headerJson = new JSONObject();
    JSONObject argumentJson = new JSONObject();

    try {
      headerJson.put("x-profile", "v1n");
      argumentJson.put("udid", DeviceUtils.getInstance().getUdid());
      argumentJson.put("code", verifyCode);

      objectJson.put("object", Constants.ApiURL.VERIFY_SMS_AUTH_CODE_URL);
      objectJson.put("method", "POST");
      objectJson.put("argument", argumentJson);
      objectJson.put("header", headerJson);

    } catch (Exception e) {
      e.printStackTrace();
    }

    ResponseListener responseListener = new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {

        if (httpResult != HttpURLConnection.HTTP_OK) {
          callbackRequestError(httpResult, result, httpRequestResponseListener);
          return;
        }

        try {
          JSONObject responseJson = new JSONObject(result);
          int errorCode = responseJson.optInt("error");
          responseJson.remove("error");

          if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
            if (httpRequestResponseListener != null) {
              httpRequestResponseListener.onSuccess(httpResult, errorCode, responseJson);
            }
          } else {
            if (httpRequestResponseListener != null) {
              httpRequestResponseListener.onError(httpResult, errorCode, responseJson);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };
    RequestHandler.getInstance().request(objectJson, responseListener);
  }

  /**
   * Deprecated registration of a social id. The request and response handling follow the same
   * pattern as the SMS methods above.
   */
  @Deprecated
  public void registSocialId(String socialTypeName, String socialUserId, final SelvasResponseListener httpRequestResponseListener) {

    JSONObject objectJson = new JSONObject();
    JSONObject headerJson = new JSONObject();
    JSONObject argumentJson = new JSONObject();

    try {
      headerJson.put("x-profile", "v1n");
      argumentJson.put("social_type_name", socialTypeName);
      argumentJson.put("social_user_id", socialUserId);

      objectJson.put("object", Constants.ApiURL.REGIST_SOCIAL_ID_URL);
      objectJson.put("method", "POST");
      objectJson.put("argument", argumentJson);
      objectJson.put("header", headerJson);

    } catch (Exception e) {
      e.printStackTrace();
    }

    ResponseListener responseListener = new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {

        if (httpResult != HttpURLConnection.HTTP_OK) {
          callbackRequestError(httpResult, result, httpRequestResponseListener);
          return;
        }

        try {
          JSONObject responseJson = new JSONObject(result);
          int errorCode = responseJson.optInt("error");
          responseJson.remove("error");

          if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
            if (httpRequestResponseListener != null) {
              httpRequestResponseListener.onSuccess(httpResult, errorCode, responseJson);
            }
          } else {
            if (httpRequestResponseListener != null) {
              httpRequestResponseListener.onError(httpResult, errorCode, responseJson);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };
    RequestHandler.getInstance().request(objectJson, responseListener);

  }

  /**
   * Deprecated. Posts with only the profile header and no argument, and handles the response like
   * the methods above.
   */
  @Deprecated
  public void oldUser(final SelvasResponseListener httpRequestResponseListener) {
    JSONObject objectJson = new JSONObject();
    JSONObject headerJson = new JSONObject();

    try {
      headerJson.put("x-profile", "v1n");

      objectJson.put("object", Constants.ApiURL.OLD_USER_URL);
      objectJson.put("method", "POST");
      objectJson.put("header", headerJson);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    ResponseListener responseListener = new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int nResultCode, String strResult) {

        if (nResultCode != HttpURLConnection.HTTP_OK) {
          callbackRequestError(nResultCode, strResult, httpRequestResponseListener);
          return;
        }

        try {
          JSONObject responseJson = new JSONObject(strResult);
          int errorCode = responseJson.optInt("error");
          responseJson.remove("error");

          if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
            if (httpRequestResponseListener != null) {
              httpRequestResponseListener.onSuccess(nResultCode, errorCode, responseJson);
            }

          } else {
            if (httpRequestResponseListener != null) {
              httpRequestResponseListener.onError(nResultCode, errorCode, responseJson);
            }
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };
    RequestHandler.getInstance().request(objectJson, responseListener);
  }


  /**
   * Posts to the verify URL with no argument or header. Only the hub success code reaches
   * onSuccess; every other code goes to onError with the remaining body.
   */
  public void checkValidSession(final SelvasResponseListener httpRequestResponseListener) {

    JSONObject objectJson = new JSONObject();

    try {
      objectJson.put("object", Constants.ApiURL.VERIFY_URL);
      objectJson.put("method", "POST");

      RequestHandler.getInstance().request(objectJson, new ResponseListener() {

        @Override
        public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {

          if (httpResult != HttpURLConnection.HTTP_OK) {
            callbackRequestError(httpResult, result, httpRequestResponseListener);
            return;
          }

          try {
            JSONObject responseJson = new JSONObject(result);
            // remove returns the value it took out, so this reads "error" and strips it from the
            // body in one step.
            int errorCode = (Integer) responseJson.remove("error");

            if (errorCode == SelvasError.RESULT_CODE_SUCCESS) {
              httpRequestResponseListener.onSuccess(httpResult, errorCode, responseJson);
            } else {
              httpRequestResponseListener.onError(httpResult, errorCode, responseJson);
            }

          } catch (JSONException e) {
          }

        }
      });
    } catch (JSONException e) {
    }
  }

  public void localUser(final SelvasResponseListener httpRequestResponseListener) {

    // A null listener means no request is made at all.
    if (httpRequestResponseListener != null) {
      boolean isCheckHarmful = true;
      AccountV2.getInstance().localUser(isCheckHarmful, httpRequestResponseListener);
    }

  }

  /**
   * Fetches the country list, sending the SIM operator's MCC and MNC when they are known and no
   * user token. On success the device country is added into the server's result object. A 200 or
   * non-200 body that fails to parse goes to callbackRequestError with a null body.
   */
  public void getCountryList(final SelvasResponseListener httpRequestResponseListener) {

    JSONObject objectJson = new JSONObject();
    JSONObject argumentJson = new JSONObject();

    try {
      OperatorData operData = DeviceUtils.getMccCode(InternalContext.getInstance().getApplicationContext());
      if (operData != null) {
        argumentJson.put("mcc_code", operData.getMcc());
        argumentJson.put("mnc_code", operData.getMnc());
      }

      objectJson.put("object", Constants.ApiURL.GET_COUNTRY_LIST_URL);
      objectJson.put("method", "GET");
      objectJson.put("argument", argumentJson);
      objectJson.put("isAttachToken", false);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    RequestHandler.getInstance().request(objectJson, new ResponseListener() {

      @Override
      public void onResponse(final String elapsedTime, final String requestId, final int responseCode, final String responseBody) {

        try {
          JSONObject responseForCallback = new JSONObject(responseBody);

          // The same cast applies: "error" must exist and be an Integer, or the catch below
          // reports error 600.
          int errorCode = (Integer)responseForCallback.remove("error");

          if (errorCode == SelvasError.RESULT_CODE_SUCCESS) {
            JSONObject resultObj = responseForCallback.optJSONObject("result");

            // optJSONObject returns null when "result" is missing or not an object, and the put
            // then throws into the catch, which reports error 600.
            resultObj.put("device_country", DeviceUtils.getDeviceCountry(InternalContext.getInstance().getApplicationContext()));

            JSONObject result = new JSONObject();
            result.put("result", resultObj);

            httpRequestResponseListener.onSuccess(responseCode, errorCode, result);

          } else {
            // When the hub reports an error but the device country is known, a success is built
            // from the device country alone. For example, a device country of "KR" gives
            // onSuccess(HTTP_OK, success, {"result":{"device_country":"KR"}}); only when the
            // device country is empty is the hub error passed on.
            String strDeviceCountry = DeviceUtils.getDeviceCountry(InternalContext.getInstance().getApplicationContext());

            if (TextUtils.isEmpty(strDeviceCountry)) {
              httpRequestResponseListener.onError(responseCode, errorCode, responseForCallback);
            } else {
              JSONObject resultObj = new JSONObject();
              resultObj.put("device_country", strDeviceCountry);

              JSONObject result = new JSONObject();
              result.put("result", resultObj);

              httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, result);
            }
          }


        } catch (Exception e) {
          callbackRequestError(responseCode, null, httpRequestResponseListener);
        }
      }
    });


  }

  /**
   * Records a start time under the stage name and sends it as client_time. stageComplete later
   * reads the same entry. A null or empty name sends nothing.
   */
  public void stageStart(String stageName) {
    if (stageName != null && !stageName.isEmpty()) {
      try {
        JSONObject payload = new JSONObject();
        payload.put("client_time", SelvasStatisticsV2Log.setStageStartTime(stageName));
        SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
            .setAction("stage.start").setTarget(stageName).setPayload(payload).build();
        SelvasStatisticsV2.getInstance().sendLog(log);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Needs a matching stageStart first. With no start time, or a negative one, it logs and returns.
   * Note that client_time here is the stored start time, not the time of completion.
   */
  public void stageComplete(String stageName, String value, String method) {
    if (stageName != null && !stageName.isEmpty()) {
      try {
        Long stageStartTime = SelvasStatisticsV2Log.getStageStartTime(stageName);
        if (stageStartTime == null || stageStartTime < 0L) {
          SelvasLog.e(TAG, "has no stage start information : " + stageName);
          return;
        }

        JSONObject payload = new JSONObject();
        payload.put("client_time", stageStartTime);
        SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
            .setAction("stage.end").setTarget(stageName).setValue(value).setMethod(method).setPayload(payload).build();
        SelvasStatisticsV2.getInstance().sendLog(log);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void enterScreen(String screenName) {
    if (screenName != null && !screenName.isEmpty()) {
      // Read before setScreenInfo replaces it. Swapping the two lines would make prev_client_time
      // equal to the new screen's time.
      Long prevScreenTime = SelvasStatisticsV2Log.getScreenTime();
      Long screenTime = SelvasStatisticsV2Log.setScreenInfo(screenName);

      try {
        JSONObject payload = new JSONObject();
        payload.put("client_time", screenTime);
        payload.put("prev_client_time", prevScreenTime);
        SelvasStatisticsV2.getInstance().sendLog(new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SCREEN)
            .setTarget(screenName).setPayload(payload).build());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Sends a free-form event with action "sh_userlog". modifyNickName also uses it with target
   * "stat.nick".
   */
  public void userLog(String target, String value) {
    try {
      SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
          .setAction("sh_userlog").setTarget(target).setValue(value).build();
      SelvasStatisticsV2.getInstance().sendLog(log);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same as the two-argument form, plus a method and a payload.
   */
  public void userLog(String target, String value, String method, JSONObject payload) {
    try {
      SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
          .setAction("sh_userlog").setTarget(target).setValue(value).setMethod(method).setPayload(payload).build();
      SelvasStatisticsV2.getInstance().sendLog(log);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same event type, with action "debug".
   */
  public void debugLog(String target, String value) {
    try {
      SelvasStatisticsV2.getInstance()
          .sendLog(new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
          .setAction("debug").setTarget(target).setValue(value).build());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void enterChannel(String channel) {
    // The channel is stored before the log is built, so it stays set even when building the log
    // throws.
    SelvasStatisticsV2Custom.getInstance().setChannel(channel);

    try {
      SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.CHANNEL)
          .setTarget(channel).build();
      SelvasStatisticsV2.getInstance().sendLog(log);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void updateCustomFilter(SelvasStatisticsV2Constants.StatisticsV2Custom custom, String value) {
    SelvasStatisticsV2Custom.getInstance().update(custom, value);
  }

  /**
   * Deprecated. category is ignored, and value is sent as the target string; for example, 42
   * becomes target "42".
   */
  @Deprecated
  public void createEvent(String category, String action, String method, long value) {
    try {
      SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT)
          .setAction(action).setTarget(String.valueOf(value)).setMethod(method).build();
      SelvasStatisticsV2.getInstance().sendLog(log);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Deprecated
  public void firstTimeExpEvent(String category, String eventName, String method, long value) {
    // Only eventName is used; the other three arguments are dropped.
    firstTimeExpEvent(eventName);
  }

  public void firstTimeExpEvent(String eventName) {
    // 이미 보낸 FTE 는 다시 보내지 않는다.
    if (EvraRenFTECache.INSTANCE.isDuplicateFTE(eventName)) {
      SelvasLog.d(TAG, "[firstTimeExpEvent] duplicate FTE : " + eventName);
      return;
    }

    try {
      SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2First.FEVENT)
          .setTarget(eventName).build();
      SelvasStatisticsV2.getInstance().sendLog(log);
      // The event is marked in the cache only after sendLog returns. If building the log throws, a
      // later call with the same name can still send it.
      EvraRenFTECache.INSTANCE.setFTE(eventName);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Requests the server time without the user token, and the callback ignores the response.
   */
  private void checkServerTime() {
    JSONObject objectJson = new JSONObject();

    try {
      objectJson.put("object", Constants.ApiURL.SERVER_TIME_CHECK_URL);
      objectJson.put("method", "GET");
      objectJson.put("isAttachToken", false);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    RequestHandler.getInstance().request(objectJson, new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {
      }
    });
  }

  /**
   * Checks an external account type for this device. Instead of the user token, it sends an
   * Authorization header of the form client_id="...",secret_key="..." built from the app info. A
   * non-200 status calls onError with the HTTP status but RESULT_CODE_SUCCESS as the code, so
   * callers must read httpResult. An unparsable body reports SE_JSON_PARSE_ERROR.
   */
  public void checkExternal(String externalType, final SelvasResponseListener chkListener) {
    JSONObject argumentJson = new JSONObject();
    JSONObject objectJson = new JSONObject();
    JSONObject headerJson = new JSONObject();

    try {
      headerJson.put("x-profile", "v1n");
      SelvasAppInfoClass appInfo = SelvasAppInfoClass.getInstance();
      headerJson.put("Authorization",
          "client_id=\"" + appInfo.getGameClientId() + "\",secret_key=\"" + appInfo.getGameSecretKey() + "\"");

      argumentJson.put("external_type_name", externalType);
      argumentJson.put("udid", DeviceUtils.getInstance().getUdid());

      objectJson.put("object", Constants.ApiURL.EXTERNAL_CHECK_URL);
      objectJson.put("method", "POST");
      objectJson.put("argument", argumentJson);
      objectJson.put("header", headerJson);
      objectJson.put("isAttachToken", false);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    RequestHandler.getInstance().request(objectJson, new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {
        if (httpResult != HttpURLConnection.HTTP_OK) {
          JSONObject resultJson = new JSONObject();

          try {
            resultJson.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
          } catch (JSONException e) {
            e.printStackTrace();
          }

          chkListener.onError(httpResult, SelvasError.RESULT_CODE_SUCCESS, resultJson);
          return;
        }

        try {
          JSONObject response = new JSONObject(result);
          int errorCode = response.optInt("error");
          response.remove("error");

          if (errorCode == SelvasError.RESULT_CODE_SUCCESS) {
            chkListener.onSuccess(httpResult, errorCode, response);
          } else {
            chkListener.onError(httpResult, errorCode, response);
          }
        } catch (JSONException e) {
          e.printStackTrace();

          JSONObject resultJson = new JSONObject();
          try {
            resultJson.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
          } catch (JSONException e1) {
          }

          chkListener.onError(httpResult, SelvasError.SE_JSON_PARSE_ERROR, resultJson);
        }
      }
    });
  }

  /**
   * Login through AccountV1. The two- and four-argument forms below also pass null for the
   * argument right before the listener.
   */
  public void login(Activity activity, String externalId, String externalType, String externalToken, String externalNick, SelvasResponseListener httpRequestResponseListener) {
    AccountV1.getInstance().login(activity, externalId, externalType, externalToken, externalNick, null, httpRequestResponseListener);
  }

  public void login(Activity activity, String externalId, String externalType, SelvasResponseListener httpRequestResponseListener) {
    AccountV1.getInstance().login(activity, externalType, externalId, null, httpRequestResponseListener);
  }

  public void login(Activity activity, SelvasResponseListener httpRequestResponseListener) {
    AccountV1.getInstance().login(activity, null, httpRequestResponseListener);
  }

  /**
   * Same overload set as login, routed through AccountV2.
   */
  public void loginV2(Activity activity, String externalId, String externalType, String externalToken, String externalNick, SelvasResponseListener httpRequestResponseListener) {
    AccountV2.getInstance().login(activity, externalId, externalType, externalToken, externalNick, null, httpRequestResponseListener);
  }

  public void loginV2(Activity activity, String externalId, String externalType, SelvasResponseListener httpRequestResponseListener) {
    AccountV2.getInstance().login(activity, externalType, externalId, null, httpRequestResponseListener);
  }

  public void loginV2(Activity activity, SelvasResponseListener httpRequestResponseListener) {
    AccountV2.getInstance().login(activity, null, httpRequestResponseListener);
  }

  public void loginV2(Activity activity, String loginData, SelvasResponseListener httpRequestResponseListener) {
    // Only null is rejected, and it gets an immediate onError; an empty string is passed on to
    // AccountV2.
    if (loginData == null) {
      JSONObject resultJson = new JSONObject();
      try {
        resultJson.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
      } catch (JSONException e) {
      }
      httpRequestResponseListener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_PARAMETER_INVALID, resultJson);
      return;
    }

    AccountV2.getInstance().login(activity, loginData, httpRequestResponseListener);
  }

  /**
   * Login through AccountV2WithShardId, with the same argument layout as the V2 overloads.
   */
  public void loginV2WithShardId(Activity activity, SelvasResponseListener httpRequestResponseListener) {
    AccountV2WithShardId.getInstance().login(activity, null, httpRequestResponseListener);
  }

  public void loginV2WithShardId(Activity activity, String externalId, String externalType, SelvasResponseListener httpRequestResponseListener) {
    AccountV2WithShardId.getInstance().login(activity, externalType, externalId, null, httpRequestResponseListener);
  }

  /**
   * Maps the two product hub servers to their statistics types and sends elapsedTime as the
   * target. Any other HUB_SRV value returns without logging.
   */
  private void sendCheckExternalLog(HUB_SRV hubSrv, String elapsedTime) {
    ISelvasStatisticsV2Type type;

    if (hubSrv == HUB_SRV.PRODUCT_SELVAS) {
      type = SelvasStatisticsV2Constants.StatisticsV2Misc.SELVAS;
    } else if (hubSrv == HUB_SRV.PRODUCT_PLAY_SELVAS) {
      type = SelvasStatisticsV2Constants.StatisticsV2Misc.PLAYSELVAS;
    } else {
      return;
    }

    SelvasLog.d(TAG, "[sendCheckExternalLog] code : " + type.getString() + ", elapsedTime : " + elapsedTime);

    try {
      SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(type).setTarget(elapsedTime).build();
      SelvasStatisticsV2.getInstance().sendLog(log);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Answers at once from the cached invitee status when it is known. An unknown status triggers a
   * server query. A successful response caches the answer: true becomes INVITEES_USER, and false
   * or a missing value becomes NOT_INVITEES_USER, so later calls no longer hit the network.
   */
  public void queryInvitedUserReward(final SelvasResponseListener httpRequestResponseListener) {
    SelvasUserInfoClass.INVITEES_STATUS inviteesStatus = SelvasUserInfoClass.getInstance().getInviteesStatus();

    SelvasLog.d(TAG, "[queryInvitedUserReward] inviteesStatus : " + inviteesStatus);

    try {
      if (inviteesStatus == SelvasUserInfoClass.INVITEES_STATUS.INVITEES_USER) {
        JSONObject result = new JSONObject();
        result.put("result", true);
        httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, result);
      } else if (inviteesStatus == SelvasUserInfoClass.INVITEES_STATUS.NOT_INVITEES_USER) {
        JSONObject result = new JSONObject();
        result.put("result", false);
        httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, result);
      } else {
        // 상태를 모르면 서버에 조회한다.
        JSONObject objectJson = new JSONObject();

        try {
          objectJson.put("object", Constants.ApiURL.REWARD_CHECK_URL);
          objectJson.put("method", "POST");
        } catch (JSONException e) {
          e.printStackTrace();
        }

        RequestHandler.getInstance().request(objectJson, new ResponseListener() {
          @Override
          public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {
            if (httpResult != HttpURLConnection.HTTP_OK) {
              callbackRequestError(httpResult, result, httpRequestResponseListener);
              return;
            }

            // If the status became INVITEES_USER while this request was in flight, that cached
            // answer is sent and the response body is not parsed. A cached NOT_INVITEES_USER does
            // not short-circuit here.
            if (SelvasUserInfoClass.getInstance().getInviteesStatus() == SelvasUserInfoClass.INVITEES_STATUS.INVITEES_USER) {
              JSONObject resultJson = new JSONObject();
              try {
                resultJson.put("result", true);
                httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, resultJson);
                return;
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }

            try {
              JSONObject response = new JSONObject(result);
              int errorCode = response.optInt("error");
              response.remove("error");

              if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
                if (response.optBoolean("result", false)) {
                  SelvasUserInfoClass.getInstance().setInviteesStatus(SelvasUserInfoClass.INVITEES_STATUS.INVITEES_USER);
                } else {
                  SelvasUserInfoClass.getInstance().setInviteesStatus(SelvasUserInfoClass.INVITEES_STATUS.NOT_INVITEES_USER);
                }

                httpRequestResponseListener.onSuccess(httpResult, errorCode, response);
              } else {
                httpRequestResponseListener.onError(httpResult, errorCode, response);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * A null listener does nothing. Otherwise it reports HTTP_OK with SE_JSON_PARSE_ERROR and the
   * generic error string.
   */
  public void sendJsonExceptionCallback(final SelvasResponseListener httpRequestResponseListener) {
    if(httpRequestResponseListener != null) {
      JSONObject result = new JSONObject();

      try {
        result.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      httpRequestResponseListener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_JSON_PARSE_ERROR, result);
    }
  }

  /**
   * Deprecated. Always answers WHITE_LIST_OFF at once and sends no request.
   */
  @Deprecated
  public void checkWhiteListUserWithChannel(String userId, String channel, final SelvasResponseListener httpRequestResponseListener) {
    WHITE_USER_STATUS whiteUserStatus = WHITE_USER_STATUS.WHITE_LIST_OFF;

    JSONObject result = new JSONObject();

    try {
      result.put("result", whiteUserStatus);
      httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, result);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * A null or empty channel or nickname skips the request, and the method still reports success
   * with the OK string. With valid input it posts, and any 200 response counts as success; the
   * hub's "error" field is not read.
   */
  public void setNickNameWithChannel(String channel, String nickName, int characterLevel, final SelvasResponseListener httpRequestResponseListener) {
    SelvasLog.d(TAG, "[setNickNameWithChannel] channel : " + channel + ", nickname : " + nickName);

    if(channel == null || channel.isEmpty()||nickName == null||nickName.isEmpty()){

    }else {
      try {
        JSONObject argument = new JSONObject();
        JSONObject httpRequest = new JSONObject();
        argument.put("nick_name", nickName);
        argument.put("channel", channel);
        argument.put("level", characterLevel);
        httpRequest.put("object", Constants.ApiURL.SET_NICKNAME_CH_URL);
        httpRequest.put("method", "POST");
        httpRequest.put("argument", argument);

        RequestHandler.getInstance().request(httpRequest, new ResponseListener() {

          @Override
          public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {
            if (httpResult != HttpURLConnection.HTTP_OK) {
              callbackRequestError(httpResult, result, httpRequestResponseListener);
              return;
            }

            JSONObject resultObj = new JSONObject();

            try {
              resultObj.put("result", SelvasString.getString(SelvasString.se_str_OK));
            } catch (JSONException e) {
              e.printStackTrace();
            }

            httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, resultObj);
          }
        });
      } catch (JSONException e) {
        sendJsonExceptionCallback(httpRequestResponseListener);
      }
      // Leaves before the success block below, which is used only by the invalid-input path.
      return;
    }
    JSONObject result = new JSONObject();
    try {
      result.put("result", SelvasString.getString(SelvasString.se_str_OK));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, result);
  }

  public void setPushId(String pushId) {
    EvraRenFCMManager.registerToken(pushId, InternalContext.getInstance().getApplicationContext());
  }

  /**
   * Parses the last four characters of userId as the shard number; for example, "user0042" gives
   * 42. userId must be at least four characters long and end in digits, otherwise the substring or
   * parse exception escapes this method, because only JSONException is caught.
   */
  public void setShardID(String userId, final SelvasResponseListener httpRequestResponseListener) {
    try {
      // userId 의 마지막 4자리가 shard id
      int shardId = Integer.valueOf(userId.substring(userId.length() - 4));
      JSONObject extra = new JSONObject();
      extra.put("shard_id", shardId);
      setUserExtraInfo(extra, new ResponseListener() {
        @Override
        public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {
          if (httpResult != HttpURLConnection.HTTP_OK) {
            callbackRequestError(httpResult, result, httpRequestResponseListener);
            return;
          }

          try {
            JSONObject response = new JSONObject(result);
            int errorCode = (Integer)response.remove("error");

            if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
              // Always passes HTTP_OK, since the non-200 case has already returned.
              httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, errorCode, response);
            } else {
              httpRequestResponseListener.onError(HttpURLConnection.HTTP_OK, errorCode, response);
            }

          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Shared by setShardID and modifyNickName: posts the given argument with the profile header to
   * the nickname-modify endpoint. The caller's listener parses the response.
   */
  private void setUserExtraInfo(JSONObject argument, ResponseListener responseListener) {

    JSONObject objectJson = new JSONObject();
    JSONObject headerJson = new JSONObject();

    try {
      headerJson.put("x-profile", "v1n");

      objectJson.put("object", Constants.ApiURL.MODIFY_NICK_URL);
      objectJson.put("method", "POST");
      objectJson.put("argument", argument);
      objectJson.put("header", headerJson);

    } catch (JSONException e) {
      e.printStackTrace();
    }
    RequestHandler.getInstance().request(objectJson, responseListener);
  }

  /**
   * Changes the nickname on the hub and keeps the local copy in step. The local nick changes only
   * after the hub confirms, and a "stat.nick" user log is sent on both the success and the error
   * path.
   */
  public void modifyNickName(final String nickName, int characterLevel, final SelvasResponseListener httpRequestResponseListener) {

    try {
      JSONObject extra = new JSONObject();
      extra.put("nick_name", nickName);
      extra.put("level", characterLevel);

      setUserExtraInfo(extra, new ResponseListener() {
        @Override
        public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {
          if (httpResult != HttpURLConnection.HTTP_OK) {
            callbackRequestError(httpResult, result, httpRequestResponseListener);
            return;
          }

          try {
            JSONObject response = new JSONObject(result);
            int errorCode = response.optInt("error");
            response.remove("error");

            // The local nickname changes only on code 1000; any other code is reported as an error.
            if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
              SelvasUserInfoClass.getInstance().setUserNick(nickName);
            } else {
              httpRequestResponseListener.onError(HttpURLConnection.HTTP_OK, errorCode, response);
              // The error path logs here because the return below skips the log at the end of the
              // callback.
              userLog("stat.nick", nickName);
              return;
            }

            JSONObject resultObj = new JSONObject();

            try {
              resultObj.put("result", SelvasString.getString(SelvasString.se_str_OK));
            } catch (JSONException e) {
              e.printStackTrace();
            }

            httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, resultObj);
          } catch (JSONException e) {
            e.printStackTrace();
          }

          userLog("stat.nick", nickName);
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  /**
   * Uses the stored campaign value as a recommend code, with a listener that ignores both results.
   * Nothing happens when the campaign is empty or the recommend code has already been processed.
   */
  public void checkRecommendCode() {
    String utmCampaign = SelvasUserInfoClass.getInstance().getUtmCampaign();

    if (utmCampaign != null && !utmCampaign.isEmpty()) {
      queryUserForReward(utmCampaign, null, new SelvasResponseListener() {
        @Override
        public void onSuccess(int httpResult, int responseCode, JSONObject result) {
        }

        @Override
        public void onError(int httpResult, int responseCode, JSONObject result) {
        }
      });
    }
  }

  @Deprecated
  public void friends(final SelvasResponseListener httpRequestResponseListener) {
    SelvasFriends.getInstance().friends(httpRequestResponseListener);
  }

  /**
   * Same as the three-argument form with country set to false.
   */
  public void storeLinkUrlForSNS(SNS_TYPE snsType, final SelvasResponseListener httpRequestResponseListener) {
    SelvasInvitaion.getInstance().storeLinkUrlForSNS(snsType, false, httpRequestResponseListener);
  }

  public void storeLinkUrlForSNS(SNS_TYPE snsType, Boolean country, final SelvasResponseListener httpRequestResponseListener) {
    SelvasInvitaion.getInstance().storeLinkUrlForSNS(snsType, country, httpRequestResponseListener);
  }

  /**
   * Uses the fixed channel "sh_sms", with country false.
   */
  public void storeLinkUrlForSMS(String botableName, final SelvasResponseListener httpRequestResponseListener) {
    SelvasInvitaion.getInstance().storeLinkUrlWithMakeReferrer("sh_sms", botableName, false,
        httpRequestResponseListener);
  }

  public void storeLinkUrlForSMS(String botableName, Boolean country, final SelvasResponseListener httpRequestResponseListener) {
    SelvasInvitaion.getInstance().storeLinkUrlWithMakeReferrer("sh_sms", botableName,
        country, httpRequestResponseListener);
  }

  @Deprecated
  public void storeLinkUrl(String szEventChannel, final SelvasResponseListener httpRequestResponseListener) {
    SelvasInvitaion.getInstance().storeLinkUrlWithSearch(szEventChannel, null, false, null, httpRequestResponseListener);
  }

  public void storeLinkUrlEx(FunnelReferrer referrer, final SelvasResponseListener httpRequestResponseListener) {
    // A null referrer gets an immediate onError with SE_PARAMETER_INVALID; otherwise the short
    // market URL is built from it.
    if (referrer == null) {
      JSONObject result = new JSONObject();

      try {
        result.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      httpRequestResponseListener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_PARAMETER_INVALID, result);
      return;
    }

    SelvasInvitaion.getInstance().getShortMarketUrl(referrer, httpRequestResponseListener);

  }

  public void storeLinkUrlEx(String szEventChannel, FunnelReferrer referrer, final SelvasResponseListener httpRequestResponseListener) {
    SelvasInvitaion.getInstance().storeLinkUrlWithSearch(szEventChannel, null, false, referrer, httpRequestResponseListener);
  }

  @Deprecated
  public void inviteBySms(String address, String msg, final SelvasResponseListener httpRequestResponseListener) {
    SelvasSNS.getInstance().inviteBySms(address, msg, httpRequestResponseListener);
  }

  /**
   * Sends the email with no result callback.
   */
  public void sendEmail(String[] address, String subject, String msg) {
    SelvasSNS.getInstance().sendEmail(address, subject, msg, null);
  }

  public void sendEmail(String[] address, String subject, String msg, final SelvasResponseListener httpRequestResponseListener){
    SelvasSNS.getInstance().sendEmail(address, subject, msg, httpRequestResponseListener);
  }

  /**
   * Each of these checks whether one fixed package name is installed on the device.
   */
  public boolean isAvailableLineMessage(){
    return SelvasSNS.getInstance().checkIsInstalledApp("jp.naver.line.android");
  }

  public boolean isAvailableKako(){
    return SelvasSNS.getInstance().checkIsInstalledApp("com.kakao.talk");
  }

  public boolean isAvailableWhatsApp(){
    return SelvasSNS.getInstance().checkIsInstalledApp("com.whatsapp");
  }

  public void sendWhatsAppMessage(String msg, final SelvasResponseListener httpRequestResponseListener) {
    SelvasSNS.getInstance().sendWhatsAppMessage(msg, httpRequestResponseListener);
  }

  public void sendLineMessage(String msg) {
    // No result callback.
    SelvasSNS.getInstance().sendLineMessage(msg, null);
  }

  public void sendLineMessage(String msg, final SelvasResponseListener httpRequestResponseListener) {
    SelvasSNS.getInstance().sendLineMessage(msg, httpRequestResponseListener);
  }

  public String getInvitationMSGWithoutPic(JSONObject dataObj, boolean isMustNoImg) {
    return SelvasSNS.getInstance().getInvitationMSGWithoutPic(dataObj, isMustNoImg);
  }

  @Deprecated
  public void sendKakaoMessage(String link) {
    SelvasSNS.getInstance().sendKakaoMessage(link);
  }

  /**
   * Only link is forwarded; activity and text are ignored.
   */
  @Deprecated
  public void sendKakaoLink(Activity activity, String text, String link) {
    SelvasSNS.getInstance().sendKakaoMessage(link);
  }

  public void sendSMS(final Activity activity, String numberStr, String bodyText, final SelvasResponseListener httpRequestResponseListener) {
    SelvasSNS.getInstance().sendSMS(activity, numberStr, bodyText, httpRequestResponseListener);
  }

  public void setSocialFriends(final String socialName, final JSONArray friendsIds, final SelvasResponseListener httpRequestResponseListener) {
    SelvasFriends.getInstance().setSocialFriends(socialName, friendsIds, httpRequestResponseListener);
  }

  /**
   * Both arguments are logged and then passed on. The returned int comes straight from
   * SelvasLocalPush.
   */
  public int setLocalPush(SelvasDateTimeClass dateTime, SelvasNotiOption options) {
    SelvasLog.d(TAG, "[setLocalPush] option : " + options);
    SelvasLog.d(TAG, "[setLocalPush] setTime : " + dateTime);

    return SelvasLocalPush.getInstance().setLocalPush(dateTime, options);
  }

  public void cancelLocalPush(int uid) {
    SelvasLocalPush.getInstance().cancelLocalPush(uid);
  }

  public void cancelAllLocalPush() {
    SelvasLocalPush.getInstance().cancelAllLocalPush();
  }

  /**
   * All payment calls go to the SelvasPayment.INSTANCE singleton.
   */
  public void SelvasIabInit(String publicKey, boolean isPurchaseTestMode, SelvasResponseListener httpRequestResponseListener) {
    SelvasPayment.INSTANCE.iabInit(publicKey, isPurchaseTestMode, httpRequestResponseListener);
  }

  public boolean areSubscriptionsSupported() {
    return SelvasPayment.INSTANCE.areSubscriptionsSupported();
  }

  public void SelvasIabUnbindService() {
    SelvasPayment.INSTANCE.iabUnbindService();
  }

  public void SelvasIabQueryInventory(String[] skus, SelvasResponseListener httpRequestResponseListener) {
    SelvasPayment.INSTANCE.iabQueryInventory(skus, httpRequestResponseListener);
  }

  public void SelvasIabQueryInventoryForPendingList(String[] skus, SelvasResponseListener httpRequestResponseListener) {
    SelvasPayment.INSTANCE.iabQueryInventoryForPendingList(skus, httpRequestResponseListener);
  }

  public void SelvasIabConsumeProduct(String sku, boolean isApprovedImmediately, SelvasResponseListener httpRequestResponseListener) {
    SelvasPayment.INSTANCE.iabConsumeProduct(sku, isApprovedImmediately, httpRequestResponseListener);
  }

  public void SelvasIabConsumeProduct(String sku, SelvasResponseListener httpRequestResponseListener) {
    // Same as the three-argument form with isApprovedImmediately set to true.
    SelvasPayment.INSTANCE.iabConsumeProduct(sku, true, httpRequestResponseListener);
  }

  public void SelvasIabConsumeProduct(SelvasConsumeClass consumeClass, final SelvasResponseListener httpRequestResponseListener) {
    SelvasPayment.INSTANCE.iabConsumeProduct(consumeClass, httpRequestResponseListener);
  }

  /**
   * Marks every sku with true before consuming. A null array throws when the loop starts; an empty
   * array forwards an empty consume class.
   */
  public void SelvasIabConsumeProduct(String[] skus, final SelvasResponseListener httpRequestResponseListener) {
    //Creating a consumeClass
    SelvasConsumeClass consumeClass = new SelvasConsumeClass();
    //Set default value: true;
    for (String item : skus) {
      consumeClass.putConsumeItem(item, true);
    }

    SelvasPayment.INSTANCE.iabConsumeProduct(consumeClass, httpRequestResponseListener);
  }

  public void SelvasIabPurchaseProductG4(Activity activity, String productId, String developPayload, SelvasResponseListener httpRequestResponseListener){
    SelvasPayment.INSTANCE.iabPurchaseProductG4(activity, productId, developPayload, httpRequestResponseListener);
  }

  public void sendPurchaseStart(String productId, String price)  {
    // the start log carries no price; the transaction is not known yet
    SelvasPayment.sendPurchaseStart(productId, productId, null);
  }

  public void reportChatUser(String roomId, String receiverArms, String receiverId, String reason, String ex){
    //not used
  }

  /**
   * Creates the second helper only once. Its callbacks read mSelvasGameHelperListener when they
   * fire, so a listener set later by GooglePlayGameSignInActivity gets the result. Exceptions and
   * Errors during setup are only logged, so initialize carries on.
   */
  private void GooglePlayGameSetupV2(final Activity activity)
  {
    SelvasLog.d(TAG, "SignInGooglePlayGameSetup");
    try{
      if (mGooglePlayGameHelper == null)
      {
        mGooglePlayGameHelper = new SignInGooglePlayGame(activity);
        mGooglePlayGameHelper.setup(new SignInGooglePlayGame.SignInGooglePlayGameListener() {
          @Override
          public void onSignInFailed() {
            SelvasLog.d(TAG, "SignInFail");
            mSelvasGameHelperListener.onSignInFailed(200, "SignInFail!!");

          }

          @Override
          public void onSignInSucceeded() {
            SelvasLog.d(TAG, "SignInSuccess");
            // A null player id is sent as an empty string, so the listener never gets null on
            // success.
            mSelvasGameHelperListener.onSignInSucceeded((mGooglePlayGameHelper.getPlayerId() != null) ? mGooglePlayGameHelper.getPlayerId() : "");
          }
        });
      }
    }
    catch (Exception e)
    {
      SelvasLog.d(TAG, "SignInGooglePlayGameSetup catch : " + e.toString());
    }
    catch (Error e)
    {
      SelvasLog.d(TAG, "SignInGooglePlayGameSetup catch : " + e.toString());
    }
  }

  /**
   * Needs the SignInGooglePlayGame helper; without it, the listener gets GP_NOT_INIT at once.
   * Otherwise it stores the listener and launches SelvasPurchaseActivity with purpose 3 and the
   * mandatory flag.
   */
  public void GooglePlayGameSignInActivity(final SelvasGameHelperListener selvasGameHelperListener, final boolean mandatory)
  {
    if(mGooglePlayGameHelper == null){
      selvasGameHelperListener.onSignInFailed(SelvasError.SE_SELVAS_GP_NOT_INIT,SelvasString.getString(SelvasString.se_str_GP_NOT_INT));
      return;
    }

    mSelvasGameHelperListener = selvasGameHelperListener;
    Context appContext = InternalContext.getInstance().getApplicationContext();
    Intent intent = new Intent(appContext, SelvasPurchaseActivity.class);
    intent.putExtra("com.evraren.PURPOSE", ACTIVITY_TYPE_GOOGLE_PLAY_V2);
    intent.putExtra("com.evraren.GOOGLEEXTERNAL", mandatory);
    // Needed because the activity is started from the application context.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    appContext.startActivity(intent);
  }

  public SignInGooglePlayGame getGooglePlayGame(){
    return mGooglePlayGameHelper;
  }

  public String getGooglePlayGameCurrentPlayerIdV2(){
    // Returns null when the helper is missing or not connected.
    if(mGooglePlayGameHelper != null && mGooglePlayGameHelper.isConnected()){
      return mGooglePlayGameHelper.getPlayerId();
    }else{
      return null;
    }
  }

  /**
   * Exchanges the helper's server auth code for OAuth tokens at the public Google token endpoint,
   * using a client id and secret read from metadata, and without the hub token. On success the
   * listener gets the whole token response. When the helper is missing or not connected, onError
   * reports HTTP_OK and RESULT_CODE_SUCCESS with a fixed message.
   */
  public void getGooglePlayAccessTokenId(final SelvasResponseListener httpRequestResponseListener){
    SelvasLog.d(TAG, "mGooglePlayGameHelper : " + mGooglePlayGameHelper);
    if(mGooglePlayGameHelper != null){
      SelvasLog.d(TAG, "isConnected : " + mGooglePlayGameHelper.isConnected());
    }
    if(mGooglePlayGameHelper != null && mGooglePlayGameHelper.isConnected() ) {

      SelvasLog.d(TAG, "getGooglePlayAccessTokenId");

      try{
        JSONObject argument = new JSONObject();
        argument.put("code", mGooglePlayGameHelper.getServerAuthToken());
        argument.put("client_id", Util.getMetaStringData(InternalContext.getInstance().getApplicationContext(),"com.evraren.clientId"));
        argument.put("client_secret", Util.getMetaStringData(InternalContext.getInstance().getApplicationContext(),"com.evraren.clientSecret"));
        argument.put("grant_type", "authorization_code");

        JSONObject oToGetExternalRequest = new JSONObject();
        oToGetExternalRequest.put("url","https://www.googleapis.com/oauth2/v4/token");
        oToGetExternalRequest.put("method","POST");

        oToGetExternalRequest.put("isAttachToken",false);

        oToGetExternalRequest.put("argument", argument);
        RequestHandler.getInstance().request(oToGetExternalRequest, new ResponseListener(){
          @Override
          public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {
            try{
              JSONObject tokenResultInfo = new JSONObject(result);

              // getString throws when "expires_in" or "scope" is missing, so a token response
              // without them (an error's) is reported as error 600.
              SelvasLog.d(TAG, "expires_in : " + tokenResultInfo.getString("expires_in"));
              SelvasLog.d(TAG, "scope : " + tokenResultInfo.getString("scope"));

              // org.json's getString throws rather than returning null, so a response without
              // "access_token" goes to the catch and to callbackRequestError.
              if(tokenResultInfo.getString("access_token") != null){
                httpRequestResponseListener.onSuccess(httpResult, SelvasError.RESULT_CODE_SUCCESS, tokenResultInfo);
              }
            }catch(JSONException e){
              SelvasLog.d(TAG, e.toString());
              callbackRequestError(httpResult, null, httpRequestResponseListener);
            }
          }
        });
      }catch(JSONException e){
        SelvasLog.d(TAG, e.toString());
      }
    }else{
      JSONObject errJson = new JSONObject();
      try {
        errJson.put("result", "GooglePlayGameHelper null");
      }catch (JSONException e){
        SelvasLog.d(TAG, e.toString());
      }
      httpRequestResponseListener.onError(HttpURLConnection.HTTP_OK,SelvasError.RESULT_CODE_SUCCESS,errJson);
    }
  }

  public void GooglePlayGameSignOutV2(){
    // Signs out only while connected; otherwise it does nothing.
    if(mGooglePlayGameHelper != null && mGooglePlayGameHelper.isConnected() ){
      mGooglePlayGameHelper.signOut();
    }
  }

  public boolean GooglePlayGameIsSignedInV2(){
    if(mGooglePlayGameHelper == null){
      return false;
    }
    return mGooglePlayGameHelper.isSignedIn();
  }


  /**
   * Creates the GameHelper once, with its debug logging following SelvasManager. Both callbacks
   * first update the signed-in flag in user info, then fire and clear the one-shot internal
   * listener, and only then notify the game listener.
   */
  private void GooglePlayGameSetup(final Activity activity) {
    SelvasLog.d(TAG, "GooglePlayGameSetup");
    try {
      if (mSelvasGameHelper == null) {
        mSelvasGameHelper = new GameHelper(activity, GameHelper.CLIENT_GAMES);
        mSelvasGameHelper.enableDebugLog(SelvasManager.getDebugLog());
        // setup 이 있어야 로그인 가능
        mSelvasGameHelper.setup(new GameHelper.GameHelperListener() {
          @Override
          public void onSignInFailed() {
            SelvasUserInfoClass.getInstance().setIsPlayGameSignedIn(false);
            if (mInternalActivityGoogleLoginListener != null) {
              mInternalActivityGoogleLoginListener.onFinished();
              mInternalActivityGoogleLoginListener = null;
            }

            // The reason is read from the helper. When there is none, the failure is reported as a
            // user cancel.
            GameHelper.SignInFailureReason signInError = mSelvasGameHelper.getSignInError();
            if (signInError != null) {
              mSelvasGameHelperListener.onSignInFailed(signInError.getServiceErrorCode(), signInError.toString());
            } else {
              mSelvasGameHelperListener.onSignInFailed(SelvasError.SE_SELVAS_GOOGLE_PLAY_GAMES_USER_CANCELED, SelvasString.getString(SelvasString.se_str_USER_CANCEL));
            }
          }

          @Override
          public void onSignInSucceeded() {
            SelvasUserInfoClass.getInstance().setIsPlayGameSignedIn(true);
            if (mInternalActivityGoogleLoginListener != null) {
              mInternalActivityGoogleLoginListener.onFinished();
              mInternalActivityGoogleLoginListener = null;
            }

            // The player id is read through getGoogleApiClient, which returns this GameHelper's
            // client.
            mSelvasGameHelperListener.onSignInSucceeded(getGooglePlayGameCurrentPlayerId());
          }
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Error e) {
      e.printStackTrace();
    }
  }

  /**
   * Links an external account to the current user. TextUtils.isEmpty rejects both null and ""
   * through the shared invalid-parameter callback. The leave flag sent equals isForce.
   */
  public void registerExternalAccount(final String playerId, final String linkType, boolean isForce, final SelvasResponseListener httpRequestResponseListener) {
    SelvasLog.d(TAG,"[registerExternalAccount] externalId: " + playerId + ", externalType: " + linkType + ", isUnregister: " + isForce);

    if(TextUtils.isEmpty(playerId) || TextUtils.isEmpty(linkType)){
      Util.sendInvalidParameterCallback(httpRequestResponseListener);
      return;
    }
    JSONObject headerJson = new JSONObject();
    JSONObject argumentJson = new JSONObject();
    JSONObject objectJson = new JSONObject();

    try {
      headerJson.put("x-profile", "v1n");
      argumentJson.put("external_id", playerId);
      argumentJson.put("external_type_name", linkType);

      if(isForce) {
        argumentJson.put("leave", true);
      }else{
        argumentJson.put("leave", false);
      }

      objectJson.put("object", Constants.ApiURL.EXTERNAL_REGIST2_URL);
      objectJson.put("method", "POST");
      objectJson.put("argument", argumentJson);
      objectJson.put("header", headerJson);

    }catch (JSONException e){
      e.printStackTrace();
    }

    RequestHandler.getInstance().request(objectJson, new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {
        // A non-200 status reports SE_HTTP_ERROR with the fail string; the body is dropped rather
        // than passed to callbackRequestError.
        if (httpResult != HttpURLConnection.HTTP_OK) {
          JSONObject resultJson = new JSONObject();

          try {
            resultJson.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
          } catch (JSONException e) {
            e.printStackTrace();
          }

          httpRequestResponseListener.onError(httpResult, SelvasError.SE_HTTP_ERROR, resultJson);
          return;
        }

        try {
          JSONObject response = new JSONObject(result);
          int errorCode = response.optInt("error");
          response.remove("error");

          // 5410 은 이미 연동된 계정으로 성공 처리
          if(errorCode == SelvasError.RESULT_CODE_SUCCESS || errorCode == SelvasError.RESULT_CODE_CONNECTED_OTEHR_SELVAS_ACCOUNT){
            httpRequestResponseListener.onSuccess(httpResult, errorCode, response);
          }else {
            // Any other hub code goes to onError. A 200 body that fails to parse only prints, and
            // the listener is not called.
            httpRequestResponseListener.onError(httpResult, errorCode, response);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

  }

  /**
   * Queries the link status of an external account. It rejects empty input like
   * registerExternalAccount, and reports a non-200 status as RESULT_CODE_ERROR_LOGIN_FAIL.
   */
  public void checkExternalAccountStatus(String playerId, String linkType, final SelvasResponseListener chkListener){
    SelvasLog.d(TAG, "[checkExternalAccountStatus] externalId : "+playerId+", externalType: "+linkType);
    if(TextUtils.isEmpty(playerId) || TextUtils.isEmpty(linkType)){
      Util.sendInvalidParameterCallback(chkListener);
      return;
    }

    SelvasLog.d(TAG, "[checkExternalAccountStatus]");
    JSONObject headerJson = new JSONObject();
    JSONObject argumentJson = new JSONObject();
    JSONObject objectJson = new JSONObject();

    try{
      headerJson.put("x-profile", "v1n");
      argumentJson.put("external_id",playerId);
      argumentJson.put("external_type_name",linkType);

      objectJson.put("object",Constants.ApiURL.EXTERNAL_STATUS_URL);
      objectJson.put("method","POST");
      objectJson.put("argument",argumentJson);
      objectJson.put("header",headerJson);
    }catch (JSONException e){
      e.printStackTrace();
    }

    RequestHandler.getInstance().request(objectJson, new ResponseListener() {
      @Override
      public void onResponse(String elapsedTime, String requestId, int httpResult, String result) {
        if (httpResult != HttpURLConnection.HTTP_OK) {
          JSONObject resultJson = new JSONObject();

          try {
            resultJson.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
          } catch (JSONException e) {
            e.printStackTrace();
          }

          chkListener.onError(httpResult, SelvasError.RESULT_CODE_ERROR_LOGIN_FAIL, resultJson);
          return;
        }
        try {
          JSONObject response = new JSONObject(result);
          int errorCode = (Integer) response.remove("error");

          if (errorCode == SelvasError.RESULT_CODE_SUCCESS) {
            chkListener.onSuccess(httpResult, errorCode, response);

          } else {
            chkListener.onError(httpResult, errorCode, response);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }


  /**
   * The interval value is handed to SelvasSessionHandler unchanged.
   */
  public void setSelvasSessionInterval(int sessionInterval){
    SelvasSessionHandler.getInstance().setSessionInterval(sessionInterval);
  }

  /**
   * Starts a session through SelvasSessionHandler; the activity argument is not passed on.
   */
  public void SelvasStartSession(Activity activity){
    SelvasLog.d(TAG, "[SelvasStartSession]");

    SelvasSessionHandler.getInstance().startSession();
  }

  public void SelvasStopSession(){
    SelvasLog.d(TAG, "[SelvasStopSession]");
    SelvasSessionHandler.getInstance().stopSession(false);
  }

  /**
   * Forwards to GameHelper only when it exists and user info says Play Games is signed in. The
   * SignInGooglePlayGame helper is not involved.
   */
  public void onStart(Activity activity, boolean mustPlaygame) {
    if (mSelvasGameHelper != null && SelvasUserInfoClass.getInstance().getIsPlayGameSignedIn()) {
      mSelvasGameHelper.onStart(activity, mustPlaygame);
    }
  }

  public void onDestroy(){
    SelvasLog.d(TAG, "GooglePlayGameOnStop");
  }

  public GameHelper getSelvasGameHelper() {
    return mSelvasGameHelper;
  }

  /**
   * Results go to GameHelper only; the second helper gets nothing here.
   */
  public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    SelvasLog.d(TAG, "GooglePlayGameOnActivityResult");
    if (mSelvasGameHelper != null) {
      mSelvasGameHelper.onActivityResult(requestCode, responseCode, intent);
    }
  }

  /**
   * Falls back to the second helper when GameHelper is missing, and is false when neither exists.
   */
  public boolean GooglePlayGameIsSignedIn() {
    if (mSelvasGameHelper == null) {
      // with GOOGLELOGIN only the second sign-in path is set up
      return GooglePlayGameIsSignedInV2();
    }

    return mSelvasGameHelper.isSignedIn();
  }

  /**
   * Returns null when neither helper has a client, so callers must expect null.
   */
  public String getGooglePlayGameCurrentPlayerId() {
    GoogleApiClient googleApiClient = getGoogleApiClient();
    if (googleApiClient != null) {
      return Games.Players.getCurrentPlayerId(googleApiClient);
    } else {
      return null;
    }
  }

  /**
   * There are three cases. With only the second helper, the V2 sign-in activity starts. With no
   * helper, the listener gets GP_NOT_INIT at once. With GameHelper, the listener is stored and the
   * sign-in activity is launched with true as the mandatory flag.
   */
  public void GooglePlayGameBeginUserInitiatedSignIn(SelvasGameHelperListener listener, boolean mandatory) {
    SelvasLog.d(TAG, "GooglePlayGameBeginUserInitiatedSignIn");
    if (mSelvasGameHelper == null && mGooglePlayGameHelper != null) {
      // with GOOGLELOGIN only the second sign-in path is set up
      GooglePlayGameSignInActivity(listener, mandatory);
      return;
    }
    if(mSelvasGameHelper == null){
      listener.onSignInFailed(SelvasError.SE_SELVAS_GP_NOT_INIT,SelvasString.getString(SelvasString.se_str_GP_NOT_INT));
      return;
    }
    try {
      mSelvasGameHelperListener = listener;
      launchGooglePlayGamesSignInActivity(true);
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Error e) {
      e.printStackTrace();
    }
  }

  private void launchGooglePlayGamesSignInActivity(boolean mandatory) {
    // A half-finished connection is dropped before the sign-in activity starts, which then runs
    // with purpose 2.
    if (mSelvasGameHelper != null && mSelvasGameHelper.isConnecting()) {
      mSelvasGameHelper.disconnect();
    }

    Context appContext = InternalContext.getInstance().getApplicationContext();
    Intent intent = new Intent(appContext, SelvasPurchaseActivity.class);
    intent.putExtra("com.evraren.PURPOSE", ACTIVITY_TYPE_GOOGLE_PLAY);
    intent.putExtra("com.evraren.GOOGLEEXTERNAL", mandatory);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    appContext.startActivity(intent);
  }

  /**
   * Sets the one-shot listener that the GameHelper callbacks fire and then clear.
   */
  public void setInternalActivityGoogleSignInListener(Activity activity,InternalActivityGoogleLoginListener listener){
    if(activity != null){
      mSelvasPurchaseActivity = activity;
    }
    mInternalActivityGoogleLoginListener = listener;
  }

  public interface InternalActivityGoogleLoginListener {
    void onFinished();
  }

  /**
   * Signs out whichever helper is in use. Only the GameHelper path also clears the signed-in flag
   * in user info.
   */
  public void GooglePlayGameSignOut() {
    if (mSelvasGameHelper == null) {
      GooglePlayGameSignOutV2();
    }
    if (mSelvasGameHelper != null) {
      mSelvasGameHelper.signOut();
      SelvasUserInfoClass.getInstance().setIsPlayGameSignedIn(false);
    }
  }

  /**
   * Has an effect only on the GameHelper path.
   */
  public void GooglePlayGameDisconnect() {
    if (mSelvasGameHelper != null) {
      mSelvasGameHelper.disconnect();
      SelvasUserInfoClass.getInstance().setIsPlayGameSignedIn(false);
    }
  }

  public void GooglePlayGameEnableDebugLog(boolean enabled, String tag) {
    if (mSelvasGameHelper != null) {
      mSelvasGameHelper.enableDebugLog(enabled);
    }
  }

  public String GooglePlayGameGetInvitationId() {
    if (mSelvasGameHelper == null) {
      return null;
    }
    return mSelvasGameHelper.getInvitationId();
  }

  /**
   * Counts a missing GameHelper as an error, even when the second helper is in use.
   */
  public boolean GooglePlayGameHasSignInError() {
    if (mSelvasGameHelper == null) {
      return true;
    }

    return mSelvasGameHelper.hasSignInError();
  }

  /**
   * Prefers the GameHelper client and takes the second helper's only when GameHelper is missing.
   */
  public GoogleApiClient getGoogleApiClient() {
    GoogleApiClient googleApiClient = null;

    if (mSelvasGameHelper != null) {
      googleApiClient = mSelvasGameHelper.getApiClient();
    } else if (mGooglePlayGameHelper != null) {
      // with GOOGLELOGIN only the second sign-in path is set up
      googleApiClient = mGooglePlayGameHelper.getGoogleApiClient();
    }

    return googleApiClient;
  }

  /**
   * Each achievement call does nothing when not signed in, with no callback and no log.
   */
  public void GooglePlayGameAchieveMentsIncrement(String achieveMentId, int incrimentsValue) {
    if (GooglePlayGameIsSignedIn()) {
      Games.Achievements.increment(getGoogleApiClient(), achieveMentId, incrimentsValue);
    }
  }

  public void GooglePlayGameAchieveMentsReveal(String achieveMentsId) {
    if (GooglePlayGameIsSignedIn()) {
      Games.Achievements.reveal(getGoogleApiClient(), achieveMentsId);
    }
  }

  public void GooglePlayGameAchieveMentsSetSteps(String achieveMentId, int steps) {
    if (GooglePlayGameIsSignedIn()) {
      Games.Achievements.setSteps(getGoogleApiClient(), achieveMentId, steps);
    }
  }

  public void GooglePlayGameAchieveMentsUnlock(String achieveMentId) {
    if (GooglePlayGameIsSignedIn()) {
      Games.Achievements.unlock(getGoogleApiClient(), achieveMentId);
    }
  }

  @Deprecated
  public void ShowGooglePlayGameAchieveMents(Activity activity, int requestCode) {
    showGooglePlayGameAchievements(activity, requestCode);
  }

  /**
   * Opens the achievements screen only when signed in; otherwise it just logs.
   */
  public void showGooglePlayGameAchievements(Activity activity, int requestCode) {

    if (GooglePlayGameIsSignedIn()) {
      activity.startActivityForResult(Games.Achievements.getAchievementsIntent(getGoogleApiClient()), 58394);
    } else {
      if (GooglePlayGameIsSignedIn() == false) {
        SelvasLog.d(TAG, "google account sign out");
      }
    }
  }

  /**
   * Each of the screens below opens only when signed in; otherwise nothing happens and the caller
   * is not told. Results come back through the activity's onActivityResult with the given
   * requestCode.
   */
  public void showGooglePlayGameLeaderboards(Activity activity, int requestCode) {
    if (GooglePlayGameIsSignedIn()) {
      activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getGoogleApiClient()), requestCode);
    }

  }

  public void showGooglePlayGameRealTimeMultiplayer(Activity activity, int requestCode, int minOpponents, int maxOpponents, boolean randomMatchAllowed) {
    if (GooglePlayGameIsSignedIn()) {
      activity.startActivityForResult(Games.RealTimeMultiplayer.getSelectOpponentsIntent(getGoogleApiClient(), minOpponents, maxOpponents, randomMatchAllowed), requestCode);
    }
  }

  public void showGooglePlayGameTurnBasedMultiplayer(Activity activity, int requestCode, int minOpponents, int maxOpponents, boolean randomMatchAllowed) {
    if (GooglePlayGameIsSignedIn()) {
      activity.startActivityForResult(Games.TurnBasedMultiplayer.getSelectOpponentsIntent(getGoogleApiClient(), minOpponents, maxOpponents, randomMatchAllowed), requestCode);
    }
  }

  public void showGooglePlayGameGiftOutbox(Activity activity, int requestCode, int requestType, byte[] customRequestData, int maxRequestsToCreate, Bitmap maxRequestRecipientsImage, String customRequestDescription) {
    if (GooglePlayGameIsSignedIn()) {
      activity.startActivityForResult(Games.Requests.getSendIntent(getGoogleApiClient(), requestType, customRequestData, maxRequestsToCreate, maxRequestRecipientsImage, customRequestDescription), requestCode);
    }
  }

  public void showGooglePlayGameGiftInbox(Activity activity, int requestCode) {
    if (GooglePlayGameIsSignedIn()) {
      activity.startActivityForResult(Games.Requests.getInboxIntent(getGoogleApiClient()), requestCode);
    }
  }

  public void showGooglePlayGameQuestList(Activity activity, int requestCode, int[] questSelectors) {
    if (GooglePlayGameIsSignedIn()) {
      activity.startActivityForResult(Games.Quests.getQuestsIntent(getGoogleApiClient(), questSelectors), requestCode);
    }
  }

  public void showGooglePlayGameSnapshotsSelection(Activity activity, int requestCode, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
    if (GooglePlayGameIsSignedIn()) {
      activity.startActivityForResult(Games.Snapshots.getSelectSnapshotIntent(getGoogleApiClient(), title, allowAddButton, allowDelete, maxSnapshots), requestCode);

    }
  }

  /**
   * Names matched exactly, and case-sensitively, by initialize against its storeType string.
   */
  public enum STORE_TYPE {
    GOOGLE,   // 구글 플레이 스토어
    TSTORE,   // 티스토어
    OLLEH,    // 올레 마켓
    NSTORE,   // N 스토어
    UPLUS,    // 유플러스 마켓
    ONESTORE,
    QIHOO,    // 360 마켓
    ND,       // 91 마켓
    UC,       // UC 마켓
    GFAN,     // GFAN 마켓
    BAIDU,    // 바이두 마켓
    XIAOMI,   // 샤오미 마켓
    IAPPPAY,  // 이앱페이 마켓
    LENOVO,   // LENOVO
    IDS_ANDROID_PUBLIC,        // ID SOFT 공용
    IDS_360,                   // ID SOFT 360
    IDS_BAIDU,                 // ID SOFT 바이두
    IDS_XIAOMI,                // ID SOFT 샤오미
    IDS_UC,                    // ID SOFT UC
    IDS_YINGYONGBAO,           // ID SOFT 메이루 응용보
    IDS_OPPO,                  // ID SOFT OPPO
    IDS_HUAWEI,                // ID SOFT 화웨이 앱 센터
    IDS_VIVO,                  // ID SOFT VIVO
    IDS_4399,                  // ID SOFT 4399
    IDS_ANDROID_PACKAGE,       // ID SOFT 일반
    IDS_ANDROID_QUICK_PACKAGE, // ID SOFT QUICK(빠른게임)
    IDS_ANDROID_KUAIFA_PACKAGE, // ID SOFT KuaiFa(快发游戏)
    PUB_LINE,                   // LINE
    PUB_NETMARBLE,              // 넷마블
    PUB_433,                    // 433
    PUB_NEXON,                  // 넥슨
    PUB_NCSOFT,                 // NCSOFT
    PUB_WEBZEN,                 // WEBZEN
    PUB_KAKAO,                  // KAKAO
    PUB_FGT,                    // FUN+GAME+TOGETHER
    PUB_ENTERMATE,              // 엔터메이트
    PUB_NEXTFLOOR,              // 넥스트플로어
    PUB_BARUNSONENA,            // 바른손이앤에이
    PUB_DEVSISTERS,             // DEVSISTERS             
    PUB_LONGTU,                 // LONGTU
    PUB_GAMEVIL,					// 게임빌
    SAMSUNG,
  }

  /**
   * Calls an account endpoint by name. A name ending in "sendRecoveryMail" is built under
   * "/account/email/"; every other name goes under "/account/idp/". For example,
   * "sendRecoveryMail" becomes getUrl("/account/email/", "/sendRecoveryMail"). A null url or
   * method gets an immediate onError with a null result.
   */
  public void WebApi(final String url, final HTTP_METHOD http_method, JSONObject argument, final SelvasResponseListener httpRequestResponseListener) {
    String targetUrl = null;
    String method = null;

    if (url == null) {
      SelvasLog.e(TAG, "In WebApi, url param is null");
      if (httpRequestResponseListener != null) {
        httpRequestResponseListener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_PARAMETER_INVALID, null);
      }
      return;
    }
    if (http_method == null) {
      SelvasLog.e(TAG, "In WebApi, http_method param is null");
      if (httpRequestResponseListener != null) {
        httpRequestResponseListener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_PARAMETER_INVALID, null);
      }
      return;
    }

    if (url.endsWith("sendRecoveryMail")) {
      targetUrl = Constants.getInstance().getUrl("/account/email/", "/" + url);
    } else {
      targetUrl = Constants.getInstance().getUrl("/account/idp/", "/" + url);
    }

    JSONObject httpRequest = new JSONObject();
    JSONObject httpRequestHeader = new JSONObject();

    // http method
    switch (http_method) {
      case GET:
        method = "GET";
        break;
      case POST:
        method = "POST";
        break;
      case DELETE:
        method = "DELETE";
        break;
      case PUT:
        method = "PUT";
        break;
    }

    try {
      httpRequestHeader.put("x-profile", "v1n");
      httpRequest.put("url", targetUrl);
      httpRequest.put("method", method);

      // An argument with no keys is left out of the request, the same as a null argument.
      if (argument != null && argument.keys().hasNext()) {
        httpRequest.put("argument", argument);
      }

      //headers
      httpRequest.put("header", httpRequestHeader);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }

    RequestHandler.getInstance().request(httpRequest, new ResponseListener() {

      @Override
      public void onResponse(String elapsedTime, String requestId, int nResultCode, String stringResult) {

        if (nResultCode != HttpURLConnection.HTTP_OK) {
          // A non-200 status reports SE_HTTP_ERROR with an empty object, and the body is not read.
          httpRequestResponseListener.onError(nResultCode, SelvasError.SE_HTTP_ERROR, new JSONObject());
          return;
        }

        try {
          JSONObject responseJson = new JSONObject(stringResult);

          int errorCode = responseJson.optInt("error");

          if (errorCode != SelvasError.RESULT_CODE_SUCCESS) {

            // On a hub error only the "result" field is passed on, as a string; it is "" when
            // missing.
            String resultStr = responseJson.optString("result");

            JSONObject resultJsonObject = new JSONObject();
            resultJsonObject.put("result", resultStr);

            httpRequestResponseListener.onError(HttpURLConnection.HTTP_OK, errorCode, resultJsonObject);

          } else {
            JSONObject resultJson = new JSONObject();
            JSONObject resultObj = responseJson.optJSONObject("result");

            // When "result" is not an object, it is passed on as its string form, or as "" when it
            // is missing.
            if (resultObj == null) {
              resultJson.put("result", responseJson.optString("result"));
            } else {
              resultJson.put("result", resultObj);
            }

            httpRequestResponseListener.onSuccess(HttpURLConnection.HTTP_OK, errorCode, resultJson);
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  public void uploadProfileImageFromPicker(final SelvasPickerListener pickerListener) {
    SelvasWebUI.getInstance().uploadProfileImageFromPicker(pickerListener);
  }

  /**
   * Each value maps one to one to the HTTP method string WebApi sends.
   */
  public enum HTTP_METHOD {
    GET,
    POST,
    DELETE,
    PUT
  }

  /**
   * Only WHITE_LIST_OFF is returned in this class, by checkWhiteListUserWithChannel.
   */
  @Deprecated
  public enum WHITE_USER_STATUS {
    UNKNOWN,
    WHITE_LIST_OFF,
    WHITE_LIST_USER_TRUE,
    WHITE_LIST_USER_FALSE
  }
}
