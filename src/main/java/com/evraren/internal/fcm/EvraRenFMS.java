/*
 * Receives Firebase Cloud Messaging events: a new token is handed to EvraRenFCMManager, and each
 * data message passes a chain of gates before it becomes a notification. onMessageReceived logs
 * RECV first, then stops with OFF when push is switched off or isBlockGroupId rejects the group,
 * and with SKIP when the app is running and the notInPlaying flag (default true) is set. Messages
 * that get through receive an open log or a stored receive time, URL-decoded text fields,
 * device-state flags and locally downloaded images, and are then shown through SelvasNotification.
 * Every statistic goes through sendPushLog.
 */
package com.evraren.internal.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.push.SelvasNotiInfoClass;
import com.evraren.internal.push.SelvasNotification;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants.StatisticsV2Push;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EvraRenFMS extends FirebaseMessagingService {

    private static final String TAG = "EvraRenFMS";
    /**
     * App-private file names; after a successful download the notification data carries these
     * names in place of the remote URLs, and each new download overwrites the previous file of the
     * same name.
     */
    static final String CONTENT_IMAGE = "selvas_push_image.png";
    static final String TITLE_IMAGE = "selvas_title_image.png";

    @Override
    public void onNewToken(String token) {
        SelvasLog.d(TAG, "onNewToken: " + token);
        // As in onMessageReceived, the service's context is kept when the SDK has none yet.
        if (InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(getApplicationContext());
        }
        EvraRenFCMManager.getInstance().registerToken(token
                , InternalContext.getInstance().getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        SelvasLog.d(TAG,"onMessageReceived: " + remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String origin = data.get("origin");
        Context context = getApplicationContext();

        if (InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(context);
        }

        // RECV is logged before any gate, so every message with a push id is counted, including
        // ones dropped below.
        String pushId = data.get("ch_push_mgr_id");
        if (pushId != null) {
            sendPushLog(StatisticsV2Push.RECV, pushId);
        }

        if (!SelvasNotiInfoClass.getInstance().getPushOnOff()) {
            if (pushId != null) {
                sendPushLog(StatisticsV2Push.OFF, pushId);
            }
            SelvasLog.d(TAG, "[onMessageReceived] push on/off settings is off");
            return;
        }

        String groupId = data.get("group_id");
        // A groupId that is not an integer, like a missing one, blocks nothing.
        if (isBlockGroupId(groupId)) {
            sendPushLog(StatisticsV2Push.OFF, pushId);
            return;
        }

        // With a running app, the notInPlaying flag decides whether to drop the message; its
        // default of true means pushes are skipped while the app runs unless the flag is set to
        // false.
        boolean isRunningApps = Util.isRunningApp(context);
        if (isRunningApps) {
            boolean isSafe = Util.getMetaBoolData(context, "com.evraren.noti.notInPlaying", true);
            if (isSafe) {
                SelvasLog.d(TAG, "[onMessageReceived] running applications");
                if (pushId != null) {
                    sendPushLog(StatisticsV2Push.SKIP, pushId);
                }
                return;
            }
        }

        boolean isScreenOff = Util.isScreenOff(context);
        boolean isHomeScreen = Util.isHomeScreen(context);
        boolean isBig = Util.getMetaBoolData(context, "com.evraren.noti.isBig", false);

        // Device state is read once, outside the try, so the same values feed both the JSON flags
        // and the title-image branch.
        try {
            // Runs for every message that reaches display: a running app logs OPEN at once and
            // clears stored receive times, otherwise the receive time is stored under the push id.
            sendPushOpenLog(isRunningApps, context, pushId);

            // Starts as a copy of every data entry; the puts below overwrite keys of the same
            // name.
            JSONObject notiData = new JSONObject(data);

            // JSONObject.put with a null value removes the key, so a missing group_id leaves no
            // entry rather than a null one.
            notiData.put("group_id", groupId);
            if (!TextUtils.isEmpty(pushId)) {
                // A pushId that is not an integer goes on as the text it is.
                try {
                    notiData.put("pushId", Integer.valueOf(pushId));
                } catch (NumberFormatException e) {
                    notiData.put("pushId", pushId);
                }
            }
            // Each field is replaced by its decoded text; getDecodeUrlString returns null for
            // missing, empty or malformed input, which removes the key entirely.
            notiData.put("alert", getDecodeUrlString(notiData.optString("alert", null)));
            notiData.put("msg2", getDecodeUrlString(notiData.optString("msg2", null)));
            notiData.put("android_ticker", getDecodeUrlString(notiData.optString("android_ticker", null)));
            notiData.put("android_title", getDecodeUrlString(notiData.optString("android_title", null)));

            notiData.put("isScreenOff", isScreenOff);
            notiData.put("isRunningApp", isRunningApps);
            notiData.put("isHomeScreen", isHomeScreen);
            notiData.put("isBig", isBig);

            // One value in 0..9999 is shared by both downloads; downloadImage sleeps that many
            // microseconds, under 10 ms, before each fetch.
            int rand = new Random() .nextInt(10000);

            // If decoding or the download fails, push_image_url keeps its original undecoded value
            // from the data copy.
            String imageUrl = getDecodeUrlString(data.get("push_image_url"));
            if (imageUrl != null) {
                if (downloadImage(context, rand, imageUrl, CONTENT_IMAGE)) {
                    imageUrl = CONTENT_IMAGE;
                    notiData.put("push_image_url", imageUrl);
                }
            }

            // The title image is fetched only when the screen is off, the app is running or the
            // home screen is shown; both branches then show the notification.
            if (isScreenOff || isRunningApps || isHomeScreen) {
                imageUrl = getDecodeUrlString(data.get("push_popuptitle_image_url"));
                if (imageUrl != null) {
                    if (downloadImage(context, rand, imageUrl, TITLE_IMAGE)) {
                        imageUrl = TITLE_IMAGE;
                        notiData.put("push_popuptitle_image_url", imageUrl);
                    }
                }
                launchPushNoti(context, notiData);
            } else {
                launchPushNoti(context, notiData);
            }
        } catch (JSONException e) {
            // A JSONException drops the message without a notification, although the OPEN log or
            // stored receive time may already have been written.
            e.printStackTrace();
        }
    }

    /**
     * Streams the URL into a private file in 1024-byte chunks and returns false on any exception,
     * from a malformed URL to an interrupted sleep.
     */
    private boolean downloadImage(Context context, int rand, String imageUrl, String fileName) {
        boolean status = true;

        InputStream in = null;
        OutputStream out = null;
        try {
            TimeUnit.MICROSECONDS.sleep(rand);

            URL url = new URL(imageUrl);
            in = new BufferedInputStream(url.openStream());
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                out.write(data, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            Util.close(in);
            Util.close(out);
        }
        return status;
    }

    private void launchPushNoti(Context context, JSONObject notiData) {
        SelvasNotification selvasNotification = new SelvasNotification(context, notiData);
        selvasNotification.show(false);
    }

    /**
     * Receive times live in the SharedPreferences file named PUSH_MESSAGE_PUSH_ID, keyed by the
     * push id text; a null id is stored under the key "null". commit writes synchronously, apply
     * in the background.
     */
    private void sendPushOpenLog(boolean isRunningApps, Context context, String pushId) {
        SharedPreferences preferences = context.getSharedPreferences(SelvasNotiInfoClass.PUSH_MESSAGE_PUSH_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (isRunningApps) {
            sendPushLog(StatisticsV2Push.OPEN, pushId);
            editor.clear();
            editor.apply();
        } else {
            editor.putLong(String.valueOf(pushId), System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * Example: "Hi%20there+x" becomes "Hi there x", while "a%2" throws IllegalArgumentException
     * and yields null.
     */
    private String getDecodeUrlString(String string) {
        String decodedUrl = null;
        if (string != null && !string.isEmpty()) {
            try {
                decodedUrl = URLDecoder.decode(string, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                decodedUrl = null;
                e.printStackTrace();
            }
        }

        return decodedUrl;
    }

    /**
     * Only positive integer ids are checked: a disabled group blocks outright, and ids 1 to 100
     * are also blocked inside the night window when night blocking is on and the user's country is
     * "KR".
     */
    private boolean isBlockGroupId(String strGroupId) {
        SelvasLog.d(TAG, "[isBlockGroupId] groupId : " + strGroupId);

        if (strGroupId == null) return false;

        int groupId;
        try {
            groupId = Integer.valueOf(strGroupId);
        } catch (NumberFormatException e) {
            return false;
        }

        if (groupId > 0) {
            if (!SelvasNotiInfoClass.getInstance().getGroupPushOnOff(groupId)) {
                SelvasLog.e(TAG, "[isBlockGroupId] block group push msg, groupId : " + groupId);
                return true;
            }

            if (groupId < 101) {
                if (SelvasNotiInfoClass.getInstance().getIsBlockNightPush()) {
                    SelvasUserInfoClass userInfoClass = SelvasUserInfoClass.getInstance();
                    String country = userInfoClass.getCountry();
                    if ("KR".equals(country)) {
                        try {
                            // The current time is formatted to HH:mm:ss in the device's default
                            // time zone and parsed back, so it shares a base day with the parsed
                            // bounds and only time of day is compared; the OR test fits a window
                            // that crosses midnight.
                            SimpleDateFormat longFormat = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);
                            String longDate = longFormat.format(new Date(System.currentTimeMillis()));
                            Date curTime = longFormat.parse(longDate);

                            Date startTime = longFormat.parse(SelvasNotiInfoClass.NIGHT_TIME_START);
                            Date endTime = longFormat.parse(SelvasNotiInfoClass.NIGHT_TIME_END);

                            SelvasLog.d(TAG, "[isBlockGroupId] now : " + curTime);
                            if (curTime.after(startTime) || curTime.before(endTime)) {
                                SelvasLog.e(TAG, "[isBlockGroupId] night push off");
                                return true;
                            }
                        } catch (ParseException e) {
                            // A parse failure lets the message through.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * String.valueOf turns a null pushId into the text "null"; a JSONException from building the
     * log is only printed.
     */
    private void sendPushLog(StatisticsV2Push pushType, String pushId) {
        SelvasLog.d(TAG, "[sendPushLog] type : " + pushType + ", pushId : " + pushId);

        try {
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(pushType).setTarget(String.valueOf(pushId)).build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
