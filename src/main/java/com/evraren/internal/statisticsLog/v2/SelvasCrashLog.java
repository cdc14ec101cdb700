/*
 * Keeps crash log entries in a JSON array held in memory and mirrored as text to shared storage,
 * and uploads them in one POST batch. cachedCrashLog builds an entry, appends it and saves the
 * whole list under the mSync lock, then calls sendCrashLog. sendCrashLog waits until no upload is
 * in flight and takes a copy of the current entries. On status 200, the response callback removes
 * that many entries from the front and saves what is left. The mIsSendingLogs flag and the mSync
 * monitor together allow only one upload at a time.
 */
package com.evraren.internal.statisticsLog.v2;

import com.evraren.api.Constants;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasCrashLog {
    private static SelvasCrashLog ourInstance;
    
    private static String TAG = "CrashLog";
    
    /**
     * Pending entries, oldest first; appended by cachedCrashLog and trimmed from the front after a
     * successful upload.
     */
    private JSONArray mCrashLogs = null;
    /**
     * Monitor guarding mCrashLogs and mIsSendingLogs; senders wait on it until the current
     * upload's response arrives.
     */
    private String mSync = null;
    /**
     * True from the start of an upload until its response callback runs.
     */
    private boolean mIsSendingLogs = false;
    
    public static SelvasCrashLog getInstance() {
        if (ourInstance == null) {
            ourInstance = new SelvasCrashLog();
        }
        
        return ourInstance;
    }
    
    /**
     * Restores entries saved by an earlier run; if the stored text does not parse as a JSON array,
     * starts with an empty list.
     */
    private SelvasCrashLog() {
        mSync = "sync";
    
        try {
            this.mCrashLogs = new JSONArray(SharedUtil.getInstance().getCrashLog());
        } catch (JSONException e) {
            this.mCrashLogs = new JSONArray();
        }
    }
    
    /**
     * Rebuilds the list, keeping only elements that are JSON objects, so [obj, "x", obj] becomes
     * [obj, obj]; no timestamp is changed here.
     */
    private void correctionTimeStamp() {
        JSONArray tempArray = mCrashLogs;
        
        mCrashLogs = new JSONArray();
        
        for (int i = 0; i < tempArray.length(); i++) {
            JSONObject data = tempArray.optJSONObject(i);
            if (data != null) {
                mCrashLogs.put(data);
            }
        }
    }
    
    public void sendCrashLog() {
        
        SelvasLog.d(TAG, "[sendCrashLog]");
        
        synchronized (mSync) {
            // Blocks while another upload is pending; the callback clears the flag and calls
            // notifyAll, and an interrupt is swallowed so the flag is checked again.
            while (mIsSendingLogs)
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                }
            mIsSendingLogs = true;
    
            try {
                // Nothing to send: clear the flag that was just set, so later callers are not left
                // waiting.
                if (mCrashLogs.length() < 1) {
                    mIsSendingLogs = false;
                    SelvasLog.d("SelvasCrashLog", "[sendCrashLog] return, mCrashLogs : " + mCrashLogs);
                    return;
                }
        
                correctionTimeStamp();
        
                JSONObject request = new JSONObject();
                JSONObject argument = new JSONObject();
        
                // what is sent now: entries cached while it is on its way stay for the next upload
                final int sentCount = mCrashLogs.length();
                // Sends a copy, so entries appended while the request is pending do not change the
                // body.
                argument.put("logs", new JSONArray(mCrashLogs.toString()));
                argument.put("client_timestamp", SelvasStatisticsV2Log.getFixedServerTime(System.currentTimeMillis()));
       
                // The first matching flag picks a fixed host; otherwise the path is appended to
                // the hub stat root.
                String url = Constants.getInstance().isFrAPI2() ? "https://hub-stat.vendor.example/statistics/v1/3/logs/crash"
                        : Constants.getInstance().isBMLive() ? "https://hub-stat-bm.vendor.example/statistics/v1/3/logs/crash"
                        : Constants.getInstance().isHubAPI2() ? "https://hub-stat2.vendor.example/statistics/v1/3/logs/crash"
                                : SelvasStatisticsV2.getHubStatDomainRoot() + "/statistics/v1/3/logs/crash";
                request.put("object", Constants.ApiURL.CRASH_LOG_URL);
                request.put("url", url);
                request.put("method", "POST");
                request.put("isAttachToken", false);
                request.put("argument", argument);
        
                RequestHandler.getInstance().request(request, new ResponseListener() {
                    @Override
                    public void onResponse(String elapsedTime, String requestId, int statusCode, String response) {
                        // The flag is cleared on any response, but the sent entries leave the list
                        // and the stored copy only on status 200, so failed uploads are retried
                        // with the next call.
                        synchronized (mSync) {
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                // Removes exactly the sent count from the front: with 3 sent and 2
                                // cached since, 5 entries become 2.
                                for (int i = 0; i < sentCount; i++) mCrashLogs.remove(0);
                                SharedUtil.getInstance().putCrashLog(mCrashLogs.toString());
                            }
                            mIsSendingLogs = false;
                            mSync.notifyAll();
                        }
                    }
                });
            } catch (JSONException e) {
            }
        }
    }
    
    /**
     * Only writes its four arguments to the debug log; nothing is stored or sent.
     */
    public void buglyCrashLog(int crashType, String errorType, String errorMessage, String errorStack) {
        SelvasLog.d(TAG, "var1 : " + crashType + ", var2 : " + errorType + ", var3 : " + errorMessage + ", var4 : " + errorStack);
    }
    
    /**
     * Builds a CRASH statistics entry, stores s in its "log" field, saves the list, then tries an
     * upload at once.
     */
    void cachedCrashLog(String s) {
        try {
            JSONObject obj = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Crash.CRASH).build().getLog();
            
            obj.put("log", s);
            
            synchronized (mSync) {
                mCrashLogs.put(obj);
                SharedUtil.getInstance().putCrashLog(mCrashLogs.toString());
            }
            
            sendCrashLog();
        } catch (JSONException ignored) {
        }
    }
}
