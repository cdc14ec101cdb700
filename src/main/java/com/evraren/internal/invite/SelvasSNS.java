/*
 * Sends invitations that leave the app, and reads a recommend code back from the device's received
 * messages. A lazily created singleton fetches the application context from InternalContext on
 * every call, so that context must be set before any method here runs. Every outcome reaches the
 * caller's SelvasResponseListener through answer, which puts a message under "result" and picks
 * onSuccess or onError by error code alone. Intent-based sends go through start, and sendToApp
 * first checks that the target package is installed. The recommend-code lookup asks the hub for a
 * pattern through RequestHandler, then scans the SMS inbox before MMS text parts.
 */
package com.evraren.internal.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.evraren.api.Constants;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.friends.NumFilter.PhoneNumberFilterManager;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invitations that leave the app: SMS sent from the device, the SMS app, e-mail, Line, WhatsApp and
 * KakaoTalk, and the recommend code found in a received SMS or MMS.
 */
public class SelvasSNS {
    private static final String TAG = "SelvasSNS";

    private static final String PACKAGE_LINE = "jp.naver.line.android";
    private static final String PACKAGE_WHATSAPP = "com.whatsapp";
    private static final String PACKAGE_KAKAO = "com.kakao.talk";

    private static SelvasSNS sInstance = null;

    /**
     * Synchronized so that two threads cannot each create an instance; the instance keeps no state
     * beyond the static constants, so one per process is enough.
     */
    public static synchronized SelvasSNS getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasSNS();
        }
        return sInstance;
    }

    private SelvasSNS() {
    }

    /**
     * Looked up on each call rather than cached, so it always reflects what InternalContext holds
     * at that moment.
     */
    private Context getContext() {
        return InternalContext.getInstance().getApplicationContext();
    }

    /**
     * A null listener makes the call fire-and-forget, as sendKakaoMessage uses it. The status
     * passed is always 200 because no HTTP request was made here; only errorCode decides between
     * onSuccess and onError. A JSONException on put is printed, and the listener still receives
     * the object even if it has no "result".
     */
    private static void answer(SelvasResponseListener listener, int errorCode, String message) {
        if (listener == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("result", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (errorCode == SelvasError.RESULT_CODE_SUCCESS) {
            listener.onSuccess(HttpURLConnection.HTTP_OK, errorCode, json);
        } else {
            listener.onError(HttpURLConnection.HTTP_OK, errorCode, json);
        }
    }

    public boolean checkIsInstalledApp(String pkg) {
        return Util.checkIsInstalledApp(getContext(), pkg);
    }

    /**
     * Sends the invitation as an SMS from this device. The number must pass the country's phone
     * number filter, and the device must be able to send SMS with a ready SIM.
     */
    public void inviteBySms(String address, String msg, SelvasResponseListener listener) {
        Context context = getContext();
        // Checks run from the most general to the most specific: telephony hardware, then SIM
        // state, then number and text. Each failure answers its own error code and returns before
        // SmsManager is touched.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            answer(listener, SelvasError.SE_SEND_SMS_FAILED, SelvasString.getString(SelvasString.se_str_CANNOT_SEND_SMS));
            return;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated like a SIM that is absent, locked or otherwise not
        // ready.
        if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
            answer(listener, SelvasError.SE_USIM_NOT_AVAILABE, SelvasString.getString(SelvasString.se_str_CHECK_USIM));
            return;
        }
        // Only the filter's verdict is used; the address passed to SmsManager is the caller's
        // original text, not the cleaned digits. An empty or null message is answered with the
        // same invalid-number code as a rejected number.
        if (PhoneNumberFilterManager.getPhoneNumberFilter().getValidPhoneNumber(address) == null || msg == null || msg.isEmpty()) {
            answer(listener, SelvasError.SE_INVALID_NUMBER, SelvasString.getString(SelvasString.se_str_BLOCKED_NUMBER));
            return;
        }
        try {
            SmsManager sms = SmsManager.getDefault();
            // At 70 characters the single-part path is taken; at 71 SmsManager.divideMessage
            // splits the text and it goes as a multipart message.
            if (msg.length() <= 70) {
                // fits in one SMS in any alphabet
                sms.sendTextMessage(address, null, msg, null, null);
            } else {
                sms.sendMultipartTextMessage(address, null, sms.divideMessage(msg), null, null);
            }
            // Success here means the platform accepted the send call; no sent or delivery
            // PendingIntent is passed, so actual delivery is never reported.
            answer(listener, SelvasError.RESULT_CODE_SUCCESS, SelvasString.getString(SelvasString.se_str_SUCCESS_SEND_SMS));
        } catch (Exception e) {
            // Any exception from SmsManager is logged and answered as SE_SEND_SMS_FAILED, so the
            // caller never sees a thrown error.
            SelvasLog.e(TAG, "inviteBySms", e);
            answer(listener, SelvasError.SE_SEND_SMS_FAILED, SelvasString.getString(SelvasString.se_str_FAIL_SEND_SMS));
        }
    }

    /** Opens the SMS app with the number and text filled in. */
    public void sendSMS(Activity activity, String number, String body, SelvasResponseListener listener) {
        // Only emptiness is checked; unlike inviteBySms the number does not go through the country
        // filter. Uri.encode keeps characters such as '+' or '#' from breaking the smsto URI.
        if (number == null || number.trim().isEmpty()) {
            answer(listener, SelvasError.SE_INVALID_NUMBER, SelvasString.getString(SelvasString.se_str_BLOCKED_NUMBER));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        intent.putExtra("sms_body", body);
        // When an Activity is given the SMS app is launched from it; otherwise start falls back to
        // the application context.
        start(activity, intent, listener, SelvasString.getString(SelvasString.se_str_CANNOT_SEND_SMS));
    }

    public void sendEmail(String[] address, String subject, String msg, SelvasResponseListener listener) {
        // ACTION_SENDTO with a bare mailto: URI leaves only e-mail apps to handle it; the
        // recipients go in EXTRA_EMAIL as an array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, address);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        // No Activity is passed, so start launches from the application context with
        // FLAG_ACTIVITY_NEW_TASK.
        start(null, intent, listener, SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
    }

    public void sendLineMessage(String msg, SelvasResponseListener listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + Uri.encode(msg)));
        sendToApp(PACKAGE_LINE, intent, listener);
    }

    /**
     * A plain-text share that sendToApp pins to the WhatsApp package, so the share goes only to
     * that app.
     */
    public void sendWhatsAppMessage(String msg, SelvasResponseListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        sendToApp(PACKAGE_WHATSAPP, intent, listener);
    }

    /**
     * No listener is passed, so a missing KakaoTalk or a failed launch leaves only the log entry
     * from start.
     */
    public void sendKakaoMessage(String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        sendToApp(PACKAGE_KAKAO, intent, null);
    }

    /**
     * The installed check comes first so a missing app is answered as UNKNOWN with the message
     * "<package> is not installed" before any launch is tried; setPackage then restricts the
     * intent to that one app.
     */
    private void sendToApp(String pkg, Intent intent, SelvasResponseListener listener) {
        if (!checkIsInstalledApp(pkg)) {
            answer(listener, SelvasError.UNKNOWN, pkg + " is not installed");
            return;
        }
        intent.setPackage(pkg);
        start(null, intent, listener, SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
    }

    /**
     * Launching from the application context needs FLAG_ACTIVITY_NEW_TASK, which is why it is
     * added only on that path. Success is answered as soon as startActivity returns, before the
     * user sends anything; any exception, such as no app handling the intent, is logged and
     * answered as UNKNOWN with the caller's failure text.
     */
    private void start(Activity activity, Intent intent, SelvasResponseListener listener, String failure) {
        try {
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } else {
                activity.startActivity(intent);
            }
            answer(listener, SelvasError.RESULT_CODE_SUCCESS, SelvasString.getString(SelvasString.se_str_REQUEST_SUCCESS));
        } catch (Exception e) {
            SelvasLog.e(TAG, "start", e);
            answer(listener, SelvasError.UNKNOWN, failure);
        }
    }

    /**
     * The invitation text of an invite-link answer ("message" and the link), without its picture;
     * the picture's address is added only when one is given and isMustNoImg is false.
     */
    public String getInvitationMSGWithoutPic(JSONObject dataObj, boolean isMustNoImg) {
        if (dataObj == null) {
            return null;
        }
        // Accepts either the whole response or its result object: when "result" holds an object
        // that object is read, otherwise the given one.
        JSONObject data = dataObj.optJSONObject("result") != null ? dataObj.optJSONObject("result") : dataObj;
        StringBuilder text = new StringBuilder(data.optString("message"));
        // optString uses its fallback only when a key is missing, so the order is short_url, then
        // original_url, then target, and a present but empty short_url is not replaced.
        String url = data.optString("short_url", data.optString("original_url", data.optString("target")));
        if (!url.isEmpty()) {
            // The newline goes in only when a message precedes the link; e.g. message "Join me"
            // and short_url "u" give "Join me\nu", while no message gives just "u".
            text.append(text.length() > 0 ? "\n" : "").append(url);
        }
        String image = data.optString("image_url");
        // isMustNoImg overrides a present image_url; when added, the image address always starts a
        // new line, even after empty text.
        if (!isMustNoImg && !image.isEmpty()) {
            text.append("\n").append(image);
        }
        return text.toString();
    }

    /**
     * Asks the hub for the rule (a regular expression whose first group is the code) and answers
     * the code of the newest received SMS or MMS text that matches it.
     */
    public void getRecommendCodeFromSMSMMS(final SelvasResponseListener listener) {
        // The rule's URL goes under "object", with GET as the method and an empty argument object.
        JSONObject request = new JSONObject();
        try {
            request.put("object", Constants.ApiURL.FIND_RECOMMEND_CODE_RULE_URL);
            request.put("method", "GET");
            request.put("argument", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestHandler.getInstance().request(request, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int responseCode, String responseString) {
                String rule = null;
                try {
                    JSONObject response = new JSONObject(responseString);
                    if (responseCode == HttpURLConnection.HTTP_OK && response.optInt("error") == SelvasError.RESULT_CODE_SUCCESS) {
                        rule = response.optString("result", null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (rule == null || rule.isEmpty()) {
                    answer(listener, SelvasError.SE_HTTP_ERROR, SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    return;
                }
                // The rule from the hub is compiled as given, and finding no match in either SMS
                // or MMS is answered as SE_PARAMETER_INVALID.
                String code = findCode(Pattern.compile(rule));
                if (code == null) {
                    answer(listener, SelvasError.SE_PARAMETER_INVALID, SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
                } else {
                    answer(listener, SelvasError.RESULT_CODE_SUCCESS, code);
                }
            }
        });
    }

    /**
     * The SMS inbox is searched first and MMS only when it yields nothing, so a matching SMS wins
     * even when a matching MMS is newer.
     */
    private String findCode(Pattern rule) {
        String code = findCode(rule, Telephony.Sms.Inbox.CONTENT_URI, Telephony.Sms.BODY, null, Telephony.Sms.DEFAULT_SORT_ORDER);
        if (code == null) {
            code = findCode(rule, Uri.parse("content://mms/part"), "text", "ct='text/plain'", "_id DESC");
        }
        return code;
    }

    /**
     * Rows are read in the given order and the first match returns, so with newest-first ordering
     * the newest matching message wins. With a capture group the first group is the code,
     * otherwise the whole match; e.g. rule "code:(\\w+)" on "code:AB12" gives "AB12". Any failure,
     * such as no permission to read messages, is logged and treated as no match, and the cursor is
     * closed on every path.
     */
    private String findCode(Pattern rule, Uri uri, String column, String selection, String order) {
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(uri, new String[]{column}, selection, null, order);
            while (cursor != null && cursor.moveToNext()) {
                String text = cursor.getString(0);
                Matcher matcher = text == null ? null : rule.matcher(text);
                if (matcher != null && matcher.find()) {
                    return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
                }
            }
        } catch (Exception e) {
            SelvasLog.e(TAG, "findCode " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
