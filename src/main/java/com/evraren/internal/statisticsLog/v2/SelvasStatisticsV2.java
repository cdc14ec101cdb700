/*
 * Collects statistics log entries in a text cache and uploads them in batches.
 * sendLog(SelvasStatisticsV2Log) runs on a thread pool and appends the entry's text plus a comma
 * to SelvasStatisticsCache. It then schedules sendCachedLog on a one-thread scheduled executor:
 * after 100 ms normally, or after 3, 30 or 60 minutes once uploads have failed. sendCachedLog
 * turns the cached text into a JSONArray, and sendLog(JSONArray) posts it through RequestHandler,
 * at most 10 entries per request, sending the rest from the response callback. The flag
 * mIsSendingLogs, guarded by mSync, keeps a single upload chain running at a time, and
 * mSendFailedCount picks the retry delay.
 */
package com.evraren.internal.statisticsLog.v2;

import android.text.TextUtils;

import com.evraren.api.Constants;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.net.HttpURLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasStatisticsV2 {

    private static SelvasStatisticsV2 sInstance;
    /**
     * Static, so a domain set by setHubStatUrl before the first getInstance call is kept: the
     * constructor only fills it while it is still null.
     */
    private static String mStatDomain;
    private static String mStatDomainRoot;

    /**
     * Delay in milliseconds before a normal upload run; MAX_LOG_COUNT is the number of entries per
     * request.
     */
    private final long DELAY_MILLIS = 100;
    private final int MAX_LOG_COUNT = 10;

    private String TAG = "SelvasStatisticsV2";
    /**
     * True from the moment sendCachedLog takes the cached text until the last batch's response, or
     * a failure path, clears it. While it is true, sendLog(log) only caches.
     */
    private boolean mIsSendingLogs = false;

    /**
     * Single thread that runs mSendCachedLogRunnable. Its queue is checked so that no second
     * delayed retry is added, and it also runs tasks that mExecutor rejects.
     */
    private final ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
    private final Runnable mSendCachedLogRunnable = new Runnable() {
        @Override
        public void run() {
            sendCachedLog();
        }
    };
    /**
     * Lock for mIsSendingLogs and mSendFailedCount; sendCachedLog waits on it, and each path that
     * clears the flag notifies it.
     */
    private final Object mSync = new Object();
    private final ExecutorService mExecutor = new Executor();

    /**
     * Consecutive upload failures: 1 gives a 3 minute delay, 2 gives 30, and 3 or more give 60. It
     * resets to 0 on HTTP 200, or on an error body that carries "exception": true.
     */
    private int mSendFailedCount;

    public static void setHubStatUrl(String statDomain) {
        // A domain D becomes the upload URL D + "/statistics/v1/4/logs/client", while the
        // constructor's defaults use version 3 of the path.
        mStatDomain = statDomain + "/statistics/v1/4/logs/client";
        mStatDomainRoot = statDomain;
    }

    public static String getHubStatDomain() {
        return mStatDomain;
    }

    public static String getHubStatDomainRoot() {
        // Without setHubStatUrl the root follows the domain the constructor chose.
        if (mStatDomainRoot == null && getInstance() != null && mStatDomain != null) {
            // The getInstance() call in the condition runs the constructor on first use, which may
            // set mStatDomain. The root is the text before "/statistics/", so
            // D/statistics/v1/3/logs/client gives D; every URL built in this class contains that
            // segment.
            mStatDomainRoot = mStatDomain.substring(0, mStatDomain.indexOf("/statistics/"));
        }
        return mStatDomainRoot;
    }

    /**
     * Creates the instance on first call, and that choice fixes mStatDomain unless it was already
     * set.
     */
    public static SelvasStatisticsV2 getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasStatisticsV2();
        }
        return sInstance;
    }

    private SelvasStatisticsV2() {
        // Precedence: a domain already set wins; otherwise the Constants flags isFrAPI2, isBMLive
        // and isHubAPI2 are tried in that order, then the value read by Util.getMetaStringData
        // under the key com.evraren.statDomain. If none applies, mStatDomain stays null and
        // sendLog only caches.
        if (mStatDomain == null) {
            if (Constants.getInstance().isFrAPI2()) {
                mStatDomain = "https://stats-one.example/statistics/v1/3/logs/client";
            } else if (Constants.getInstance().isBMLive()) {
                mStatDomain = "https://stats-two.example/statistics/v1/3/logs/client";
            } else {
                if (Constants.getInstance().isHubAPI2()) {
                    mStatDomain = "https://stats-three.example/statistics/v1/3/logs/client";
                } else {
                    if (mStatDomain == null) {
                        String statDomain = Util.getMetaStringData(InternalContext.getInstance().getApplicationContext(), "com.evraren.statDomain");
                        if (statDomain != null) {
                            mStatDomain = statDomain + "/statistics/v1/3/logs/client";
                        }
                    }
                }
            }
        }
        mSendFailedCount = 0;
        // One core thread, so scheduled upload runs never overlap each other.
        mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    }

    public void sendLog(final SelvasStatisticsV2Log log) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                // A null log still falls through, so a call can also trigger an upload of what is
                // already cached.
                if (log != null) {
                    builder.append(log.getLog());
                    // The trailing comma keeps the cache a comma-terminated list. sendCachedLog
                    // drops the last comma and adds brackets, so entries A and B cached as "A,B,"
                    // become "[A,B]".
                    builder.append(",");

                    SelvasStatisticsCache.getInstance().cacheLogs(builder.toString());
                }

                // 이벤트를 전송가능하지 않은경우 그대로 캐싱.
                if (TextUtils.isEmpty(mStatDomain) || mIsSendingLogs) {
                    return;
                }
                // Picks the delay from mSendFailedCount: 0 gives none, 1 gives 3, 2 gives 30, and
                // 3 or more give 60 minutes.
                long delayMins = 0;
                if (mSendFailedCount > 0) {
                    if (mSendFailedCount > 2) {
                        delayMins = 60;
                    } else if (mSendFailedCount > 1) {
                        delayMins = 30;
                    } else {
                        delayMins = 3;
                    }
                }

                BlockingQueue<Runnable> blockingQueue = mScheduledThreadPoolExecutor.getQueue();
                if (delayMins > 0) { // 발송 실패 이력이 있는 경우 지연 후 재전송 예약
                    SelvasLog.d(TAG, "[run] delayMins : " + delayMins);
                    // A retry is already pending, so none is added; the new entry stays cached and
                    // goes out with that retry.
                    if (!blockingQueue.isEmpty()) {
                        return;
                    }
                    mScheduledThreadPoolExecutor.schedule(mSendCachedLogRunnable, delayMins, TimeUnit.MINUTES);
                } else { // 정상 발송
                    if (!blockingQueue.isEmpty()) {
                        // Pending runs are dropped and replaced by one run after 100 ms, so a
                        // burst of sendLog calls leads to a single upload.
                        blockingQueue.clear();
                    }
                    mScheduledThreadPoolExecutor.schedule(mSendCachedLogRunnable, DELAY_MILLIS, TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    /**
     * Work hands off through a SynchronousQueue, so with all 10 threads busy a task is rejected
     * and the handler queues it on the send executor, whose queue has no bound.
     */
    private final class Executor extends ThreadPoolExecutor {

        private static final int MIN_THREADS = 2;
        private static final int MAX_THREADS = 10;
        /**
         * Threads beyond the two core ones end after 60 idle seconds.
         */
        private static final long EXCESS_THREAD_LIFETIME = 60L;

        Executor() {
            super(MIN_THREADS, MAX_THREADS, EXCESS_THREAD_LIFETIME, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(), new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                            SelvasLog.e(TAG, "Can't submit runnable " + runnable.toString());
                            mScheduledThreadPoolExecutor.execute(runnable);
                        }
                    });
        }
    }

    private void sendCachedLog() {
        synchronized (mSync) {
            // Waiting releases mSync, so the response callback can take it to clear the flag and
            // notify; the loop re-checks the flag after each wake-up.
            while (mIsSendingLogs) {
                try {
                    mSync.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Claimed before the cache is read, so a second run blocks instead of sending the same
            // entries again.
            mIsSendingLogs = true;
            String cachedLog = SelvasStatisticsCache.getInstance().getLogs();

            if (cachedLog == null) {
                SelvasLog.e(TAG, "[sendCachedLog] cachedLog is null");
                // No cached text, so there is no request whose callback would clear the flag; it
                // is cleared here and waiters are woken.
                mIsSendingLogs = false;
                mSync.notifyAll();
            } else {
                // Removes the trailing comma left by the last cached entry.
                String log = cachedLog.substring(0, cachedLog.length() - 1);
                StringBuilder logbuilder = new StringBuilder();
                logbuilder.append("[");
                logbuilder.append(log);
                logbuilder.append("]");

                try {
                    JSONArray logs = new JSONArray(logbuilder.toString());
                    // The flag stays true here; the response callback of the last batch clears it.
                    sendLog(logs);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // json 파싱 자체에 오류가 난 경우 다음번 시도가 무의미하므로 무조건 삭제함.
                    SelvasStatisticsCache.getInstance().deleteSendFile();
                    // Wakes runs blocked in the wait loop, now that the unreadable cache has been
                    // deleted.
                    mSync.notifyAll();
                    mIsSendingLogs = false;
                    SelvasLog.d(TAG, "[sendCachedLog] mIsSendingLogs : " + mIsSendingLogs);
                }
            }
        }
    }

    /**
     * Sends the first 10 entries, or all of them when there are fewer. The callback then sends the
     * remainder: 23 entries go out as entries 0–9, then 10–19, then 20–22, and the last success
     * deletes the send file.
     */
    private void sendLog(final JSONArray logs) {
        synchronized (mSync) {
            JSONObject logObject = new JSONObject();
            JSONObject request = new JSONObject();
            try {
                if (logs.length() >= MAX_LOG_COUNT) { // 로그 10개 단위로 나눠 보냄
                    JSONArray logGroup = new JSONArray();
                    for (int i = 0; i < MAX_LOG_COUNT; i++) {
                        logGroup.put(logs.getJSONObject(i));
                    }
                    logObject.put(SelvasStatisticsV2Constants.LOGS, logGroup);
                } else {
                    logObject.put(SelvasStatisticsV2Constants.LOGS, logs);
                }

                // Stamps the request with the send time, passed through getFixedServerTime.
                logObject.put(SelvasStatisticsV2Constants.CLIENT_TIMESTAMP, SelvasStatisticsV2Log.getFixedServerTime(System.currentTimeMillis()));

                // RequestHandler receives the request as a JSON object: target mStatDomain, body
                // logObject, method POST and isAttachToken false.
                request.put("not_statistics", false);
                request.put("url", mStatDomain);
                request.put("argument", logObject);
                request.put("isAttachToken", false);
                request.put("method", "POST");
            } catch (JSONException e) {
                e.printStackTrace();
                mIsSendingLogs = false;
                SelvasLog.d(TAG, "[sendLog] mIsSendingLogs : " + mIsSendingLogs);
            }

            RequestHandler.getInstance().request(request, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int responseCode, String responseMsg) {
                    // Java monitors are reentrant, so the recursive sendLog below can take mSync
                    // again on the same thread.
                    synchronized (mSync) {
                        if (responseCode == HttpURLConnection.HTTP_OK) { // 정상 응답
                            mSendFailedCount = 0;

                            // The entries after the first 10 form the next batch. The return skips
                            // clearing the flag, so it stays set until the final batch answers.
                            if (logs.length() >= MAX_LOG_COUNT) {
                                JSONArray logGroup = new JSONArray();
                                for (int i = MAX_LOG_COUNT; i < logs.length(); i++) {
                                    try {
                                        logGroup.put(logs.getJSONObject(i));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (logGroup.length() > 0) {
                                    sendLog(logGroup);
                                    return;
                                }
                            }
                            // The cached send file is deleted only once the last batch of the
                            // chain has succeeded.
                            SelvasStatisticsCache.getInstance().deleteSendFile();
                        } else { // 에러 처리.
                            // statistics 에서 exception 되어 전달되는 에러(responseMsg)인 경우 별도로 처리해줌.
                            boolean exception = false;
                            // An error body that parses as JSON with "exception": true resets the
                            // count, so the next send has no delay. Any other body, parseable or
                            // not, adds one failure.
                            try {
                                JSONObject jsonObject = new JSONObject(responseMsg);
                                exception = jsonObject.optBoolean("exception", false);
                                if (exception) { // exception 인 경우 실패 횟수 초기화
                                    mSendFailedCount = 0;
                                } else {
                                    mSendFailedCount++;
                                }
                            } catch (JSONException e) {
                                mSendFailedCount++;
                            }
                            // Writes the failed batch back in cache form: "[A,B]" becomes "[A,B,]"
                            // and then "A,B,". Only this batch's entries are written, not batches
                            // that already succeeded.
                            StringBuilder failLogs = new StringBuilder(logs.toString());
                            failLogs.insert(failLogs.length() - 1, ",");
                            SelvasStatisticsCache.getInstance().rewriteFailLog(failLogs.substring(1, failLogs.length() - 1));
                        }
                        // Reached after a final success or any failure; both end the chain and
                        // release waiting sendCachedLog runs.
                        mIsSendingLogs = false;
                        mSync.notifyAll();
                    }
                }
            });
        }
    }
}
