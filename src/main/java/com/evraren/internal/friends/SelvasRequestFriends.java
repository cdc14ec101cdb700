/*
 * Sends friend calls (list pending requests, send a request, accept, refuse) through the shared
 * RequestHandler and turns each reply into a success or error callback on the given listener. Each
 * request method builds a JSON envelope with an endpoint constant under object, method POST and an
 * x-profile header, plus an argument holding user_id for the three user-targeted calls. Each reply
 * handler first hands non-200 statuses to Selvas's error callback, then parses the body and
 * branches on its error field. One lazily created instance is shared through getInstance.
 */
package com.evraren.internal.friends;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasRequestFriends {

	/**
	 * Log tag used by every SelvasLog call in this class.
	 */
	private String TAG = "SelvasRequestFriends";
	
    private static SelvasRequestFriends sInstance;

    private SelvasRequestFriends() {

    }

    /**
     * Creates the instance on the first call without locking; later calls return that same object.
     */
    public static SelvasRequestFriends getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasRequestFriends();
        }
        return sInstance;
    }
    
    /**
     * @deprecated 동작을 보장하지 않음. 
     */
    @Deprecated
    public void getFriendRequestList(final Selvas.SelvasResponseListener listener) {
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonHeader = new JSONObject();
        // A JSONException here is only printed; the request is still sent with whatever keys were
        // put before the failure.
        try {
        	jsonHeader.put("x-profile", "v1n");
            // This call sends only the header and no argument object.
            jsonRequest.put("object", Constants.ApiURL.GET_FRIEND_REQUEST_LIST);
            jsonRequest.put("method", "POST");
            jsonRequest.put("header", jsonHeader);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Results reach the listener only through this callback; the method itself returns
        // nothing.
        RequestHandler.getInstance().request(jsonRequest, new ResponseListener() {

            @Override
            public void onResponse(String elapsedTime, String requestId, int statusCode, String response) {

                // Any status other than 200 skips body parsing, and Selvas builds the error
                // callback from the raw response.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    Selvas.getInstance().callbackRequestError(statusCode, response, listener);
                    return;
                }

                try {
                	SelvasLog.e(TAG, "[getFriendRequestList] response : " + response);
                    String strBody = response;
                    JSONObject jsonBody = new JSONObject(strBody);
                    // optInt yields 0 when error is missing or not a number, so a body without it
                    // is treated as success only if RESULT_CODE_SUCCESS equals 0.
                    int error = jsonBody.optInt("error");
                    
                    JSONObject object = new JSONObject();
                    
                    if ( SelvasError.RESULT_CODE_SUCCESS == error) {
                    	JSONArray jsonArray = new JSONArray();
                    	// The empty array made above is replaced at once; optJSONArray returns
                    	// null when result is absent or not an array.
                    	jsonArray = jsonBody.optJSONArray("result");

                    	// A missing result becomes an empty array, so on success the listener gets
                    	// an object such as {"result":[]} rather than no key.
                    	if(jsonArray == null)
                    		object.put("result", new JSONArray());
                    	else
                    		object.put("result", jsonArray);
                    	
                        // Only result is forwarded; any other fields of the reply body are
                        // dropped.
                        listener.onSuccess(statusCode, error, object);
                    } else {
                        // The code already travels as its own argument, so it is stripped and the
                        // rest of the body goes to onError.
                        jsonBody.remove("error");
                        listener.onError(statusCode, error, jsonBody);
                    }
                } catch (Exception e) {
                    // A body that is not valid JSON ends here, and the listener then gets no
                    // callback at all.
                    e.printStackTrace();
                }
            }

        });

    }    
    

    /**
     * @deprecated 동작을 보장하지 않음. 
     */
    @Deprecated
	public void requestGameFriend(String userId, final Selvas.SelvasResponseListener listener) {
        SelvasLog.i(TAG, "[requestGameFriend] userId : "+userId);
    	JSONObject jsonRequest = new JSONObject();
    	// As in the list call, a put failure is only printed and the partly built request still
    	// goes out.
    	try {
        	JSONObject jsonHeader = new JSONObject();
        	JSONObject jsonBody = new JSONObject();
        	
        	jsonHeader.put("x-profile", "v1n");
        	// org.json's put removes the key when the value is null, so a null userId would send
        	// an empty argument.
        	jsonBody.put("user_id", userId);
        	jsonRequest.put("object", Constants.ApiURL.REQUEST_GAME_FRIEND);
	        jsonRequest.put("method", "POST");
	        jsonRequest.put("header", jsonHeader);   
	        jsonRequest.put("argument", jsonBody);
    	} catch (JSONException e) {
            e.printStackTrace();
        }
    	
    	 // Same status check as the list call, but the whole remaining body reaches the listener,
    	 // not only result.
    	 RequestHandler.getInstance().request(jsonRequest, new ResponseListener() {
             @Override
             public void onResponse(String elapsedTime, String requestId, int statusCode, String response) {

                 if (statusCode != HttpURLConnection.HTTP_OK) {
                     Selvas.getInstance().callbackRequestError(statusCode, response, listener);
                     return;
                 }

                 try {
                     SelvasLog.d(TAG, "[requestGameFriend] response : " + response);
                     JSONObject jsonBody = new JSONObject(response);
                     int error = jsonBody.optInt("error");

                     // The error field is removed before branching, so both onSuccess and onError
                     // receive the other body fields unchanged.
                     jsonBody.remove("error");
                     if ( SelvasError.RESULT_CODE_SUCCESS == error) {
                         listener.onSuccess(statusCode, error, jsonBody);
                     } else {
                         listener.onError(statusCode, error, jsonBody);
                     }
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }

         });
	}
	
    /**
     * @deprecated 동작을 보장하지 않음. 
     */
    @Deprecated
	public void acceptFriend(String userId, final Selvas.SelvasResponseListener listener) {
        SelvasLog.i(TAG, "[acceptFriend] userId : "+userId);
		JSONObject jsonRequest = new JSONObject();
    	try {
        	JSONObject jsonHeader = new JSONObject();
        	JSONObject jsonBody = new JSONObject();
        	
        	jsonHeader.put("x-profile", "v1n");
        	jsonBody.put("user_id", userId);
        	// Apart from the ACCEPT_FRIEND endpoint and the log text, the request and reply
        	// handling match requestGameFriend.
        	jsonRequest.put("object", Constants.ApiURL.ACCEPT_FRIEND);
	        jsonRequest.put("method", "POST");
	        jsonRequest.put("header", jsonHeader);   
	        jsonRequest.put("argument", jsonBody);
    	} catch (JSONException e) {
            e.printStackTrace();
        }
    	
    	 RequestHandler.getInstance().request(jsonRequest, new ResponseListener() {

             @Override
             public void onResponse(String elapsedTime, String requestId, int statusCode, String response) {

                 if (statusCode != HttpURLConnection.HTTP_OK) {
                     Selvas.getInstance().callbackRequestError(statusCode, response, listener);
                     return;
                 }

                 try {
                 	SelvasLog.e(TAG, "[acceptFriend] response : " + response);
                     JSONObject jsonBody = new JSONObject(response);
                     int error = jsonBody.optInt("error");

                     // Both branches get the body without error; the code itself is passed
                     // separately.
                     jsonBody.remove("error");
                     if ( SelvasError.RESULT_CODE_SUCCESS == error) {
                         listener.onSuccess(statusCode, error, jsonBody);
                     } else {
                         listener.onError(statusCode, error, jsonBody);
                     }
                 } catch (Exception e) {
                     // Unparseable replies are only printed, leaving the listener without a
                     // callback.
                     e.printStackTrace();
                 }
             }
         });
	}    
	
    /**
     * @deprecated 동작을 보장하지 않음. 
     */
    @Deprecated
	public void refuseFriend(String userId, final Selvas.SelvasResponseListener listener) {
        SelvasLog.i(TAG, "[refuseFriend] userId : "+userId);
    	JSONObject jsonRequest = new JSONObject();
    	try {
        	JSONObject jsonHeader = new JSONObject();
        	JSONObject jsonBody = new JSONObject();
        	
        	jsonHeader.put("x-profile", "v1n");
        	jsonBody.put("user_id", userId);
        	// Only the REFUSE_FRIEND endpoint and the log text differ from acceptFriend.
        	jsonRequest.put("object", Constants.ApiURL.REFUSE_FRIEND);
	        jsonRequest.put("method", "POST");
	        jsonRequest.put("header", jsonHeader);   
	        jsonRequest.put("argument", jsonBody);
    	} catch (JSONException e) {
            e.printStackTrace();
        }
    	
    	 RequestHandler.getInstance().request(jsonRequest, new ResponseListener() {

             @Override
             public void onResponse(String elapsedTime, String requestId, int statusCode, String response) {

                 if (statusCode != HttpURLConnection.HTTP_OK) {
                     Selvas.getInstance().callbackRequestError(statusCode, response, listener);
                     return;
                 }

                 try {
                 	SelvasLog.e(TAG, "[refuseFriend] response : " + response);
                     JSONObject jsonBody = new JSONObject(response);
                     int error = jsonBody.optInt("error");

                     // As in acceptFriend, error is stripped before either listener method sees
                     // the body.
                     jsonBody.remove("error");
                     if ( SelvasError.RESULT_CODE_SUCCESS == error) {
                         listener.onSuccess(statusCode, error, jsonBody);
                     } else {
                         listener.onError(statusCode, error, jsonBody);
                     }
                 } catch (Exception e) {
                     // A parse failure ends here with no listener callback.
                     e.printStackTrace();
                 }
             }
         });
	}	
}
