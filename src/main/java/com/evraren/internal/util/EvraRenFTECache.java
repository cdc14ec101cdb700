/*
 * Records keys in a private SharedPreferences file so that a first-time event is noticed once:
 * setFTE stores true under the key, and isDuplicateFTE reports whether the key was stored. Without
 * an application context nothing is written, and the check reports false.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;

public enum EvraRenFTECache {
	INSTANCE;
	
	private static final String SHARED_PREF = "EVRAREN_FTE_CACHE";

	public void setFTE(String key) {
		Context context = InternalContext.getInstance().getApplicationContext();
		if (context != null) {
			getSharedPreference(context).edit().putBoolean(key, true).apply();
		}
	}
	
	public boolean isDuplicateFTE(String key) {
		Context context = InternalContext.getInstance().getApplicationContext();
		if (context != null) {
			return getSharedPreference(context).contains(key);
		}
		return false;
	}
	
	private SharedPreferences getSharedPreference(Context context) {
		return context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
	}

}
