/*
 * Keeps a server-side statistics session id and keeps it alive while the app is in front.
 * startSession schedules SessionRunnable on a one-thread executor. Each run that finds the app
 * running and unlocked posts a keep-alive for the current id, may flush statistics, and schedules
 * itself again after SESSION_GAP seconds; otherwise it forces a stop. Server replies change
 * mSessionId: keep-alive code 8003 replaces it with the returned result, 8004 asks for a new id
 * through makeSessionId, and creation code 1000 stores the new id. stopSession saves the stop
 * time, which isSetSessionId compares with mSessionInterval to decide whether a new id is needed.
 */
package com.evraren.internal.statisticsLog.v2;

import android.app.KeyguardManager;
import android.content.Context;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.internal.account.AccountV2;
import com.evraren.internal.account.AccountV2WithShardId;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

import java.net.HttpURLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasSessionHandler {
    
    private static String TAG = "SelvasSessionHandler";
    private static SelvasSessionHandler sSelvasSessionHandler;

    /**
     * Seconds between keep-alive runs, and the delay before the first run.
     */
    private final long SESSION_GAP = 30L;

    /**
     * Milliseconds since the last stop after which isSetSessionId asks for a new id; 10 s by
     * default.
     */
    private long mSessionInterval = 10 * 1000;
    /**
     * True between startSession and stopSession; each run also checks it before doing work.
     */
    private boolean mIsRunning = false;
    /**
     * Set only from server response callbacks, so it is null until the first reply that carries an
     * id.
     */
    private String mSessionId = null;

    /**
     * A single worker thread, so scheduled runs never overlap.
     */
    private final ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    
    private final SessionRunnable mSessionRunnable = new SessionRunnable();

    private SelvasSessionHandler() {}
    
    public static SelvasSessionHandler getInstance() {
        if (sSelvasSessionHandler == null) {
            sSelvasSessionHandler = new SelvasSessionHandler();
        }
        return sSelvasSessionHandler;
    }

    /**
     * One keep-alive step that reschedules itself while the session should stay alive.
     */
    class SessionRunnable implements Runnable {
        @Override
        public void run() {
            if(isRunningApp() && mIsRunning) {
                sendLogAndCheckSession();

                // Drops any other pending runs, so at most the one scheduled next stays queued.
                clearScheduledThreadPoolQueue();
                mScheduledThreadPoolExecutor.schedule(mSessionRunnable, SESSION_GAP, TimeUnit.SECONDS);
            } else {
                // App is in the background or locked, or the session was stopped: stop regardless
                // of the app state.
                stopSession(true);
            }
        }
    }

    private void sendLogAndCheckSession() {
        try {
            checkSession();

            // Pending statistics are flushed only when one of these flags is set.
            if(Selvas.isShowAgreePage || AccountV2.isUserMapping || AccountV2WithShardId.isUserMapping) {
                SelvasStatisticsV2.getInstance().sendLog(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if already running; the first keep-alive comes after SESSION_GAP seconds, not
     * at once.
     */
    public void startSession() {
        if(mIsRunning) {
            return;
        }
        mIsRunning = true;
        mScheduledThreadPoolExecutor.schedule(mSessionRunnable, SESSION_GAP, TimeUnit.SECONDS);
    }

    /**
     * With forceStop false, returns without stopping while the app is still running; a real stop
     * clears queued runs and saves the stop time.
     */
    public synchronized void stopSession(boolean forceStop) {
        if(!mIsRunning) {
            mIsRunning = false;
            return;
        }
        if(isRunningApp() && !forceStop) {
            return;
        }
        mIsRunning = false;
        clearScheduledThreadPoolQueue();

        SharedUtil.getInstance().putLastOnStopTime();
    }

    /**
     * Posts the current session id to the session-alive endpoint; with org.json, a null id leaves
     * session_id out of the body.
     */
    public void checkSession() {
        JSONObject request = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject argument = new JSONObject();

        try {
            header.put("x-profile", "v1n");

            argument.put("session_id", mSessionId);
            request.put("header", header);
            request.put("url", SelvasStatisticsV2.getHubStatDomainRoot() + Constants.ApiURL.SESSION_ALIVE.getApiURL());
            request.put("argument", argument);
            request.put("isAttachToken", false);
            request.put("method", "POST");
        } catch (JSONException ignore) {
            
        }

        RequestHandler.getInstance().request(request, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int statusCode, String response) {

                SelvasLog.d(TAG, "checkSession : " + response.toString());

                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorCode = jsonObject.optInt("error");
                    // 8003: the server supplies an id to use in place of the current one.
                    if ( errorCode == 8003 ) {
                        if(jsonObject.optString("result") != null) {
                            mSessionId = jsonObject.optString("result");
                        }
                    }
                    // 8004: the session is not valid, so ask for a new one.
                    if ( errorCode == 8004) {
                        makeSessionId();
                    }

                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Posts the app and device description to the session-create endpoint; mSessionId changes only
     * when the reply is 200 with error code 1000.
     */
    public void makeSessionId() {

        JSONObject request;
        JSONObject header;
        JSONObject argument;

        request = new JSONObject();
        header = new JSONObject();
        argument = new JSONObject();

        try {
            header.put("x-profile", "v1n");

            argument.put("application_id", SelvasAppInfoClass.getInstance().getGameClientId() );
            argument.put("application_ver", SelvasAppInfoClass.getInstance().getAppVersion() );
            argument.put("application_hub", Selvas.SDK_VERSION );
            argument.put("device_udid", DeviceUtils.getInstance().getUdid());
            argument.put("device_model", DeviceUtils.getInstance().getDevice_model());
            argument.put("device_screen", DeviceUtils.getInstance().getDisplayInfo());
            argument.put("device_os", DeviceUtils.getInstance().getOs());
            argument.put("device_os_ver", DeviceUtils.getInstance().getOsVersion());
            argument.put("market_name", SelvasAppInfoClass.getInstance().getStoreType());

            request.put("url", SelvasStatisticsV2.getHubStatDomainRoot() + Constants.ApiURL.SESSION_CREATE.getApiURL());
            request.put("method", "POST");
            request.put("argument", argument);
            request.put("header", header);
            request.put("isAttachToken", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(request, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int statusCode, String response) {
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (1000 == jsonObject.optInt("error")) {
                        mSessionId = jsonObject.optString("result");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts only when the app is running and the screen is unlocked.
     */
    public void forceStartSession() {
        if(isRunningApp()) {
            startSession();
        }
    }

    /**
     * If no id exists yet, this starts a creation request, but the id is set in the response
     * callback, so this call can still return null.
     */
    public String getSessionId() {
        if (null == mSessionId) {
            isSetSessionId(false);
        }
        return mSessionId;
    }

    /**
     * Asks for a new id when none exists, when forced, or when the time since the last stop
     * exceeds the interval: with 10000 ms, a stop 12 s ago gives 12000 > 10000, so a new id is
     * requested.
     */
    public void isSetSessionId(boolean isForceSet) {
        SharedUtil instance = SharedUtil.getInstance();
        if (null == mSessionId || isForceSet || Math.abs(System.currentTimeMillis() - instance.getLastOnStopTime()) > mSessionInterval) {
            makeSessionId();
        }
    }

    /**
     * Converts seconds to milliseconds, so 30 becomes 30000.
     */
    public void setSessionInterval(int sec) {
        mSessionInterval = sec * 1000;
    }

    /**
     * Always asks for a new id, whatever time has passed.
     */
    public void resetSession() {
        isSetSessionId(true);
    }

    /**
     * Removes queued tasks from the executor's queue so they never run.
     */
    private void clearScheduledThreadPoolQueue() {
        BlockingQueue<Runnable> queue = mScheduledThreadPoolExecutor.getQueue();
        if(!queue.isEmpty()) {
            queue.clear();
        }
    }

    // false while the screen is locked
    private boolean isRunningApp() {
        // Also false when no application context is available.
        Context context = InternalContext.getInstance().getApplicationContext();
        if (context != null) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                SelvasLog.i("session", "keyguard");

            } else {
                return Util.isRunningApp(context);
            }
        }
        return false;
    }
}
