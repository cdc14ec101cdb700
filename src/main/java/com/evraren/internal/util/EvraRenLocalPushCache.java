/*
 * Stores push payloads in a private SharedPreferences file keyed by randomly chosen alarm IDs.
 * getAlarmId picks an unused five-digit ID and saves the payload under it. The other methods look
 * IDs up, test them or list them, optionally removing them as they go, and return null or false
 * when the application context is missing.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;

import java.util.Random;
import java.util.Set;

public enum EvraRenLocalPushCache {
	INSTANCE;

	private static final String SHARED_PREF = "ALARM_ID";

	private SharedPreferences getSharedPreference(Context context) {
		return context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
	}

	public String getAlarmId(String pushInfo) {
		Context context = InternalContext.getInstance().getApplicationContext();

		if (context != null) {
			Random random = new Random();

			String alarmId = String.valueOf(random.nextInt(10000) + 10000); // 10000 ~ 19999
			SharedPreferences prefs = getSharedPreference(context);
			// Redraws while the ID is already stored, so a new payload never overwrites an
			// existing one.
			while (prefs.contains(alarmId)) {
				alarmId = String.valueOf(random.nextInt(10000) + 10000);
			}

			prefs.edit().putString(alarmId, pushInfo).apply();
			return alarmId;
		}
		return null;
	}

	public boolean isDuplicateAlarmId(String alarmId, boolean deleteId) {
		Context context = InternalContext.getInstance().getApplicationContext();

		if (context != null) {
			SharedPreferences prefs = getSharedPreference(context);
			// Presence is read before removal, so with deleteId true the call still reports
			// whether the ID existed.
			boolean isDuplicate = prefs.contains(alarmId);

			if (deleteId) {
				prefs.edit().remove(alarmId).apply();
			}

			return isDuplicate;
		}
		return false;
	}

	public Set<String> getAllAlarmId(boolean isClearAllAlarmId) {
		Context context = InternalContext.getInstance().getApplicationContext();

		if (context != null) {
			SharedPreferences prefs = getSharedPreference(context);
			Set<String> alarmIdSet = prefs.getAll().keySet();

			if (isClearAllAlarmId) {
				prefs.edit().clear().apply();
			}

			return alarmIdSet;
		}

		return null;
	}

	public String getLocalPushInfo(String alarmId, boolean deleteId) {
		Context context = InternalContext.getInstance().getApplicationContext();

		String pushInfo = null;
		if (context != null) {
			SharedPreferences prefs = getSharedPreference(context);
			// Returns null for an unknown ID as well as a missing context; with deleteId the entry
			// is removed after it is read.
			pushInfo = prefs.getString(alarmId, null);

			if (deleteId) {
				prefs.edit().remove(alarmId).apply();
			}
		}
		return pushInfo;
	}
}
