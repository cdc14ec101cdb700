/*
 * Turns one push payload into a posted Android notification, holding the application context and
 * the payload for the show call. Values are read loosely: text treats a missing key, empty text
 * and the literal "null" as absent, and flag accepts a Boolean or the strings true, y or 1, so
 * string and typed payloads read alike. show picks the id, channel, style and an optional custom
 * layout, then adds sound, vibration and LED only when the user's SelvasNotiInfoClass settings
 * allow them and the payload does not turn them off. SelvasPushPopupActivity reuses launchIntent
 * so its OK button opens the game the same way a tap does.
 */
package com.evraren.internal.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Posts the notification a push payload describes (keys are the SelvasNotiOption.NOTI_OPTION_*
 * names; remote pushes carry strings, local ones typed values), following the user's push settings,
 * and opens the push popup when the payload asks for it.
 */
public class SelvasNotification {
    private static final String TAG = "SelvasNotification";

    /**
     * A single channel id shared by every push on Android 8 and later.
     */
    public static final String CHANNEL_ID = "evraren_push";

    private final Context mContext;
    private final JSONObject mData;

    public SelvasNotification(Context context, JSONObject data) {
        // The application context is kept so the object does not hold on to whichever Activity or
        // service created it.
        mContext = context.getApplicationContext();
        mData = data;
    }

    /**
     * true or y in any case, or exactly 1, counts as set; anything else, including a missing key,
     * is false. E.g. "Y" gives true, while "yes" and "0" give false.
     */
    private boolean flag(String key) {
        Object value = mData.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : value.toString().trim();
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("y") || text.equals("1");
    }

    /**
     * Missing, empty and the literal text "null" all become null, so callers test a single case.
     */
    private String text(String key) {
        String value = mData.optString(key, null);
        return value == null || value.isEmpty() || value.equals("null") ? null : value;
    }

    /** A saved image: a file the push service wrote to the app's files, or null. */
    private Bitmap image(String key) {
        String name = text(key);
        if (name == null) {
            return null;
        }
        // The payload carries only a file name, resolved against getFilesDir; a missing file, or
        // one BitmapFactory cannot decode, gives null and show falls back to a text style.
        File file = new File(mContext.getFilesDir(), name);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void show(boolean isLocal) {
        SelvasNotiInfoClass settings = SelvasNotiInfoClass.getInstance();
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service nothing is posted, and neither the wake lock nor the
        // popup is reached.
        if (manager == null) {
            return;
        }

        String title = text(SelvasNotiOption.NOTI_OPTION_TITLE);
        // A push without a title shows the app's label instead.
        if (title == null) {
            title = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
        }
        String content = text(SelvasNotiOption.NOTI_OPTION_CONTENT);
        String pushId = text(SelvasNotiOption.NOTI_OPTION_PUSH_ID);
        // A numeric push id, optionally negative, becomes the notification id, so the same push
        // posted twice replaces itself; e.g. "42" gives 42. Otherwise the current time masked to
        // 31 bits gives a non-negative id.
        int notiId = pushId != null && pushId.matches("-?\\d+") ? Integer.parseInt(pushId)
                : (int) (System.currentTimeMillis() & 0x7fffffff);

        // On Android 8 and later the channel must exist before a notification can use it, so it is
        // created on every show; creating a channel that already exists does not make a second
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, CHANNEL_ID) : new Notification.Builder(mContext);

        // A result of 0 means the app has no noti_small_icon drawable, and the app icon is used.
        int smallIcon = Util.getResId(mContext, "noti_small_icon", "drawable");
        // The ticker falls back to the content. The PendingIntent's request code is notiId so each
        // notification keeps its own intent; with a shared code FLAG_UPDATE_CURRENT would
        // overwrite another push's pushId extra.
        builder.setSmallIcon(smallIcon != 0 ? smallIcon : mContext.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(text(SelvasNotiOption.NOTI_OPTION_TICKER) != null ? text(SelvasNotiOption.NOTI_OPTION_TICKER) : content)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(mContext, notiId, launchIntent(pushId),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Bitmap picture = image(SelvasNotiOption.NOTI_OPTION_IMAGE);
        // A saved picture takes precedence; otherwise a second content line or the big flag
        // expands the text, joined by a newline, e.g. content "A" and content2 "B" show "A\nB".
        if (picture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(content));
        } else if (text(SelvasNotiOption.NOTI_OPTION_CONTENT_2) != null || flag(SelvasNotiOption.NOTI_OPTION_IS_BIG)) {
            String more = text(SelvasNotiOption.NOTI_OPTION_CONTENT_2);
            builder.setStyle(new Notification.BigTextStyle().bigText(more == null ? content : content + "\n" + more));
        }

        // A custom layout, when the payload names one the app has, replaces the standard content
        // view.
        RemoteViews views = customView(title, content);
        if (views != null) {
            builder.setContent(views);
        }

        // the user's settings decide what the push may do, the payload whether it asks for it
        int defaults = 0;
        // A key missing from the payload counts as allowed, so with the user setting on only an
        // explicit false-like value silences the push. Vibration below follows the same rule.
        if (settings.getPushRinging() && (!mData.has(SelvasNotiOption.NOTI_OPTION_IS_RINGING) || flag(SelvasNotiOption.NOTI_OPTION_IS_RINGING))) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (settings.getPushVibrate() && (!mData.has(SelvasNotiOption.NOTI_OPTION_IS_VIBRATE) || flag(SelvasNotiOption.NOTI_OPTION_IS_VIBRATE))) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(defaults);
        // Colour and on/off times come from the user's saved LED configuration, never from the
        // payload.
        if (settings.getPushLedOn() && (!mData.has(SelvasNotiOption.NOTI_OPTION_IS_LED_ON) || flag(SelvasNotiOption.NOTI_OPTION_IS_LED_ON))) {
            SelvasPushLEDConf led = settings.getPushLedConf();
            builder.setLights(led.ledARGB, led.ledOn, led.ledOff);
        }

        // Each posted id is stored with its title in the PUSH_MESSAGE_NOTI_ID preferences file,
        // one entry per notification.
        manager.notify(notiId, builder.build());
        mContext.getSharedPreferences(SelvasNotiInfoClass.PUSH_MESSAGE_NOTI_ID, Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(notiId), title).apply();
        SelvasLog.d(TAG, "[show] notiId : " + notiId + ", isLocal : " + isLocal);

        // Unlike sound, a missing key here means no: both the user setting and the payload must
        // ask for it. The timed acquire releases the wake lock by itself after 5000 ms.
        if (settings.getPushScreenOn() && flag(SelvasNotiOption.NOTI_OPTION_IS_TURN_ON_SCREEN)) {
            PowerManager power = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (power != null) {
                power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG).acquire(5000);
            }
        }

        // The popup receives the whole payload as JSON text plus the notification id, so it can
        // rebuild the launch intent and cancel this notification.
        if (flag(SelvasNotiOption.NOTI_OPTION_IS_POPUP)) {
            Intent popup = new Intent(mContext, SelvasPushPopupActivity.class);
            popup.putExtra(SelvasPushPopupActivity.EXTRA_DATA, mData.toString());
            popup.putExtra(SelvasPushPopupActivity.EXTRA_NOTI_ID, notiId);
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(popup);
        }
    }

    /** The launcher Activity, told which push opened it. */
    Intent launchIntent(String pushId) {
        // Apps without a launcher entry get a bare MAIN intent for the package. SINGLE_TOP lets an
        // Activity already on top receive the intent instead of a new copy.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(mContext.getPackageName());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (pushId != null) {
            intent.putExtra("pushId", pushId);
        }
        return intent;
    }

    /** The layout se_notification_<notiType>, when the app has it. */
    private RemoteViews customView(String title, String content) {
        // No type, or type "0", keeps the standard view; e.g. type "2" looks up layout
        // se_notification_2 and uses it only when it exists.
        String type = text(SelvasNotiOption.NOTI_OPTION_NOTI_TYPE);
        if (type == null || type.equals("0")) {
            return null;
        }
        int layout = Util.getResId(mContext, "se_notification_" + type, "layout");
        if (layout == 0) {
            return null;
        }
        RemoteViews views = new RemoteViews(mContext.getPackageName(), layout);
        setText(views, "se_noti_title", title);
        setText(views, "se_noti_content", content);
        // The time shown is the moment the view is built, in 24-hour form.
        setText(views, "se_noti_time", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        int icon = Util.getResId(mContext, "se_noti_icon", "id");
        if (icon != 0) {
            views.setImageViewResource(icon, mContext.getApplicationInfo().icon);
        }
        return views;
    }

    /**
     * Ids the layout lacks resolve to 0 and are skipped, so a custom layout may leave out any of
     * these fields.
     */
    private void setText(RemoteViews views, String idName, String value) {
        int id = Util.getResId(mContext, idName, "id");
        if (id != 0) {
            views.setTextViewText(id, value);
        }
    }
}
