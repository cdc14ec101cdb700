/*
 * Turns an alarm broadcast into a local notification. It reads the alarm id from the intent, takes
 * the push data cached for that id, and checks the global and per-group push switches. It then
 * adds the screen and app state to that data and shows it through SelvasNotification.
 */
package com.evraren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.push.SelvasNotiInfoClass;
import com.evraren.internal.push.SelvasNotification;
import com.evraren.internal.util.EvraRenLocalPushCache;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "SelvasAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sets the shared application context if nothing has set it yet, so the calls below have
        // one to use.
        if (InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(context);
        }


        // 푸시 수신 설정 확인
        if (!SelvasNotiInfoClass.getInstance().getPushOnOff()) {
            SelvasLog.d(TAG, "push on/off settings is off");
            return;
        }
        // 푸시 정보 확인

        int alarmId = intent.getIntExtra("alarmId",-1);
        SelvasLog.d(TAG, "[onReceive] alarId : "+alarmId);
        // A missing extra falls back to -1, so an intent without alarmId stops here.
        if (alarmId<0) return;

        // The cached data is looked up by the alarm id as a string; if nothing is found or it is
        // empty, no notification is shown.
        String rawData = EvraRenLocalPushCache.INSTANCE.getLocalPushInfo(String.valueOf(alarmId),true);
        if (rawData == null || rawData.isEmpty()) {
            return;
        }

        SelvasLog.d(TAG,"[onReceive] msg : "+rawData);

        try {
            JSONObject notiObj = new JSONObject(rawData);

            int groupId = notiObj.optInt("group_id", -1);
            // group_id defaults to -1 and only ids above zero are checked, so data with a missing
            // or zero group is never blocked here.
            if (groupId>0) {
                if (!SelvasNotiInfoClass.getInstance().getGroupPushOnOff(groupId)) {
                    SelvasLog.e(TAG, "[onReceive] block group push msg, groupId : " + groupId);
                    return;
                }
            }

            boolean isScreenOff = Util.isScreenOff(context);
            boolean isRunning = Util.isRunningApp(context);
            boolean isHome = Util.isHomeScreen(context);
            boolean isBig = Util.getMetaBoolData(context,"com.evraren.noti.isBig",false);

            // The screen and app state travel inside the same JSON that SelvasNotification
            // receives.
            notiObj.put("isScreenOff",isScreenOff);
            notiObj.put("isRunningApp",isRunning);
            notiObj.put("isHomeScreen",isHome);
            notiObj.put("isBig",isBig);

            // a popup asked for with setIsPopup shows when the screen is off, the game in front or
            // the home screen up
            boolean isPopup = notiObj.optBoolean("push_popup_yn", false);
            notiObj.put("push_popup_yn", isPopup && (isScreenOff || isRunning || isHome));

            SelvasNotification notification = new SelvasNotification(context, notiObj);
            notification.show(true);

        } catch (JSONException e) {
            // Cached data that is not valid JSON is dropped without showing a notification.
            e.printStackTrace();
        }
    }
}
