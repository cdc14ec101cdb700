/*
 * Stores the device address book in one SQLite table and tracks, per row, a friend flag, an
 * extended friend flag with nickname, and whether the contact has the app installed. A lazily
 * created singleton opens the database through DatabaseHelper, and the handle sits in the public
 * static mDB used by every query method, so after close() they all need open() before use.
 * Contacts are loaded in bulk by insertColumn and then marked by phone-number hash or contacts_id;
 * read methods hand back raw Cursors that the caller closes.
 */
package com.evraren.internal.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;

import java.util.ArrayList;

public class AddressDbOpenHelper {

	private static final String DATABASE_NAME = "addressbook.db";
	private static final int DATABASE_VERSION = 1;
	private DatabaseHelper mDBHelper;
	/**
	 * Static, so it is shared across instances; the constructor and open() only create a helper
	 * when no handle exists yet.
	 */
	public static SQLiteDatabase mDB = null;

	private static AddressDbOpenHelper sInstance;

	private AddressDbOpenHelper() {
		Context context = InternalContext.getInstance().getApplicationContext();
		if (mDB == null) {
			mDBHelper = new DatabaseHelper(context);
			mDB = mDBHelper.getWritableDatabase();
		}
	}

	/**
	 * Created on first call; the constructor reads the application context from InternalContext,
	 * so that must be set first.
	 */
	public static AddressDbOpenHelper getInstance() {
		if (sInstance == null) {
			sInstance = new AddressDbOpenHelper();
		}
		return sInstance;
	}

	public final class DataBases {

		public final class CreateDB implements BaseColumns {
			public static final String _TABLENAME = "address";

			public static final String LOCAL_ID = "local_id";
			public static final String USER_NAME = "user_name";
			public static final String NICK_NAME = "nick_name";
			public static final String PHONE_NUM = "phone_number";
			public static final String HASH_PHONE_NUM = "hash_phone_number";
			public static final String EMAIL = "email";
			public static final String FRIENDS = "friends";
			public static final String FRIENDS_EX = "friends_ex";
			public static final String IS_INSTALLED = "is_installed";
			public static final String CONTACTS_ID = "contacts_id";
			public static final String SP_ID = "sp_id";

			/**
			 * Runs only when the database file is first created; local_id autoincrements, the
			 * three flag columns default to 0, and contacts_id ties together rows of the same
			 * contact.
			 */
			public static final String _CREATE = "create table " + _TABLENAME + "("
					+ LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ USER_NAME + " VARCHAR(50), "
					+ NICK_NAME + " VARCHAR(50), "
					+ PHONE_NUM + " VARCHAR(50), "
					+ HASH_PHONE_NUM + " VARCHAR(100), "
					+ EMAIL + " VARCHAR(50), "
					+ FRIENDS + " INTEGER DEFAULT 0, "
					+ FRIENDS_EX + " INTEGER DEFAULT 0, "
					+ IS_INSTALLED + " INTEGER DEFAULT 0, "
					+ CONTACTS_ID + " INTEGER, "
					+ SP_ID + " VARCHAR(50)"
					+ ");";
		}
	}

	/**
	 * Reopens only when the handle is null; close() clears it, so open() after close() opens the
	 * database again.
	 */
	public AddressDbOpenHelper open() throws SQLException {
		if (mDB == null) {
			Context context = InternalContext.getInstance().getApplicationContext();
			mDBHelper = new DatabaseHelper(context);
			mDB = mDBHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * Requires an open handle: after close(), every method here, close() included, needs open()
	 * first.
	 */
	public void close() {
		mDB.close();
		mDB = null;
	}

	/**
	 * The lists are read by the same index and must be at least as long as userNames. Any
	 * exception skips setTransactionSuccessful, so the whole batch rolls back and nothing is
	 * reported.
	 */
	public void insertColumn(ArrayList<String> userNames, ArrayList<String> phoneNums, ArrayList<String> phoneNumHashes,
							 ArrayList<String> contactIds, ArrayList<String> emails) {

		try {
			mDB.beginTransaction();

			int size = userNames.size();
			for (int i = 0; i < size; i++) {
				ContentValues values = new ContentValues();
				values.put(DataBases.CreateDB.USER_NAME, userNames.get(i));
				values.put(DataBases.CreateDB.PHONE_NUM, phoneNums.get(i));
				values.put(DataBases.CreateDB.HASH_PHONE_NUM, phoneNumHashes.get(i));
				values.put(DataBases.CreateDB.CONTACTS_ID, contactIds.get(i));
				values.put(DataBases.CreateDB.EMAIL, emails.get(i));
				mDB.insert(DataBases.CreateDB._TABLENAME, null, values);

			}
			mDB.setTransactionSuccessful();
		} catch(Exception e) {

		} finally {
			mDB.endTransaction();
		}
	}

	/**
	 * Marks as friends every row that shares the contacts_id of the given local row.
	 */
	public void updateFriends(int localId){
		// localId is an int, so only a number enters the SQL. Example: rows 3 and 7 both with
		// contacts_id 42, updateFriends(3) sets friends=1 on both; an unknown id updates nothing.
		String sql = "select " + DataBases.CreateDB.CONTACTS_ID + " from " + DataBases.CreateDB._TABLENAME + " where " + DataBases.CreateDB.LOCAL_ID + "=" + localId + ";";
		Cursor c = mDB.rawQuery(sql, null);
		if(c != null ) {
			if(c.moveToFirst()) {
				int contactsId = c.getInt(c.getColumnIndex(DataBases.CreateDB.CONTACTS_ID));
				ContentValues values = new ContentValues();
				values.put(DataBases.CreateDB.FRIENDS, 1);
				String[] whereArgs = new String[] {Integer.toString( contactsId) };
				mDB.update(DataBases.CreateDB._TABLENAME, values, DataBases.CreateDB.CONTACTS_ID + " = ?", whereArgs);
			}
			c.close();
		}
	}
	
	/**
	 * True if any row changed; an empty table gives false.
	 */
	public boolean resetFriends() {
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.FRIENDS, 0);
		return mDB.update(DataBases.CreateDB._TABLENAME, values, null, null) > 0;
	}

	public boolean deleteColumn(String userNickname) {
		// Deletes rows whose phone_number equals the argument text and reports whether any were
		// removed.
		return mDB.delete(DataBases.CreateDB._TABLENAME, DataBases.CreateDB.PHONE_NUM + " = ?", new String[] {String.valueOf(userNickname)}) > 0;
	}

	public Cursor getAllColumns() {
		return mDB.query(DataBases.CreateDB._TABLENAME, null, null, null, null, null, null);
	}

	/**
	 * One row per contacts_id among rows not yet marked as friends; SQLite fills the bare name,
	 * phone and email columns from the row holding MIN(local_id), and that first column is named
	 * after the MIN expression, not local_id.
	 */
	public Cursor getFriendsColumns() {
		String sql = "SELECT MIN(" + DataBases.CreateDB.LOCAL_ID +"), "
				+ DataBases.CreateDB.USER_NAME+", "
				+ DataBases.CreateDB.PHONE_NUM+", "
				+ DataBases.CreateDB.EMAIL+" "
				+ "FROM " + DataBases.CreateDB._TABLENAME
				+ " WHERE " + DataBases.CreateDB.FRIENDS + "=0"
				+ " GROUP BY " + DataBases.CreateDB.CONTACTS_ID+";";
		return mDB.rawQuery(sql, null);
	}

	/**
	 * Same grouping as getFriendsColumns, but over every row regardless of the friends flag.
	 */
	public Cursor getAllFriendsColumns(){
		String sql = "SELECT MIN(" + DataBases.CreateDB.LOCAL_ID +"), "
				+ DataBases.CreateDB.USER_NAME+", "
				+ DataBases.CreateDB.PHONE_NUM+", "
				+ DataBases.CreateDB.EMAIL+" FROM " + DataBases.CreateDB._TABLENAME
				+ " GROUP BY " + DataBases.CreateDB.CONTACTS_ID+";";
		return mDB.rawQuery(sql, null);
	}

	public Cursor getFriendsHashPhoneNumber() {
		String sql = "SELECT " + DataBases.CreateDB.HASH_PHONE_NUM
				+ " FROM " + DataBases.CreateDB._TABLENAME + ";";
		return mDB.rawQuery(sql, null);
	}

	public Cursor getContactListEx() {
		String sql = "SELECT " + DataBases.CreateDB.USER_NAME
				+ ", " + DataBases.CreateDB.PHONE_NUM
				+ " FROM " + DataBases.CreateDB._TABLENAME
				+ " WHERE " + DataBases.CreateDB.FRIENDS_EX + " = 0";
		return mDB.rawQuery(sql, null);
	}

	public Cursor getNotInstalledContactList() {
		String sql = "SELECT " + DataBases.CreateDB.HASH_PHONE_NUM
				+ ", " + DataBases.CreateDB.USER_NAME
				+ ", " + DataBases.CreateDB.PHONE_NUM
				+ " FROM " + DataBases.CreateDB._TABLENAME
				+ " WHERE " + DataBases.CreateDB.IS_INSTALLED + " = 0";
		return mDB.rawQuery(sql, null);
	}

	public boolean resetFriendsEx() {
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.FRIENDS_EX, 0);
		return mDB.update(DataBases.CreateDB._TABLENAME, values, null, null) > 0;
	}

	/**
	 * All updates share one transaction and one ContentValues; any exception rolls back the whole
	 * batch, and hashes with no matching row change nothing.
	 */
	public void updateInstalledUser(ArrayList<String> hashPhoneNum) {
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.IS_INSTALLED, 1);
		String[] whereArgs = new String[1];

		try {
			mDB.beginTransaction();
			int size = hashPhoneNum.size();
			for (int i = 0; i < size; i++) {
				whereArgs[0] = hashPhoneNum.get(i);
				mDB.update(DataBases.CreateDB._TABLENAME, values, DataBases.CreateDB.HASH_PHONE_NUM + " = ?", whereArgs);
			}
			mDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDB.endTransaction();
		}
	}

	/**
	 * Updates every row with this hash, so duplicate contacts all receive the nickname.
	 */
	public void updateFriendsEx(String phoneNumHash, String nickName) {
		ContentValues values = new ContentValues();
		values.put(DataBases.CreateDB.FRIENDS_EX, 1);
		values.put(DataBases.CreateDB.NICK_NAME, nickName);
		String[] whereArgs = new String[] {phoneNumHash};
		mDB.update(DataBases.CreateDB._TABLENAME, values, DataBases.CreateDB.HASH_PHONE_NUM + " = ?", whereArgs);
	}

	/**
	 * Returns "" when no row matches; with duplicate hashes, the first row returned wins.
	 */
	public String getUserName(String phoneNumHash) {
		String userName = "";
		String sql = "SELECT " + DataBases.CreateDB.USER_NAME
				+ " FROM " + DataBases.CreateDB._TABLENAME
				+ " WHERE " + DataBases.CreateDB.HASH_PHONE_NUM + " = ?";
		String[] whereArgs = new String[] {phoneNumHash};
		Cursor cursor = mDB.rawQuery(sql, whereArgs);
		if (cursor != null && cursor.moveToFirst()) {
			userName = cursor.getString(cursor.getColumnIndex(DataBases.CreateDB.USER_NAME));
		}
		if (cursor != null) cursor.close();

		SelvasLog.d("DbHelper", "[getUserName] userName : " + userName);

		return userName;
	}

	/**
	 * True only if the table held rows.
	 */
	public boolean deleteAll() {
		return mDB.delete(DataBases.CreateDB._TABLENAME, null, null) > 0;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// 데이터베이스DB명과 , 커서팩토리, DB버전명을 넘긴다.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DataBases.CreateDB._CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops and recreates the table, so a version bump discards all stored contacts.
			db.execSQL("DROP TABLE IF EXISTS " + DataBases.CreateDB._TABLENAME);
			onCreate(db);
		}
	}
}
