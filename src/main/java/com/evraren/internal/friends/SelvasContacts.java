/*
 * Reads the device's mobile numbers into a local contacts table, keeps that table in step with a
 * shared-preferences set of numbers from the previous read, and asks a server which of the hashed
 * numbers belong to existing users. The public getPhoneSearchList drives the flow: getContacts
 * refreshes the table, the private getPhoneSearchList collects the hashes of rows the helper lists
 * as not installed, the request is posted, and getNotInstalledUser marks the returned hashes as
 * installed and builds the name and number list handed to the listener. The singleton keeps the
 * helper and a done flag between calls, and mAddressDbOpenHelper is assigned only in getContacts,
 * so that method must run before the other two.
 */
package com.evraren.internal.friends;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.friends.NumFilter.PhoneNumberFilter;
import com.evraren.internal.friends.NumFilter.PhoneNumberFilterManager;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for get device contact list
 */
public class SelvasContacts {
    /**
     * Created lazily by getInstance on first use.
     */
    private static SelvasContacts sInstance;
    private String TAG = "SelvasContatcs";

    /**
     * Set to false when getContacts starts and to true only after the whole read and the
     * preference rewrite finish, so it stays false if getContacts throws.
     */
    private boolean mIsDoneReadContact = false;
    /**
     * Null until getContacts first assigns and opens it.
     */
    private AddressDbOpenHelper mAddressDbOpenHelper;

    private SelvasContacts() {}

    public static SelvasContacts getInstance() {

        if(sInstance == null) {
            sInstance = new SelvasContacts();
        }
        return sInstance;
    }

    public synchronized boolean getContacts() throws Exception {
        long startTime = System.currentTimeMillis();

        PhoneNumberFilter filter = PhoneNumberFilterManager.getPhoneNumberFilter();
        Context context = InternalContext.getInstance().getApplicationContext();
        // Reset so that isDoneReadContact reports false while a read is in progress or after one
        // fails part way.
        mIsDoneReadContact = false;

        SharedPreferences sharedPreferences = context.getSharedPreferences("contactDB", Context.MODE_PRIVATE);
        // The "contactDB" preferences hold every number stored by the previous read, each mapped
        // to false; numbers found in this pass are set to true, and the ones still false after the
        // loop are removed from the table.
        HashMap<String, Boolean> phoneNumberList = (HashMap<String, Boolean>) sharedPreferences.getAll();

        mAddressDbOpenHelper = AddressDbOpenHelper.getInstance();
        mAddressDbOpenHelper.open();

        Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
        String[] contactProjection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};

        // Sorted by display name, which decides which contact wins when two share a number; each
        // contact with a number costs one more query below.
        Cursor contactCursor = context.getContentResolver().query(contactUri, contactProjection, null, null, ContactsContract.Contacts.DISPLAY_NAME);

        Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        // Five parallel lists, where index i in each describes the same newly found contact; they
        // are passed together to insertColumn.
        ArrayList<String> userNameList = new ArrayList<String>();
        ArrayList<String> phoneNumberArray = new ArrayList<String>();
        ArrayList<String> hashPhoneNumberList = new ArrayList<String>();
        ArrayList<String> contactIdList = new ArrayList<String>();
        ArrayList<String> emailList = new ArrayList<String>();

        int contactCount = 0;
        if(contactCursor.moveToFirst()) {
            do {
                // Counts every contact row, including those without a number, so the logged count
                // is not the number of rows inserted.
                contactCount ++;

                int hasPhoneNumber = contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                String id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                String userName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                if (hasPhoneNumber == 0) {
                    continue;
                }

                String[] phoneProjection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DATA};
                String[] selection = new String[] { id };
                // TYPE = 2 keeps only mobile numbers, and because the rows are sorted by number
                // and only the first is read, a contact with two mobile numbers contributes just
                // the one that sorts first.
                Cursor mobilePhoneCursor = context.getContentResolver().query(phoneUri, phoneProjection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = 2" , selection, ContactsContract.CommonDataKinds.Phone.DATA);

                if (mobilePhoneCursor == null) {
                    continue;
                }

                if (mobilePhoneCursor.moveToFirst()) {
                    String data = mobilePhoneCursor.getString(mobilePhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                    // The filter normalises the raw number; a null result rejects it and the
                    // contact is skipped.
                    String phoneNumber = filter.getValidPhoneNumber(data);

                    if(phoneNumber == null) {
                        mobilePhoneCursor.close();
                        continue;
                    }

                    // A number already known is only marked as seen and is not passed to
                    // insertColumn again; this also covers two contacts sharing a number in one
                    // pass, where only the first by display name is inserted.
                    if(phoneNumberList.containsKey(phoneNumber)) {
                        phoneNumberList.put(phoneNumber, true);
                    }else {
                        userNameList.add(userName);
                        phoneNumberArray.add(phoneNumber);
                        // Only the MD5 hash of the normalised number is later sent to the server,
                        // while the plain number stays in the local table.
                        hashPhoneNumberList.add(Util.getMD5HashValue(phoneNumber));
                        contactIdList.add(id);
                        emailList.add(getEmails(context, id).toString());
                        phoneNumberList.put(phoneNumber, true);
                    }
                }
                mobilePhoneCursor.close();
            } while (contactCursor.moveToNext());
        }

        // All new contacts are written in a single batch after the loop.
        mAddressDbOpenHelper.insertColumn(userNameList, phoneNumberArray, hashPhoneNumberList, contactIdList, emailList);
        contactCursor.close();

        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // The preferences are cleared and rewritten so that they end up holding exactly the
        // numbers seen in this pass, each reset to false for the next pass.
        sharedPreferencesEditor.clear();

        Set<Map.Entry<String, Boolean>> entrySet = phoneNumberList.entrySet();

        for(Map.Entry<String, Boolean> entry : entrySet) {
            String phoneNumber = entry.getKey();
            boolean hasKey = entry.getValue();

            // Example: the preferences held A and B and this read found A and C, so the map is {A:
            // true, B: false, C: true}; A and C are written back as false and B's row is deleted.
            if(hasKey) {
                sharedPreferencesEditor.putBoolean(phoneNumber, false);
            }else {
                mAddressDbOpenHelper.deleteColumn(phoneNumber);
            }
        }
        // apply() writes the preferences asynchronously.
        sharedPreferencesEditor.apply();

        mIsDoneReadContact = true;

        long elapsedTime = (System.currentTimeMillis() - startTime);
        SelvasLog.d(TAG, "getContacts count : " + contactCount + ", elapsedTime : " + elapsedTime);

        return mIsDoneReadContact;
    }

    /** The e-mail addresses of a contact, as a JSON array. */
    private JSONArray getEmails(Context context, String contactId) {
        JSONArray emails = new JSONArray();
        // One row per e-mail data row of the contact; a null cursor yields an empty array.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                emails.put(cursor.getString(0));
            }
            cursor.close();
        }
        return emails;
    }

    /**
     * True only after a getContacts call has completed without throwing.
     */
    public boolean isDoneReadContact() {
        SelvasLog.d(TAG, "isDoneReadContact : " + mIsDoneReadContact);
        return mIsDoneReadContact;
    }

    /**
     * Returns an empty array when the cursor is null or has no rows; it depends on getContacts
     * having set the helper.
     */
    private JSONArray getPhoneSearchList() {
        long startTime = System.currentTimeMillis();
        Cursor cursor = mAddressDbOpenHelper.getNotInstalledContactList();
        JSONArray hashPhoneNumbers = new JSONArray();
        int count = 0;
        if(cursor != null && cursor.moveToFirst()) {
            do {
                count ++;
                String hashPhoneNumber = cursor.getString(cursor.getColumnIndex("hash_phone_number"));
                hashPhoneNumbers.put(hashPhoneNumber);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        SelvasLog.d(TAG, "hashPhoneNumbers : " + hashPhoneNumbers);
        SelvasLog.d(TAG, "getPhoneSearchList count : " + count + ", elapsedTime : " + (System.currentTimeMillis() - startTime));
        return hashPhoneNumbers;
    }

    /**
     * On success the listener receives a JSON object whose "result" array lists the contacts not
     * yet known to the server.
     */
    public void getPhoneSearchList(final Selvas.SelvasResponseListener listener) {
        final long startTime = System.currentTimeMillis();
        // the device's contacts are read into the contacts table first
        try {
            getContacts();
        } catch (Exception e) {
            SelvasLog.e(TAG, "getContacts", e);
            // Any failure while reading contacts is reported to the listener as an
            // invalid-parameter callback and stops the flow.
            Util.sendInvalidParameterCallback(listener);
            return;
        }
        JSONArray hashPhoneNumberArray = getPhoneSearchList();

        // With no hashes to look up, success with an empty result is reported at once and no
        // request is sent.
        if(hashPhoneNumberArray == null || hashPhoneNumberArray.length() < 1) {
            JSONObject response = new JSONObject();
            try {
                response.put("result", new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, response);
            return ;
        }

        JSONObject request = new JSONObject();
        JSONObject argument = new JSONObject();

        try {
            argument.put("hash_phone_number", hashPhoneNumberArray);

            // The request names the search endpoint, the POST method and an argument of the form
            // {"hash_phone_number": [...]}.
            request.put("object", Constants.ApiURL.FRIENDS_EX_PHONE_SEARCH);
            request.put("method", "POST");
            request.put("argument", argument);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request (request, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int responseCode, String response) {
                // For a non-200 status the HTTP code is passed as both codes, with no body.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    listener.onError(responseCode, responseCode, null);
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // optInt gives 0 when the field is missing; the field is removed before the
                    // rest of the response is passed to onError.
                    int error = jsonResponse.optInt("error");

                    if (error != SelvasError.RESULT_CODE_SUCCESS) {
                        jsonResponse.remove("error");
                        listener.onError(responseCode, error, jsonResponse);
                        return ;
                    }

                    JSONArray jsonArray = jsonResponse.optJSONArray("result");

                    // A response without a result array is reported through onError with the
                    // server's success code.
                    if(jsonArray == null) {
                        jsonResponse.remove("error");
                        listener.onError(responseCode, error, jsonResponse);
                        return ;
                    }

                    int arrayLength = jsonArray.length();
                    ArrayList<String> alreadyInstallUserList = new ArrayList<String>();

                    // Collects the hash of each number the server reports as already belonging to
                    // a user.
                    for(int i = 0; i < arrayLength; i++) {
                        alreadyInstallUserList.add(jsonArray.optJSONObject(i).optString("hash_phone_number"));
                    }

                    JSONObject result = new JSONObject();
                    result.put("result", getNotInstalledUser(alreadyInstallUserList));
                    long searchTime = (System.currentTimeMillis() - startTime);
                    SelvasLog.d(TAG, "getPhoneSearchList elapsedTime : " + searchTime);
                    listener.onSuccess(responseCode, error, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that cannot be parsed as JSON is reported through the
                    // request-error callback.
                    Selvas.getInstance().callbackRequestError(responseCode, null, listener);
                }
            }
        });
    }

    /**
     * Each element has the form {"name", "phone_number", "email"}, where email is always an empty
     * string here.
     */
    public JSONArray getNotInstalledUser(ArrayList<String> installUserList) {
        long startTime = System.currentTimeMillis();
        // Must run before the query so that the users just found drop out of the not-installed
        // list.
        mAddressDbOpenHelper.updateInstalledUser(installUserList);
        Cursor cursor = mAddressDbOpenHelper.getNotInstalledContactList();
        JSONArray jsonArray = new JSONArray();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String userName = cursor.getString(cursor.getColumnIndex("user_name"));
                String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));

                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("name", userName);
                    jsonObject.put("phone_number", phoneNumber);
                    jsonObject.put("email", "");
                } catch (JSONException e) {
                }
                jsonArray.put(jsonObject);

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        long elapsedTime = (System.currentTimeMillis() - startTime);
        SelvasLog.d(TAG, "getNotInstalledUser elapsedTime : " + elapsedTime);
        return jsonArray;
    }
}
