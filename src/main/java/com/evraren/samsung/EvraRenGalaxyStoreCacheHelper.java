/*
 * Persists string values in three private SharedPreferences files: transaction ids, receipts kept
 * for the client, and receipts waiting for the server. Each call opens its file by name from the
 * given context. Writes use apply(), which updates memory at once and saves to disk in the
 * background. Keys are chosen by callers; where receipts are stored in the shown code, the key is
 * the market product id.
 */
package com.evraren.samsung;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

enum EvraRenGalaxyStoreCacheHelper {
	INSTANCE;


	/* ------------------------------ Store Prefence Key  ------------------------------ */
	private final String TID_SHARED_PREF = "EVRAREN_GALAXY_STORE_TID";
	/**
	 * Receipts held until the server accepts them; getReceiptForServer returns all of them at
	 * once.
	 */
	private final String RECEIPT_SHARED_PREF_SERVER = "EVRAREN_GALAXY_STORE_RECEIPT_SERVER";
	/**
	 * Client copies of receipts, read and removed one key at a time.
	 */
	private final String RECEIPT_SHARED_PREF_CLI = "EVRAREN_GALAXY_STORE_RECEIPT_CLI";

	/* ------------------------------ Store TID Managed  ------------------------------ */
	final String setTid(Context context, String key, String value) {
		// Returns the value it was given, so a caller can store a tId and use it in one
		// expression.
		SharedPreferences pref = context.getSharedPreferences(TID_SHARED_PREF, Context.MODE_PRIVATE);
		pref.edit().putString(key, value).apply();
		return value;
	}

	final String getTid(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(TID_SHARED_PREF, Context.MODE_PRIVATE);
		// Null when no tId was saved under key.
		return pref.getString(key, null);
	}

	/* ------------------------------ Receipt Data - Client  ------------------------------ */
	final void setReceiptForClient(Context context, String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(RECEIPT_SHARED_PREF_CLI, Context.MODE_PRIVATE);
		pref.edit().putString(key, value).apply();
	}

	final String getReceiptForClient(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(RECEIPT_SHARED_PREF_CLI, Context.MODE_PRIVATE);
		return pref.getString(key, null);
	}

	final void deleteReceiptForClient(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(RECEIPT_SHARED_PREF_CLI, Context.MODE_PRIVATE);
		pref.edit().remove(key).apply();
	}

	/* ------------------------------ Receipt Data - Server  ------------------------------ */
	final void setReceiptForServer(Context context, String key, String receiptData) {
		SharedPreferences pref = context.getSharedPreferences(RECEIPT_SHARED_PREF_SERVER, Context.MODE_PRIVATE);
		pref.edit().putString(key, receiptData).apply();
	}

	final Map<String, ?> getReceiptForServer(Context context) {
		SharedPreferences pref = context.getSharedPreferences(RECEIPT_SHARED_PREF_SERVER, Context.MODE_PRIVATE);
		// getAll returns every key in the server file at once; callers must not modify the
		// returned map.
		return pref.getAll();
	}

	final void deleteReceiptForServer(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(RECEIPT_SHARED_PREF_SERVER, Context.MODE_PRIVATE);
		pref.edit().remove(key).apply();
	}
}
