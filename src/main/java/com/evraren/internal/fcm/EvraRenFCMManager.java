/*
 * Sets up Firebase Cloud Messaging from four manifest meta-data values and sends the device's push
 * token to the backend. The singleton's constructor initializes the default Firebase app, or a
 * secondary named app when that throws, and keeps the matching FirebaseMessaging. When any value
 * is missing, that field stays null and both instance methods do nothing. registerFCMToken fetches
 * the token asynchronously and passes it to registerToken, which puts the fields into a query
 * string and sends them through RequestHandler. The token is stored in the user info only after an
 * HTTP 200 whose error field equals the success code.
 */
package com.evraren.internal.fcm;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evraren.api.Constants;
import com.evraren.api.SelvasError;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EvraRenFCMManager {
    /**
     * Created on the first getInstance call and never cleared, so the constructor's Firebase setup
     * runs once per process.
     */
    private static EvraRenFCMManager ourInstance = null;
    /**
     * Stays null when the manifest configuration is incomplete.
     */
    private FirebaseMessaging mFirebaseMessaging = null;
    private static final String TAG = "EvraRenFCMManager";

    public static EvraRenFCMManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new EvraRenFCMManager();
        }
        return ourInstance;
    }

    /**
     * Reads the application context from InternalContext, so that has to be ready before the first
     * getInstance call.
     */
    private EvraRenFCMManager() {
        Context context = InternalContext.getInstance().getApplicationContext();

        final String senderId  = Util.getMetaStringData(context, "com.evraren.fcm.senderId");
        final String appId     = Util.getMetaStringData(context, "com.evraren.fcm.appId");
        final String projectId = Util.getMetaStringData(context, "com.evraren.fcm.projectId");
        final String apiKey    = Util.getMetaStringData(context, "com.evraren.fcm.apikey");

        SelvasLog.d(TAG, "[EvraRenFCMManager] senderId : " + senderId);
        SelvasLog.d(TAG, "[EvraRenFCMManager] appId : " + appId);
        SelvasLog.d(TAG, "[EvraRenFCMManager] projectId : " + projectId);
        // The API key itself is not written to the log
        SelvasLog.d(TAG, "[EvraRenFCMManager] apiKey : " + (apiKey != null ? "****" : null));

        // FirebaseOptions needs all four values (an empty API key throws)
        if (senderId != null && appId != null && projectId != null && apiKey != null && !apiKey.isEmpty()) {

            FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
            builder.setApplicationId(appId);
            builder.setGcmSenderId(senderId);
            builder.setProjectId(projectId);
            builder.setApiKey(apiKey);

            FirebaseOptions options = builder.build();
            try {
                // With no name, initializeApp creates the default app and throws if one exists
                // already, which sends control to the catch with the same options under a fixed
                // name.
                FirebaseApp.initializeApp(context, options);
                mFirebaseMessaging = FirebaseMessaging.getInstance();
            }
            catch (Exception e){
                // a default app exists already: the SDK's own app gives the token
                FirebaseApp app = FirebaseApp.initializeApp(context, options, "EvraRen");
                mFirebaseMessaging = app.get(FirebaseMessaging.class);
            }
        }
    }

    /**
     * Returns at once; the token is registered later in the completion listener, only when the
     * fetch succeeded, and a failure is just logged.
     */
    public void registerFCMToken(final Context context) {
        SelvasLog.d(TAG, "[registerFCMToken] context : " + context +" mFirebaseMessaging : " + mFirebaseMessaging);

        if(mFirebaseMessaging != null)
        {
            mFirebaseMessaging.getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                SelvasLog.d(TAG, "Fetching FCM registration token failed : " + task.getException());
                                return;
                            }

                            // Get FCM registration token
                            String token = task.getResult();

                            registerToken(token, context);
                            SelvasLog.d(TAG, "[registerFCMToken] registerToken : " + token);
                        }
                    });
        }
        else
        {
            SelvasLog.d(TAG, "[registerFCMToken] Test End");
        }
    }

    public void deleteFCMInstance()
    {
        if(mFirebaseMessaging == null)
            return;

        SelvasLog.d(TAG, "[deleteFCMInstance]");
        // The returned task is not awaited, and the token stored by registerToken is left as it
        // is.
        mFirebaseMessaging.deleteToken();
    }

    /**
     * Static, so any token can be sent directly. Every field goes into the escaped URL query even
     * though the method is POST, and advertisement and night are always sent as true.
     */
    public static void registerToken(final String token, Context context) {
        SelvasAppInfoClass appInfo = SelvasAppInfoClass.getInstance();
        SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
        DeviceUtils deviceUtils = DeviceUtils.getInstance();

        String url;
        JSONObject request = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            params.put("client_id", appInfo.getGameClientId());
            params.put("push_id", token);
            params.put("udid", deviceUtils.getUdid());
            params.put("user_id", userInfo.getUserId());
            params.put("os_name", deviceUtils.getOs());
            params.put("country", userInfo.getCountry());
            params.put("app_ver", appInfo.getAppVersion());
            params.put("market", appInfo.getStoreType());
            params.put("package_name", context.getPackageName());
            params.put("advertisement", true);
            params.put("night", true);
            params.put("language", userInfo.getInternalLanguage());
            params.put("level", userInfo.getLevel());

            String requestParams = Util.escapeUrlString(null, params);

            url = Constants.getInstance().getUrl(Constants.ApiURL.REGISTER_PUSH_ID, "?" + requestParams);
            request.put("url", url);
            request.put("method", "POST");
            // Do not attach hub token
            request.put("isAttachToken", false);
        } catch (JSONException e) {
            // After a JSONException the request is still sent, holding only the fields put before
            // the failure.
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(request, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int statusCode, String data) {
                // A non-200 status is only logged; a 200 whose body is not JSON or has no integer
                // error field prints a stack trace, and in neither case is the token stored.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject responseJson = new JSONObject(data);
                        int errorCode = responseJson.getInt("error");
                        if (errorCode == SelvasError.RESULT_CODE_SUCCESS) {//success
                            SelvasLog.d(TAG, "[onResponse] fcm token register successed");
                            // Storing only after the server confirms means the user info holds the
                            // last token the server accepted.
                            SelvasUserInfoClass.getInstance().setFCMToken(token);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    SelvasLog.d(TAG, "[onResponse] fcm token register failed");
                }
            }
        });

    }
}
