/*
 * Gathers three lists for one user (game friends, hub friends fetched from the phone endpoint, and
 * the contact-based invitation list) and serves each one from memory, from the SharedUtil store or
 * from the server, depending on how old the stored copy is. getFriendsEX clears three done flags
 * and starts setGameFriendsExList, setHubFriendsExList and setInvitationListEx, each on its own
 * thread. Each of those sets its flag and calls back into callbackFriendsList, which answers the
 * caller once all three flags are set. The lists and flags live in the one shared instance, so
 * getInvitationList and getInflowFriends work on the same state as getFriendsEX. Phone
 * registration and phone info go through the same request helper.
 */
package com.evraren.internal.friends;

import com.evraren.api.Constants;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.friends.NumFilter.PhoneNumberFilterManager;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasFriendsEX {
    /**
     * Created lazily by getInstance without locking; every caller shares this one instance and
     * with it the cached lists and done flags.
     */
    private static SelvasFriendsEX sInstance = null;
    private final String TAG = "SelvasFriendsEx";
    /**
     * Freshness window for the game and hub lists: 1000 * 60 * 15 = 900,000 ms; a stored time
     * within that distance of now is served from cache instead of refetched.
     */
    private final long FRIENDS_EX_CACHE_TIME = 1000 * 60 * 15L; // 15분으로 고정!!
    /**
     * Freshness window for the invitation list: 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private final long INVITATION_LIST_CACHE_TIME = 1000 * 60 * 60 * 24L; // 24 시간

    /**
     * Each flag is set by its fetch thread when its list is ready and is read together with the
     * others in callbackFriendsList; all three are cleared at the start of getFriendsEX and after
     * each combined answer.
     */
    private boolean mIsDoneGetGameFriends = false;
    private boolean mIsDoneHubGameFriends = false;
    private boolean mIsDoneGetInvitationList = false;

    /**
     * In-memory copies of the three lists; null means not loaded yet, so the cache branches reload
     * them from SharedUtil.
     */
    private JSONArray mGameFriendsExList = null;
    private JSONArray mHubFriendsExList = null;
    private JSONArray mInvitationListEx = null;

    private SelvasFriendsEX() {}

    public static SelvasFriendsEX getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasFriendsEX();
        }
        return sInstance;
    }

    /**
     * Reports a non-200 reply as SE_HTTP_ERROR with the real HTTP code and a generic failure text
     * under result; the listener is called in finally, so it still fires if building the body
     * throws.
     */
    private void callbackRequestError(int httpCode, SelvasResponseListener listener) {
        JSONObject jRet = new JSONObject();
        try {
            jRet.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            listener.onError(httpCode, SelvasError.SE_HTTP_ERROR, jRet);
        }

    }

    /**
     * Used when a 200 reply is not valid JSON: the listener gets HTTP_OK with SE_JSON_PARSE_ERROR
     * and the parser's message under result.
     */
    private void callbackJSONException(Exception e, SelvasResponseListener listener) {
        JSONObject jRet = new JSONObject();
        try {
            jRet.put("result", e.getMessage());
        } catch (JSONException e2) {
            e.printStackTrace();
        } finally {
            listener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_JSON_PARSE_ERROR, jRet);
        }
    }

    /**
     * Nulls the three in-memory lists, so the cache branches reload them from SharedUtil next
     * time, and asks SharedUtil to remove its stored friends cache.
     */
    public void clearFriendsInfo() {
        mGameFriendsExList = null;
        mHubFriendsExList = null;
        mInvitationListEx = null;
        SharedUtil.getInstance().removeFriendsCache();
    }

    /**
     * Replaces only the in-memory invitation list; this method does nothing to the SharedUtil copy
     * or its caching time.
     */
    public void setInvitationListEx(JSONArray jInvitationList) {
        mInvitationListEx = jInvitationList;
    }

    public void getFriends(SelvasResponseListener listener) {
        request(Constants.ApiURL.FRIENDS_EX_PHONE, "GET", null, listener);
    }

    /**
     * Wraps every call in the envelope RequestHandler takes: object (the API URL), method, a
     * header carrying x-profile, and an optional argument.
     */
    private void request(Constants.ApiURL url, String method, JSONObject argument, final SelvasResponseListener listener) {
        JSONObject jRequest = new JSONObject();
        JSONObject jHeader = new JSONObject();
        try {
            jHeader.put("x-profile", "v1n");
            jRequest.put("object", url);
            jRequest.put("method", method);
            jRequest.put("header", jHeader);
            // With org.json, putting a null value removes the key, so calls made with a null
            // argument send no argument field at all.
            jRequest.put("argument", argument);
        } catch (JSONException e) {
            //죽진않음
        }

        RequestHandler.getInstance().request(jRequest, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int nHttpCode, String responseBody) {
                if (HttpURLConnection.HTTP_OK == nHttpCode) {
                    try {
                        JSONObject jBody = new JSONObject(responseBody);
                        // optInt yields 0 when the body has no error field; the field is stripped
                        // in both branches, so listeners receive only the payload.
                        int errorCode = jBody.optInt("error");
                        if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
                            jBody.remove("error");
                            listener.onSuccess(nHttpCode, errorCode, jBody);
                        } else {
                            jBody.remove("error");
                            listener.onError(nHttpCode, errorCode, jBody);
                        }
                    } catch (JSONException e) {
                        callbackJSONException(e, listener);
                    }

                } else {
                    callbackRequestError(nHttpCode, listener);
                }
            }
        });
    }

    /**
     * Serves only the invitation list: it runs setInvitationListEx with the stored caching time,
     * answers once the shared done flag is set, and then clears the flag.
     */
    public void getInvitationList(SelvasResponseListener listener) {
        setInvitationListEx(System.currentTimeMillis(), SharedUtil.getInstance().getInvitationListExCachingTime(), new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpCode, int errorCode, JSONObject jResult) {
                // The flag is checked because setInvitationListEx sets this same shared field; the
                // answer carries mInvitationListEx under result.
                if (mIsDoneGetInvitationList == true) {
                    JSONObject jRet = new JSONObject();
                    try {
                        jRet.put("result", mInvitationListEx);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mIsDoneGetInvitationList = false;
                    listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, jRet);
                }
            }

            @Override
            public void onError(int httpCode, int errorCode, JSONObject jResult) {

            }
        });
    }

    /**
     * Same pattern as getInvitationList, but for the hub list, using the game-hub caching time and
     * mIsDoneHubGameFriends.
     */
    public void getInflowFriends(SelvasResponseListener listener) {
        setHubFriendsExList(System.currentTimeMillis(), SharedUtil.getInstance().getGameHubCachingTime(), new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpCode, int errorCode, JSONObject jResult) {
                if (mIsDoneHubGameFriends == true) {
                    JSONObject jRet = new JSONObject();
                    try {
                        jRet.put("result", mHubFriendsExList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mIsDoneHubGameFriends = false;
                    listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, jRet);
                }
            }

            @Override
            public void onError(int httpCode, int errorCode, JSONObject jResult) {

            }
        });
    }

    //Caller Interface
    public void getFriendsEX(SelvasResponseListener listener) {
        // The flags are cleared first so that callbackFriendsList waits for three fresh results
        // instead of reacting to state left from an earlier round.
        mIsDoneGetGameFriends = false;
        mIsDoneHubGameFriends = false;
        mIsDoneGetInvitationList = false;
        // One timestamp serves all three age checks; the game list and the hub list are both
        // judged against the same stored game-hub caching time.
        long now = System.currentTimeMillis();
        long gameCachingTime = SharedUtil.getInstance().getGameHubCachingTime();
        long invitationListCachingTime = SharedUtil.getInstance().getInvitationListExCachingTime();


        // Every completion of the three threads funnels into this listener; callbackFriendsList
        // only answers when all flags are true, so the caller hears back once per round.
        SelvasResponseListener friendslistener = new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpCode, int errorCode, JSONObject jResult) {
                callbackFriendsList(listener);
            }

            @Override
            public void onError(int httpCode, int errorCode, JSONObject jResult) {
            }
        };

        setGameFriendsExList(now, gameCachingTime, friendslistener);
        setHubFriendsExList(now, gameCachingTime, friendslistener);
        setInvitationListEx(now, invitationListCachingTime, friendslistener);
    }

    /**
     * Runs on a new thread. Every path ends in listener.onSuccess with a null body, a failed fetch
     * included, so the combined answer never stalls on an error; the data itself is left in
     * mHubFriendsExList.
     */
    private void setHubFriendsExList(long now, long hubFriendCachingTime, SelvasResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: a stored time 600,000 ms ago gives 600,000 < 900,000, so the cache is
                // used; 1,000,000 ms ago triggers a fetch. Math.abs also accepts a stored time up
                // to 15 minutes in the future.
                if (Math.abs(now - hubFriendCachingTime) < FRIENDS_EX_CACHE_TIME) //15분동안 캐싱 다르면 새로운거 호출한다.
                {
                    mIsDoneHubGameFriends = true;
                    if (mHubFriendsExList == null) {
                        try {
                            // Reloads from SharedUtil only when memory is empty; stored text that
                            // does not parse becomes an empty list.
                            mHubFriendsExList = new JSONArray(SharedUtil.getInstance().getHubFriendsEx());
                        } catch (JSONException e) {
                            mHubFriendsExList = new JSONArray();
                        }
                    }
                    listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                } else {
                    getFriends(new SelvasResponseListener() {
                        @Override
                        public void onSuccess(int httpCode, int errorCode, JSONObject jResult) {
                            SelvasLog.d(TAG, "ExFriends success: " + jResult);
                            mIsDoneHubGameFriends = true;
                            // A reply without a result array becomes an empty list, which is then
                            // persisted like any other.
                            mHubFriendsExList = jResult.optJSONArray("result");
                            if (mHubFriendsExList == null) {
                                mHubFriendsExList = new JSONArray();
                            }

                            SharedUtil.getInstance().putHubFriendsEx(mHubFriendsExList);

                            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                        }

                        @Override
                        public void onError(int httpCode, int errorCode, JSONObject jResult) {
                            SelvasLog.d(TAG, "ExFriends error : " + jResult);
                            mIsDoneHubGameFriends = true;
                            // On failure the method keeps whatever is in memory and otherwise
                            // falls back to the stored copy, so a network error degrades to stale
                            // data rather than to nothing.
                            if (mHubFriendsExList == null) {
                                try {
                                    mHubFriendsExList = new JSONArray(SharedUtil.getInstance().getHubFriendsEx());
                                } catch (JSONException e) {
                                    mHubFriendsExList = new JSONArray();
                                }
                            }
                            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Like setHubFriendsExList, but with the 24-hour window and the contact search as the source;
     * when a list was stored before but has gone stale, the stale list is answered first and then
     * refreshed.
     */
    private void setInvitationListEx(long now, long invitationCachingTime, SelvasResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(now - invitationCachingTime) < INVITATION_LIST_CACHE_TIME) //하루 동안 캐싱을 유지!
                {
                    mIsDoneGetInvitationList = true;
                    if (mInvitationListEx == null) {
                        try {
                            mInvitationListEx = new JSONArray(SharedUtil.getInstance().getInvitationListEx());
                        } catch (JSONException e) {
                            mInvitationListEx = new JSONArray();
                        }
                    }
                    listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                } else {
                    if (invitationCachingTime != 0) {    //한 번이라도 저장된 적이 있으면 기존 목록으로 먼저 응답한다.
                        mIsDoneGetInvitationList = true;
                        if (mInvitationListEx == null) {
                            try {
                                mInvitationListEx = new JSONArray(SharedUtil.getInstance().getInvitationListEx());
                            } catch (JSONException e) {
                                mInvitationListEx = new JSONArray();
                            }
                        }
                        listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                    }

                    // The search runs in both stale cases; when a cached answer has already gone
                    // out (nonzero time), this reply only refreshes memory and storage and does
                    // not call the listener again, so each run calls it once.
                    SelvasContacts.getInstance().getPhoneSearchList(new SelvasResponseListener() {
                        @Override
                        public void onSuccess(int httpCode, int errorCode, JSONObject jResult) {
                            SelvasLog.d(TAG, "invitation sucess : " + jResult);
                            mInvitationListEx = jResult.optJSONArray("result");
                            if (mInvitationListEx == null) {
                                mInvitationListEx = new JSONArray();
                            }

                            SharedUtil.getInstance().putInvitationListEx(mInvitationListEx, true);

                            // Only a first-ever load (time 0) waits for this reply; a caching time
                            // of 0 never passes the age check, since now - 0 far exceeds
                            // 86,400,000.
                            if (invitationCachingTime == 0) {
                                mIsDoneGetInvitationList = true;
                                listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                            }
                        }

                        @Override
                        public void onError(int httpCode, int errorCode, JSONObject jResult) {
                            SelvasLog.d(TAG, "invitation error : " + jResult);
                            // A first-ever load that fails still answers, with an empty list, so
                            // the caller is not left waiting; otherwise the earlier cached answer
                            // stands.
                            if (invitationCachingTime == 0) {
                                mInvitationListEx = new JSONArray();
                                mIsDoneGetInvitationList = true;
                                listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same structure as setHubFriendsExList, fetching through requestGameFriends and storing the
     * list with putGameFriendsEx.
     */
    private void setGameFriendsExList(long now, long gameFriendCachingTime, SelvasResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(now - gameFriendCachingTime) < FRIENDS_EX_CACHE_TIME) //15분동안 캐싱 다르면 새로운거 호출한다.
                {
                    mIsDoneGetGameFriends = true;
                    if (mGameFriendsExList == null) {
                        try {
                            mGameFriendsExList = new JSONArray(SharedUtil.getInstance().getGameFriendsEx());
                        } catch (JSONException e) {
                            mGameFriendsExList = new JSONArray();
                        }
                    }
                    listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                } else {
                    requestGameFriends(new SelvasResponseListener() {
                        @Override
                        public void onSuccess(int httpCode, int errorCode, JSONObject jResult) {
                            SelvasLog.d(TAG, "GameFriends success : " + jResult);
                            mIsDoneGetGameFriends = true;
                            mGameFriendsExList = jResult.optJSONArray("result");
                            if (mGameFriendsExList == null) {
                                mGameFriendsExList = new JSONArray();
                            }
                            SharedUtil.getInstance().putGameFriendsEx(mGameFriendsExList);
                            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                        }

                        @Override
                        public void onError(int httpCode, int errorCode, JSONObject jResult) {
                            SelvasLog.d(TAG, "GameFriends error : " + jResult);
                            mIsDoneGetGameFriends = true;
                            if (mGameFriendsExList == null) {
                                try {
                                    mGameFriendsExList = new JSONArray(SharedUtil.getInstance().getGameFriendsEx());
                                } catch (JSONException e) {
                                    mGameFriendsExList = new JSONArray();
                                }
                            }
                            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, null);
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * As in getFriends, a body that cannot be parsed reaches the listener's onError.
     */
    void requestGameFriends(SelvasResponseListener listener) {
        JSONObject jHeader = new JSONObject();
        JSONObject jRequest = new JSONObject();
        try {
            jHeader.put("x-profile", "v1n");
            jRequest.put("object", Constants.ApiURL.GET_GAME_FRIENDS);
            jRequest.put("method", "GET");
            jRequest.put("header", jHeader);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends no argument; the reply is handled as in request, except that the non-200 error
        // body is built here rather than through callbackRequestError.
        RequestHandler.getInstance().request(jRequest, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int nHttpCode, String responseBody) {
                JSONObject jRet = null;
                if (HttpURLConnection.HTTP_OK == nHttpCode) {
                    try {
                        JSONObject jBody = new JSONObject(responseBody);
                        int errorCode = jBody.optInt("error");
                        if (SelvasError.RESULT_CODE_SUCCESS == errorCode) {
                            jBody.remove("error");
                            listener.onSuccess(nHttpCode, errorCode, jBody);
                        } else {
                            jBody.remove("error");
                            listener.onError(nHttpCode, errorCode, jBody);
                        }
                    } catch (JSONException e) {
                        callbackJSONException(e, listener);
                    }
                } else {
                    jRet = new JSONObject();
                    try {
                        jRet.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        listener.onError(nHttpCode, SelvasError.SE_HTTP_ERROR, jRet);
                    }
                }
            }
        });
    }

    /**
     * Synchronized because the three fetch threads may call in at the same time. The first to see
     * all three flags true builds the answer and clears the flags inside the lock, so later
     * callers find them false and return without answering.
     */
    private synchronized void callbackFriendsList(SelvasResponseListener listener) {
        if (mIsDoneGetGameFriends == true && mIsDoneHubGameFriends == true && mIsDoneGetInvitationList == true) {
            JSONObject jRetObj = new JSONObject();
            JSONObject jFriends = new JSONObject();
            try {
                // Result shape: result holds game_friends, friends (the hub list) and contact_list
                // (the invitation list).
                jFriends.put("game_friends", mGameFriendsExList);
                jFriends.put("friends", mHubFriendsExList);
                jFriends.put("contact_list", mInvitationListEx);
                jRetObj.put("result", jFriends);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mIsDoneGetGameFriends = false;
            mIsDoneHubGameFriends = false;
            mIsDoneGetInvitationList = false;
            listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, jRetObj);
        }
    }

    /**
     * Registers the user's phone number, as the hash the contact search matches; a number the
     * country's filter does not accept is refused with 902.
     */
    public void registerPhone(String phone, SelvasResponseListener listener) {
        // getValidPhoneNumber returns null for a number the filter rejects, and that ends the call
        // through Util.sendInvalidParameterCallback before any request is sent.
        String number = PhoneNumberFilterManager.getPhoneNumberFilter().getValidPhoneNumber(phone);
        if (number == null) {
            Util.sendInvalidParameterCallback(listener);
            return;
        }
        JSONObject jArgument = new JSONObject();
        try {
            jArgument.put("phone_number", number);
            jArgument.put("hash_phone_number", Util.getMD5HashValue(number));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Goes through request, so a 200 reply is split into onSuccess or onError by its error
        // field.
        request(Constants.ApiURL.FRIENDS_EX_PHONE_REGIST, "POST", jArgument, listener);
    }

    /**
     * Fetches the registered phone info with a plain GET and no argument.
     */
    public void phoneInfo(SelvasResponseListener listener) {
        request(Constants.ApiURL.FRIENDS_EX_PHONE_INFO, "GET", null, listener);
    }
}
