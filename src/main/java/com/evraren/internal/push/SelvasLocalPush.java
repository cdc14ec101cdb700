/*
 * Schedules and cancels local notifications through AlarmManager, where each alarm is a broadcast
 * PendingIntent aimed at SelvasAlarmReceiver with the action "com.evraren.alarmreceiver.localpush"
 * and the alarm id as request code. setLocalPush checks the time settings, then the group opt-out
 * in SelvasNotiInfoClass, then asks EvraRenLocalPushCache for an id keyed by the option's JSON
 * text before setting the alarm. The cancel methods rebuild an equal PendingIntent from the same
 * receiver, action and request code so AlarmManager can find the alarm. The single instance is
 * created lazily on first getInstance call.
 */
package com.evraren.internal.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.EvraRenLocalPushCache;
import com.evraren.internal.util.SelvasLog;
import com.evraren.receiver.SelvasAlarmReceiver;

import java.util.Set;

/**
 * 로컬 푸시 전송을 하는 클래스이다.
 * 
 */
public class SelvasLocalPush {

	private static SelvasLocalPush sInstance = null;
	private static final String TAG = "SelvasLocalPush";

	private SelvasLocalPush() {

	}

	public static SelvasLocalPush getInstance() {

		if (sInstance == null) {
			sInstance = new SelvasLocalPush();
		}

		return sInstance;
	}

	/**
	 * 로컬 푸시 알림 등록.
	 * 
	 * @param dateTimeObject
	 *            푸시 알림 설정 시간이 들어간 클래스를 지정한다.
	 * @param notiOption
	 *            푸시 알림을 표현하기 위한 옵션을 설정한다.
	 * @return 등록된 로컬 푸시의 ID 값, -1 이면 로컬 푸시 설정에 실패한 것이다.
	 */
	public int setLocalPush(SelvasDateTimeClass dateTimeObject, SelvasNotiOption notiOption) {
		// isInValid is true when no after-time is set and any of year, month, day, hour or minute
		// is still -1; this and the later failures all return the same -1.
		if (dateTimeObject.isInValid()) {
			// 유효하지 않음. Local Time 등록 실패.
			return -1;
		}

		// 그룹 수신 여부 확인
		int groupId = notiOption.getGroupId();
		// getGroupPushOnOff returns false only when a "group_" key for this id is stored, meaning
		// the group was switched off.
		if (!SelvasNotiInfoClass.getInstance().getGroupPushOnOff(groupId)) {
			SelvasLog.e(TAG, "[onReceive] block group push msg, groupId : " + groupId);
			return -1;
		}
		Context context = InternalContext.getInstance().getApplicationContext();

		// The key is the JSON from SelvasNotiOption.toString; a null id means no alarm is
		// scheduled.
		String alarmId = EvraRenLocalPushCache.INSTANCE.getAlarmId(notiOption.toString());
		if (alarmId == null) {
			return -1;
		}

		// Integer.valueOf throws NumberFormatException if the cached id is not a decimal integer.
		Integer id = Integer.valueOf(alarmId);
		Intent intent = new Intent(context, SelvasAlarmReceiver.class);
		intent.setAction("com.evraren.alarmreceiver.localpush");
		intent.putExtra("alarmId", id);

		PendingIntent sender;
		// From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
		// there and 0 on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 (31)
			sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			sender = PendingIntent.getBroadcast(context, id, intent, 0);
		}

		// Get the AlarmManager service
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds, which getSettingTime supplies, and wakes the
		// device when the alarm fires.
		am.set(AlarmManager.RTC_WAKEUP, dateTimeObject.getSettingTime(), sender);

		// This id is the value cancelLocalPush expects later.
		return id;
	}

	
	/**
	 * 등록한 로컬 푸시 알림 취소.
	 * 
	 * @param alarmId
	 */
	public void cancelLocalPush(int alarmId) {

		Context context = InternalContext.getInstance().getApplicationContext();

		String id = String.valueOf(alarmId);
		// Only ids the cache accepts here are cancelled; others are ignored without error.
		if (EvraRenLocalPushCache.INSTANCE.isDuplicateAlarmId(id, true)) {

			Intent intent = new Intent(context, SelvasAlarmReceiver.class);
			intent.setAction("com.evraren.alarmreceiver.localpush");
			intent.putExtra("alarmId", alarmId);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent p;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 (31)
																	// 이상
				p = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_IMMUTABLE);
			} else {
				p = PendingIntent.getBroadcast(context, alarmId, intent, 0);
			}

			// am.cancel drops the scheduled alarm, and p.cancel also invalidates the PendingIntent
			// itself.
			am.cancel(p);
			p.cancel();
		}
	}

	
	/**
	 * 모든 로컬 푸시 알림 취소.
	 */
	public void cancelAllLocalPush() {
		Context context = InternalContext.getInstance().getApplicationContext();

		// A null or empty set means there is nothing to cancel.
		Set<String> alarmIndexList = EvraRenLocalPushCache.INSTANCE.getAllAlarmId(true);
		if (alarmIndexList == null || alarmIndexList.isEmpty()) {
			return;
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// One intent without the alarmId extra serves every id; extras are not part of
		// PendingIntent matching, so action, component and request code still find each alarm.
		Intent intent = new Intent(context, SelvasAlarmReceiver.class);
		intent.setAction("com.evraren.alarmreceiver.localpush");

		for (String alarmIndex : alarmIndexList) {
			PendingIntent p;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 (31)
																	// 이상
				p = PendingIntent.getBroadcast(context, Integer.valueOf(alarmIndex), intent, PendingIntent.FLAG_IMMUTABLE);
			} else {
				p = PendingIntent.getBroadcast(context, Integer.valueOf(alarmIndex), intent, 0);
			}
			am.cancel(p);
			p.cancel();
		}
	}
}
