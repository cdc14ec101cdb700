/*
 * Builds and sends friend-list requests to the server: it uploads address-book or social contacts,
 * asks which contacts are already known, fetches app and game friends, and merges them for one
 * caller. friends() records a caller listener and a fresh FriendsResponseInfo collector, then
 * starts three independent fetches (invitation, game, app) that each report into that collector.
 * When all three parts have arrived, the merged object goes to the listener and both fields are
 * cleared, which lets the next friends() call start. Time-stamped caches in SharedUtil decide
 * whether a fetch can be skipped, and the address DB supplies the local_id rows that server
 * responses refer back to.
 */
package com.evraren.internal.friends;

import android.database.Cursor;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the state of at most one running friends() aggregation. The listener and
 * the collector are set together in friends() and cleared together when the collector finishes or
 * fails.
 */
public class SelvasFriends {
    private final String TAG = "SelvasFriendsEx";
    private static SelvasFriends sInstance;
    /**
     * Non-null while a friends() run is in progress; friends() rejects new calls until
     * handleResult or handleError sets this back to null.
     */
    private Selvas.SelvasResponseListener mFriendsResponseListener = null;
    /**
     * Collector for the current friends() run. Callbacks read this field when they fire and check
     * it for null, so responses that arrive after a run has ended are dropped.
     */
    private FriendsResponseInfo mFriendsInfo = null;

    /**
     * Keys of the merged result built by FriendsResponseInfo. The hub entry is always an empty
     * array, the app and game entries hold arrays, and the invitation entry holds the object from
     * loadLocalInvitaionList.
     */
    private static final String HUB_FRIENDS_INFO = "hub_friends_info";
    private static final String GAME_FRIENDS_INFO = "friends_info";
    private static final String APP_FRIENDS_INFO = "app_friends_info";
    private static final String INVITATION_LIST = "invitation_list";


    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static SelvasFriends getInstance() {
        if (sInstance == null)
            sInstance = new SelvasFriends();

        return sInstance;
    }

    private SelvasFriends() {
    }

    Selvas.SelvasResponseListener getFriendsResponseListener() {
        return mFriendsResponseListener;
    }

    FriendsResponseInfo getFriendsInfo() {
        return mFriendsInfo;
    }


    /**
     * Turns every row of the address DB into {local_id, user_id}, with user_id taken from the
     * hash_phone_number column. For example, rows (3,"ab") and (7,"cd") give
     * [{"local_id":3,"user_id":"ab"},{"local_id":7,"user_id":"cd"}]. Returns null when the cursor
     * is null, and callers replace that with an empty array.
     */
    private static JSONArray getDBData() throws Exception {

        InternalContext.getInstance().getApplicationContext();
        AddressDbOpenHelper db = AddressDbOpenHelper.getInstance();
        Cursor c = db.getAllColumns();
        JSONArray addressBook = new JSONArray();
        if (c == null)
            return null;

        // Column indices are looked up once, before the loop, and reused for every row.
        int localIdColumnIndex = c.getColumnIndex("local_id");
        int tokenColumnIndex = c.getColumnIndex("hash_phone_number");

        while (c.moveToNext()) {

            try {
                JSONObject contactJson = new JSONObject();
                int localId = c.getInt(localIdColumnIndex);
                String userId = c.getString(tokenColumnIndex);

                contactJson.put("local_id", localId);
                contactJson.put("user_id", userId);

                addressBook.put(contactJson);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        c.close();

        return addressBook;
    }

    /**
     * Uploads social friends under socialType, then caches only the friends the server did not
     * return as already known. Each friend gets a synthetic local_id equal to an offset plus its
     * index, and the map from that key to {user_id, nick_name} is what the response is matched
     * against. Each element of friendsInfo must have "id" and "name" strings, or the JSONException
     * stops the build at that element.
     */
    public void setSocialFriends(final String socialType, JSONArray friendsInfo, final Selvas.SelvasResponseListener listener) {
        // The offset is 200000 for "facebook" and 0 for any other type. For example, the third
        // facebook friend (i = 2) is sent as local_id 200002, and the third friend of another type
        // is sent as 2.
        final int DEFAULT_KEY_OFFSET = ("facebook".equals(socialType)) ? 200000 : 0;
        final HashMap<Integer, JSONObject> socialFriendsMap = new HashMap<>();
        JSONArray socialUsers = new JSONArray();
        JSONObject socialContactsUser = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject entry = new JSONObject();
        JSONObject param = new JSONObject();
        JSONArray info = new JSONArray();

        // a malformed friend entry stops building the request; the request is still sent
        try {
            int size = friendsInfo.length();
            int key = 0;
            for (int i = 0; i < size; i++) {
                JSONObject user = new JSONObject();
                JSONObject friend = friendsInfo.getJSONObject(i);

                key = DEFAULT_KEY_OFFSET + i;
                user.put("local_id", key);
                user.put("user_id", friend.getString("id"));
                socialUsers.put(user);

                JSONObject friends = new JSONObject();
                friends.put("user_id", friend.getString("id"));
                friends.put("nick_name", friend.getString("name"));
                socialFriendsMap.put(key, friends);
            }

            header.put("x-profile", "v1n");
            entry.put("type", socialType);
            entry.put("user", socialUsers);
            info.put(entry);
            socialContactsUser.put("social_info", info);
            param.put("object", Constants.ApiURL.SET_FRIEND_CONTACTS);
            param.put("method", "POST");
            param.put("argument", socialContactsUser);
            param.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(param, new ResponseListener() {

            @Override
            public void onResponse(String elapsedTime, String requestId, int statusCode, String result) {

                // A non-200 status goes to Selvas.callbackRequestError with the raw body, and no
                // cache is touched.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    Selvas.getInstance().callbackRequestError(statusCode, result, listener);
                    return;
                }
                try {
                    JSONObject msgJson = new JSONObject(result);
                    JSONObject info = new JSONObject();
                    // optInt yields 0 when "error" is missing or is not a number, so the success
                    // comparison depends on the value of RESULT_CODE_SUCCESS.
                    int errorCode = msgJson.optInt("error");

                    if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
                        JSONObject localId = msgJson.optJSONObject("result");
                        JSONArray data = localId.getJSONArray("local_id");

                        // friends already known to the server are dropped from the social cache
                        for (int i = 0; i < data.length(); i++) {
                            int count = data.getInt(i);
                            // Example: keys 200000 to 200002 are sent and the server returns
                            // [200001]. The cache then keeps the friends sent under 200000 and
                            // 200002.
                            if (socialFriendsMap.containsKey(count))
                                socialFriendsMap.remove(count);
                        }

                        Iterator it = socialFriendsMap.entrySet().iterator();
                        JSONArray users = new JSONArray();
                        while (it.hasNext()) {
                            Map.Entry pairs = (Map.Entry) it.next();
                            users.put(pairs.getValue());
                        }
                        SharedUtil.getInstance().putSocialFriendsCache(socialType, users);
                        // Passes null to the app-friends cache. hasAppFriendsCache treats a null
                        // read as no cache, so the next friends() run fetches app friends again.
                        SharedUtil.getInstance().putAppFriendsCache(null);

                        info.put("result", SelvasString.getString(SelvasString.se_str_OK));
                        listener.onSuccess(statusCode, errorCode, info);

                    } else {
                        // Strips the code from the payload because the code is already passed to
                        // onError as its own argument.
                        msgJson.remove("error");
                        listener.onError(statusCode, errorCode, msgJson);
                    }
                } catch (JSONException e) {
                    // A malformed success body is only printed here, and the listener receives no
                    // callback.
                    e.printStackTrace();
                }
            }
        });
    }


    @Deprecated
    public void friends(final Selvas.SelvasResponseListener friendsResponseListener) {
        if (mFriendsResponseListener != null) {
            SelvasLog.i(TAG, "Friends reqeust in progess.");
            if (friendsResponseListener != null) {
                JSONObject result = new JSONObject();
                try {
                    result.put("result", "friends request in progress.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                friendsResponseListener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_CANCELE_REQUEST, result);
            }
            return;
        }

        mFriendsResponseListener = friendsResponseListener;
        mFriendsInfo = new FriendsResponseInfo();
        // The onError body is empty because getInvitationFriends reports through onSuccess on
        // every path, including HTTP and server failures.
        getInvitationFriends(new Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int httpResult, int responseCode, JSONObject jsonObject) {
                SelvasLog.i(TAG, "getInvitationFriends result:" + jsonObject.toString());
                mFriendsInfo.setInvitationFriends(jsonObject.toString());
            }

            @Override
            public void onError(int httpResult, int responseCode, JSONObject jsonObject) {
            }
        });    

        setGameFriends();
        setAppFriends();
    }


    @Deprecated
    private void setAppFriends() {
        // 앱 친구 리스트 셋팅
        if (hasAppFriendsCache()) {
            if (mFriendsInfo != null) {
                mFriendsInfo.setAppFriends(SharedUtil.getInstance().getAppFriendsCache());
            }
        } else {
            requestAppFriends();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (SelvasContacts.getInstance().getContacts()) {
                            Thread.sleep(10000);
                            SharedUtil.getInstance().putAddressBookFriendsCache(null);
                            SelvasFriends.this.setFriends(new Selvas.SelvasResponseListener() {
                                @Override
                                public void onSuccess(int httpResult, int responseCode, JSONObject jsonObject) {
                                    SharedUtil.getInstance().putAppFriendsCache(null);
                                }

                                @Override
                                public void onError(int httpResult, int responseCode, JSONObject jsonObject) {
                                    SharedUtil.getInstance().putAppFriendsCache(null);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Deprecated
    private void setGameFriends() {
        // set Game friends.
        if (hasGameFriendsCache()) {
            if (mFriendsInfo != null) {
                mFriendsInfo.setGameFriends(SharedUtil.getInstance().getGameFriendsCache());
            }
        } else {
            SelvasFriendsEX.getInstance().requestGameFriends(new Selvas.SelvasResponseListener() {
                @Override
                public void onSuccess(int httpResult, int responseCode, JSONObject jsonObject) {
                    JSONArray gameFriends = jsonObject.optJSONArray("result");
                    if (gameFriends == null) {
                        gameFriends = new JSONArray();
                    }
                    SharedUtil.getInstance().putGameFriendsCache(gameFriends);
                    if (mFriendsInfo != null) {
                        mFriendsInfo.setGameFriends(gameFriends.toString());
                    }
                }

                @Override
                public void onError(int httpResult, int responseCode, JSONObject jsonObject) {
                    if (mFriendsInfo != null) {
                        mFriendsInfo.handleError(httpResult, responseCode, jsonObject == null ? null : jsonObject.optString("result"));
                    }
                }
            });
        }
    }


    @Deprecated
    private void getInvitationFriends(final Selvas.SelvasResponseListener listener) {

        JSONArray socialinfo = new JSONArray();
        JSONObject entry = new JSONObject();
        JSONObject param = new JSONObject();
        JSONObject socialContactsUser = new JSONObject();
        JSONObject header = new JSONObject();


        try {
            JSONArray addressList = getDBData();
            // A null cursor from getDBData becomes an empty contact list, so the request is still
            // sent.
            if (addressList == null) {
                addressList = new JSONArray();
            }
            SelvasLog.e(TAG, "queryContactFriends contact:" + addressList);
            header.put("x-profile", "v1n");
            entry.put("type", "sms");
            entry.put("user", addressList);
            socialinfo.put(entry);
            socialContactsUser.put("social_info", socialinfo);
            param.put("object", Constants.ApiURL.QUERY_FRIEND_CONTACTS);
            param.put("method", "POST");
            param.put("argument", socialContactsUser);
            param.put("header", header);

            SelvasLog.d(TAG, "[setFriends] queryContactFriendsParam : " + param);

        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(param, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int statusCode, String data) {
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    JSONObject info = new JSONObject();
                    try {
                        info.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, loadLocalInvitaionList());
                    return;
                }

                try {
                    JSONObject jObject = new JSONObject(data);
                    int errorCode = jObject.optInt("error");

                    if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
                        JSONObject object = jObject.optJSONObject("result");
                        JSONArray dataObject = object.getJSONArray("local_id");

                        InternalContext.getInstance().getApplicationContext();
                        AddressDbOpenHelper db = AddressDbOpenHelper.getInstance();
                        // db.resetFriends() runs before the marks are applied. updateFriends is
                        // then called for each returned local_id; for example, [3,7] updates rows
                        // 3 and 7.
                        db.resetFriends();

                        for (int i = 0; i < dataObject.length(); i++) {
                            int localId = dataObject.getInt(i);
                            SelvasLog.i(TAG, "update localId:" + localId);
                            db.updateFriends(localId);
                        }

                        // Clears the cached address-book list, so loadLocalInvitaionList, which
                        // rebuilds from the DB when that cache read is null, picks up the new
                        // marks.
                        SharedUtil.getInstance().putAddressBookFriendsCache(null);
                    } else {
                        SelvasLog.i(TAG, "queryContactFriends request failed. load cahce list.");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, loadLocalInvitaionList());
            }
        });
    }


    @Deprecated
    private void requestAppFriends() {
        JSONObject param = new JSONObject();
        JSONObject header = new JSONObject();

        try {
            header.put("x-profile", "v1n");
            param.put("object", Constants.ApiURL.GET_APP_FRIENDS);
            param.put("method", "GET");
            param.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(param, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int statusCode, String data) {
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    JSONObject info = new JSONObject();
                    try {
                        info.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (mFriendsInfo != null) {
                        mFriendsInfo.handleError(statusCode, SelvasError.SE_HTTP_ERROR, SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    }

                    return;
                }

                try {
                    JSONObject jObject = new JSONObject(data);
                    int errorCode = jObject.optInt("error");
                    if (SelvasError.RESULT_CODE_SUCCESS != errorCode) {
                        String result = jObject.optString("result");

                        if (mFriendsInfo != null) {
                            mFriendsInfo.handleError(statusCode, errorCode, result);
                        }
                        return;
                    }

                    JSONArray object = jObject.optJSONArray("result");
                    SharedUtil.getInstance().putAppFriendsCache(object);

                    if (mFriendsInfo != null) mFriendsInfo.setAppFriends(object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns {"sms": [...], "facebook": [...]}. The sms list comes from the address-book cache
     * string when one is present. Otherwise it is built from the DB friend rows (nick_name, an
     * email array parsed from the stored JSON text, and phone_number) and written back to the
     * cache. The facebook list comes from the social cache, or is an empty array. An exception
     * returns whatever was filled in before it, and the finally block closes the cursor.
     */
    @Deprecated
    private JSONObject loadLocalInvitaionList() {
        JSONObject addressBook = new JSONObject();
        Cursor cursor = null;

        try {
            String addressBookFriends = SharedUtil.getInstance().getAddressBookFriendsCache();
            if (addressBookFriends != null) {
                addressBook.put("sms", new JSONArray(addressBookFriends));
            } else {
                JSONArray friendsList = new JSONArray();
                InternalContext.getInstance().getApplicationContext();
                AddressDbOpenHelper db = AddressDbOpenHelper.getInstance();
                cursor = db.getFriendsColumns();

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        JSONObject contact = new JSONObject();
                        String userName = cursor.getString(cursor.getColumnIndex("user_name"));
                        String emails = cursor.getString(cursor.getColumnIndex("email"));
                        String phone = cursor.getString(cursor.getColumnIndex("phone_number"));
                        // The email column holds JSON array text, and a row whose text does not
                        // parse stops the whole DB rebuild.
                        JSONArray email = new JSONArray(emails);
                        contact.put("nick_name", userName);
                        contact.put("email", email);
                        contact.put("phone_number", phone);
                        friendsList.put(contact);
                    }
                    while (cursor.moveToNext());
                }
                SharedUtil.getInstance().putAddressBookFriendsCache(friendsList.toString());
                addressBook.put("sms", friendsList);
            }

            String socialFriends = SharedUtil.getInstance().getSocialFriendsCache("facebook");
            if (socialFriends != null) {
                addressBook.put("facebook", new JSONArray(socialFriends));
            } else {
                addressBook.put("facebook", new JSONArray());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return addressBook;
    }

    /**
     * The cache counts as fresh when it is non-null and |now - cachedTime| is below the interval.
     * Example: with an interval of 600000 ms, a cache written 300000 ms ago is fresh and one
     * written 700000 ms ago is not. Because of Math.abs, a cached time in the future is measured
     * by its distance too.
     */
    private boolean hasAppFriendsCache() {
        String appFriendsCache = SharedUtil.getInstance().getAppFriendsCache();
        if (null == appFriendsCache) {
            return false;
        }

        long cachedTime = SharedUtil.getInstance().getAppFriendsCachedTime();
        long cachingInterval = SharedUtil.getInstance().getAppFriendsCachingInterval();

        SelvasLog.d(TAG, "[hasAppFriendsCache] cachingInterval : " + cachingInterval);
        SelvasLog.d(TAG, "[hasAppFriendsCache] interval : " + Math.abs(System.currentTimeMillis() - cachedTime));

        return (Math.abs(System.currentTimeMillis() - cachedTime) < cachingInterval);
    }

    /**
     * Same freshness rule as hasAppFriendsCache, applied to the game-friends cache and its own
     * timestamps.
     */
    private boolean hasGameFriendsCache() {
        String gameFriendsCache = SharedUtil.getInstance().getGameFriendsCache();
        if (null == gameFriendsCache) {
            return false;
        }

        long cachedTime = SharedUtil.getInstance().getGameFriendsCachedTime();
        long cachingInterval = SharedUtil.getInstance().getGameFriendsCachingInterval();

        SelvasLog.d(TAG, "[hasGameFriendsCache] cachingInterval : " + cachingInterval);
        SelvasLog.d(TAG, "[hasGameFriendsCache] interval : " + Math.abs(System.currentTimeMillis() - cachedTime));

        return (Math.abs(System.currentTimeMillis() - cachedTime) < cachingInterval);
    }

    /*
     * 친구목록 서버 업데이트.
     */
    @Deprecated
    private void setFriends(final Selvas.SelvasResponseListener listener) {
        JSONArray socialinfo = new JSONArray();
        JSONObject entry = new JSONObject();
        JSONObject param = new JSONObject();
        JSONObject socialContactsUser = new JSONObject();
        JSONObject header = new JSONObject();
        try {
            JSONArray addressList = getDBData();
            if (addressList == null) {
                addressList = new JSONArray();
            }
            header.put("x-profile", "v1n");
            entry.put("type", "sms");
            entry.put("user", addressList);
            socialinfo.put(entry);
            socialContactsUser.put("social_info", socialinfo);
            param.put("object", Constants.ApiURL.SET_FRIEND_CONTACTS);
            param.put("method", "POST");
            param.put("argument", socialContactsUser);
            param.put("header", header);

            SelvasLog.d(TAG, "[setFriends] setFriendsParam : " + param);

        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(param, new ResponseListener() {

            @Override
            public void onResponse(String elapsedTime, String requestId, int responseCode, String data) {

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Selvas.getInstance().callbackRequestError(responseCode, data, listener);
                    return;
                }

                try {
                    JSONObject jObject = new JSONObject(data);
                    JSONObject body = new JSONObject();
                    int errorCode = jObject.optInt("error");
                    if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {

                        JSONObject object = jObject.optJSONObject("result");
                        JSONArray dataObject = object.getJSONArray("local_id");

                        InternalContext.getInstance().getApplicationContext();
                        AddressDbOpenHelper db = AddressDbOpenHelper.getInstance();
                        db.resetFriends();
                        for (int i = 0; i < dataObject.length(); i++) {
                            int count = dataObject.getInt(i);

                            db.updateFriends(count);
                        }

                        SharedUtil.getInstance().putAddressBookFriendsCache(null);

                        body.put("result", "request successed");
                        listener.onSuccess(responseCode, errorCode, body);
                    } else {
                        jObject.remove("error");
                        listener.onError(responseCode, errorCode, jObject);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Deprecated
    private class FriendsResponseInfo {
        private JSONObject mFriendsResult = new JSONObject();
        boolean isSetAppFriends = false;
        boolean isSetGameFriends = false;
        boolean isSetInvitationFriends = false;

        public FriendsResponseInfo() {
            try {
                // The hub entry is filled here, once, as an empty array, and nothing else in the
                // class writes to it.
                mFriendsResult.put(HUB_FRIENDS_INFO, new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
                handleError(HttpURLConnection.HTTP_OK, SelvasError.SE_JSON_PARSE_ERROR, e.getMessage());
            }
        }

        public void setAppFriends(String data) {
            synchronized (this) {
                try {
                    // The flag is raised before parsing; on a parse failure handleError ends the
                    // run, so the flag is never checked again.
                    isSetAppFriends = true;
                    mFriendsResult.put(APP_FRIENDS_INFO, new JSONArray(data));
                    handleResult();
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleError(HttpURLConnection.HTTP_OK, SelvasError.SE_JSON_PARSE_ERROR, e.getMessage());
                }
            }

        }

        public void setGameFriends(String data) {
            synchronized (this) {
                try {
                    isSetGameFriends = true;
                    mFriendsResult.put(GAME_FRIENDS_INFO, new JSONArray(data));
                    handleResult();
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleError(HttpURLConnection.HTTP_OK, SelvasError.SE_JSON_PARSE_ERROR, e.getMessage());
                }
            }
        }

        public void setInvitationFriends(String data) {
            synchronized (this) {
                try {
                    isSetInvitationFriends = true;
                    mFriendsResult.put(INVITATION_LIST, new JSONObject(data));
                    handleResult();
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleError(HttpURLConnection.HTTP_OK, SelvasError.SE_JSON_PARSE_ERROR, e.getMessage());
                }
            }
        }

        private void handleResult() {
            // Example: game and app may arrive synchronously from cache inside friends(), while
            // the invitation part arrives later from the network. In that case the invitation
            // callback is the one that fires the listener.
            if (isSetInvitationFriends && isSetAppFriends && isSetGameFriends) {
                // With no listener, the finished collector is simply discarded.
                if (mFriendsResponseListener == null) {
                    mFriendsInfo = null;
                    return;
                }

                JSONObject response = new JSONObject();
                try {
                    response.put("result", mFriendsResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mFriendsResponseListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, response);
                // Clearing both fields lets friends() accept a new call and makes later callbacks
                // of this run see a null collector.
                mFriendsResponseListener = null;
                mFriendsInfo = null;
                SelvasLog.i(TAG, "handlerResult. Friends responseListener set null!");

            }
        }

        /**
         * Reports the message once, wrapped as {"result": message}, if a listener is set, then
         * clears both fields. Parts that arrive after this are ignored because the collector field
         * is already null.
         */
        public void handleError(int httpCode, int errorCode, String errorMessage) {
            JSONObject object = new JSONObject();
            try {
                object.put("result", errorMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (mFriendsResponseListener != null)
                mFriendsResponseListener.onError(httpCode, errorCode, object);
            mFriendsResponseListener = null;
            mFriendsInfo = null;
            SelvasLog.i(TAG, "handlerError. Friends responseListener set null!");

        }

    }
}
