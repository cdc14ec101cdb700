/*
 * Runs API requests described by a JSONObject of the keys below and returns a worker id for each
 * call. Each request is wrapped in a Worker whose runnable executes it on a pooled thread, or on a
 * new maximum-priority thread for the user info, loginEx, register, CRC check and login URLs. The
 * runnable then passes the result to the worker's listener. When a response carries error 3401,
 * the runnable first runs a CRC check of the installed package, then a token refresh, and
 * resubmits itself with the new access token. Pooled workers are kept in a map by id so
 * cancelRequest and cancelAllRequest can cancel their futures and flag them.
 */
package com.evraren.internal.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request 처리를 위한 Handler
 * Worker 별 Request 목록 관리
 * - thread pool 에 request 추가
 * - Response 데이터를 Worker를 통해 전달
 * 스레드 pool 관리
 *
 */



public class RequestHandler {

    /**
     * Keys of the param object read by request() and contentRequest(); checkCrc and refreshToken
     * build their own param objects with the same keys.
     */
    public static final String SELVAS_ARGUMENT= "argument";
    public static final String SELVAS_HEADER = "header";
    public static final String SELVAS_METHOD = "method";
    public static final String SELVAS_OBJECT = "object";
    public static final String SELVAS_IS_ATTACH_TOKEN = "isAttachToken";
    public static final String SELVAS_URL = "url";
    public static final String SELVAS_NOT_STATISTICS = "not_statistics";

    private static final String TAG = "RequestHandler";
    /**
     * Commands understood by updateRequestList.
     */
    private static final int REQUEST_LIST_CMD_ADD = 1;
    private static final int REQUEST_LIST_CMD_REMOVE = 2;

    /**
     * Three core threads stay alive and the pool grows to at most eight; threads above the core
     * count end after two idle seconds.
     */
    private static final int MIN_THREADS = 3;
    private static final int MAX_THREADS = 8;
    private static final int EXCESS_THREAD_LIFETIME = 2; // seconds

    private static RequestHandler mInstance = null;

    private RequestHandler() {

    }

    /**
     * Created on the first call and shared afterwards, so every caller uses one request map and
     * one pool.
     */
    public static RequestHandler getInstance() {
        if (mInstance == null) {
            mInstance = new RequestHandler();
        }
        return mInstance;
    }

    /**
     * Shared by all pooled requests and by resubmissions after a token refresh.
     */
    private final ExecutorService mExecutor = new Executor();

    /**
     * Maps a worker id to its Worker. Only pooled requests are added, so requests on dedicated
     * threads cannot be cancelled by id.
     */
    private final HashMap<String, Worker> mRequestList = new HashMap<String, Worker>();

    /*
    add or remove request list on HashMap
     */
    private synchronized void updateRequestList(int updateCmd, String workerId, Worker requestWorker) {
        if(mRequestList == null) {
            return ;
        }
        // Any other command leaves the map unchanged; an ADD with an existing id replaces the
        // previous worker.
        switch (updateCmd) {
            case REQUEST_LIST_CMD_ADD:
                mRequestList.put(workerId, requestWorker);
                break;
            case REQUEST_LIST_CMD_REMOVE:
                mRequestList.remove(workerId);
                break;
        }
    }

    // entry Request
    public String request(JSONObject param, final ResponseListener listener) {
        // The worker is made first so its id can be returned even when parsing fails. For example,
        // a missing "method" key makes getString throw; the catch prints the exception and returns
        // the id of a worker that never runs and never calls the listener.
        final Worker worker = new Worker();
        worker.setResponseListener(listener);
        try {
            // opt returns the raw value, so the caller must store a Constants.ApiURL under
            // "object"; an absent key gives null.
            Constants.ApiURL apiUrl = (Constants.ApiURL) param.opt(SELVAS_OBJECT);
            // A token is attached unless the caller explicitly passes false.
            boolean isAttachToken = param.optBoolean(SELVAS_IS_ATTACH_TOKEN, true);
            // "not_statistics" is passed on as the request's isNotStatistics. An absent key gives
            // true: only a statistics log sets false.
            boolean isNotStatistics = param.optBoolean(SELVAS_NOT_STATISTICS, true);
            // An explicit non-empty "url" wins; an absent or empty one falls back to the URL
            // looked up for the ApiURL.
            String urlVal = param.optString(SELVAS_URL, null);
            if(urlVal == null || urlVal.length() < 1) {
                urlVal = Constants.getInstance().getApiUrl(apiUrl);
            }
            // "argument" and "header" may be absent and are then passed as null.
            final GenericRequest request = new GenericRequest(urlVal,
                    param.getString(SELVAS_METHOD), param.optJSONObject(SELVAS_ARGUMENT), param.optJSONObject(SELVAS_HEADER), isNotStatistics);
            // Without a stored access token, the listener is called synchronously on the caller's
            // thread with HTTP 200 and an error body. The returned id then belongs to a worker
            // that was never queued.
            if(isAttachToken) {
                String accessToken = SelvasUserInfoClass.getInstance().getAccessToken();
                if(accessToken == null || accessToken.length() < 1) {
                    // 토큰이 없으면 로그인 필요 오류로 응답
                    JSONObject response = new JSONObject();
                    response.put("error", SelvasError.RESULT_CODE_ERROR_INTERNAL);
                    response.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
                    listener.onResponse(request.getElapsedTime(), worker.getId(), HttpURLConnection.HTTP_OK, response.toString());
                    return  worker.getId();
                }
                request.setAccessToken(accessToken);
            }

            worker.setRequest(request);
            // Stored so enqueueRequest can choose between the pool and a dedicated thread.
            worker.setApiUrl(apiUrl);
            enqueueRequest(worker);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return worker.getId();
    }

    public String contentRequest(boolean isJustFile, JSONObject param, final ResponseListener listener) {
        final Worker worker = new Worker();
        worker.setResponseListener(listener);
        try {
            // Unlike request(), get() is used, so a missing "object" throws JSONException and the
            // worker is never queued.
            Constants.ApiURL apiUrl = (Constants.ApiURL) param.get(SELVAS_OBJECT);
            String urlVal = Constants.getInstance().getApiUrl(apiUrl);
            BaseRequest request;
            // With isJustFile false, only "argument" is used; the looked-up URL and the method are
            // not passed to BytesRequest.
            if(isJustFile) {
                String filePath = param.getString("filePath");
                request = new FileRequest(urlVal,
                        param.getString(SELVAS_METHOD), param.optJSONObject(SELVAS_ARGUMENT), filePath);
            } else {
                request = new BytesRequest(param.optJSONObject(SELVAS_ARGUMENT));
            }

            // No ApiURL is set on the worker, so content requests always go to the pool.
            worker.setRequest(request);
            enqueueRequest(worker);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return worker.getId();
    }

    private void enqueueRequest(final Worker worker) {
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                // The worker was cancelled after being queued but before this thread started it.
                if(worker.isCanceled()) {
                    SelvasLog.e(TAG, "requestRunnable canceled");
                    updateRequestList(REQUEST_LIST_CMD_REMOVE, worker.getId(), null);
                    SelvasLog.i(TAG, "requestRunnable done");
                    return ;
                }

                // exec() runs synchronously on this thread and leaves the response code and body
                // on the request for the checks below.
                worker.getRequest().exec();

                // getErrorCode reads "error" from the response body; 3401 starts the CRC check,
                // then the token refresh, and finally a retry.
                if(worker.getErrorCode() == 3401) {  //토큰 만료
                    // Captures this runnable so the same work can be resubmitted after a refresh.
                    // The retry always goes to the pool, even for the dedicated-thread URLs.
                    final Runnable runnable = this;
                    checkCrc(new Selvas.SelvasResponseListener() {
                        @Override
                        public void onSuccess(int statusCode, int error, JSONObject response) {
                            // Only a successful check whose "result" is explicitly false counts as
                            // a mismatch; an absent "result" is treated as passed.
                            if (response.optBoolean("result", true)) {
                                /*
                                 * crc check success
                                 */
                                refreshToken(new Selvas.SelvasResponseListener() {

                                    @Override
                                    public void onSuccess(int statusCode, int error, JSONObject response) {
                                        // refreshToken stores the new tokens before calling
                                        // onSuccess, so reading them here gives the refreshed
                                        // access token for the retry.
                                        worker.setAccessToken(SelvasUserInfoClass.getInstance().getAccessToken());
                                        worker.setFuture(mExecutor.submit(runnable));
                                    }

                                    @Override
                                    public void onError(int statusCode, int error, JSONObject response) {
                                        // A failed refresh delivers the original 3401 response
                                        // unchanged.
                                        worker.fireResponse();
                                    }
                                });
                            } else {
                                // A CRC mismatch is reported with HTTP 200 and error 954 instead
                                // of the server's response.
                                JSONObject result = new JSONObject();
                                try { //crc 값이 변조되었을 경우
                                    result.put("error", 954);
                                    result.put("result", "mismatch crc data");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                worker.fireErrorResponse(HttpURLConnection.HTTP_OK, result.toString());
                            }
                        }

                        @Override
                        public void onError(int statusCode, int error, JSONObject response) {
                            // Reached on a non-200 answer or any error other than 1000 from the
                            // check, and the refresh is still attempted.
                            refreshToken(new Selvas.SelvasResponseListener() {

                                @Override
                                public void onSuccess(int statusCode, int error, JSONObject response) {
                                    worker.setAccessToken(SelvasUserInfoClass.getInstance().getAccessToken());
                                    worker.setFuture(mExecutor.submit(runnable));
                                }

                                @Override
                                public void onError(int statusCode, int error, JSONObject response) {
                                    worker.fireResponse();
                                }
                            });
                        }
                    });

                } else {
                    // Removed before delivery so that a later cancelRequest with this id finds
                    // nothing.
                    updateRequestList(REQUEST_LIST_CMD_REMOVE, worker.getId(), null);

                    // A cancel that arrived while exec() was running suppresses the listener call.
                    if (worker.isCanceled()) {
                        SelvasLog.e(TAG, "requestRunnable canceled");
                    } else {
                        worker.fireResponse();
                    }
                }
            }
        };

        // Null for contentRequest workers, so none of the comparisons below match.
        Constants.ApiURL apiurl = worker.getApiUrl();

        //회원정보, loginEx, 회원가입, crc 체크, 로그인 요청은 최고 우선순위의 별도 스레드에서 실행
        if(apiurl == Constants.ApiURL.USER_INFO_URL || apiurl == Constants.ApiURL.LOGINEX_URL || apiurl == Constants.ApiURL.REGIST_URL || apiurl == Constants.ApiURL.CRC_CHECK_URL || apiurl == Constants.ApiURL.LOGIN_URL) {
            // These threads are not listed and have no future, so cancelRequest cannot reach them.
            Thread thread = new Thread(requestRunnable);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else {
            // The worker is registered, before it can run, so that cancelRequest() can look it up
            // by id. The runnable removes it again when it finishes or sees the cancel flag.
            updateRequestList(REQUEST_LIST_CMD_ADD, worker.getId(), worker);
            // If the pool is saturated, the rejection handler still starts the task, so a future
            // is always set here.
            worker.setFuture(mExecutor.submit(requestRunnable));
        }
    }

    /**
     * Asks the server to verify the SHA-1 digests of the installed package. The request is sent
     * without a user token and with client credentials in the header.
     */
    public void checkCrc(final Selvas.SelvasResponseListener chkListener) {
        JSONObject argument = new JSONObject();
        JSONObject request = new JSONObject();
        JSONObject header = new JSONObject();

        Context context = InternalContext.getInstance().getApplicationContext();

        try {
            header.put("x-profile", "v1n");
            // Produces a value of the form client_id="<id>",secret_key="<key>".
            String credentials = "client_id=\"" + SelvasAppInfoClass.getInstance().getGameClientId() + "\",secret_key=\"" + SelvasAppInfoClass.getInstance().getGameSecretKey() + "\"";
            header.put("Authorization", credentials);

            argument.put("app_version", SelvasAppInfoClass.getInstance().getAppVersion());
            argument.put("crc_files", getSha1DigestFile(context));
            argument.put("udid", DeviceUtils.getInstance().getUdid());
            argument.put("package_name", context.getPackageName());
            argument.put("market", SelvasAppInfoClass.getInstance().getStoreType());

            request.put(RequestHandler.SELVAS_OBJECT, Constants.ApiURL.CRC_CHECK_URL);
            request.put(RequestHandler.SELVAS_METHOD, "POST");
            request.put(RequestHandler.SELVAS_ARGUMENT, argument);
            request.put(RequestHandler.SELVAS_HEADER, header);
            // No token is attached, so request() never answers this call with its missing-token
            // error.
            request.put(RequestHandler.SELVAS_IS_ATTACH_TOKEN, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(request, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String workerId, int responseCode, String responseMsg) {

                // Any HTTP status other than 200 is passed to onError with error 1000 and a null
                // response.
                if(responseCode != HttpURLConnection.HTTP_OK) {

                    chkListener.onError(responseCode, 1000, null);
                    return ;
                }
                JSONObject response = null;
                try {
                    response = new JSONObject(responseMsg);

                    // A missing "error" reads as 0. The key is removed so the listener gets only
                    // the remaining fields; 1000 counts as success.
                    int error = response.optInt("error");
                    response.remove("error");
                    if (1000 == error) {
                        chkListener.onSuccess(responseCode, error, response);
                    } else {
                        chkListener.onError(responseCode, error, response);

                    }

                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Opens the installed APK as a jar and reads the per-entry SHA1-Digest attributes from its
     * manifest. Each of the two listed entries that is present adds one object with "file_name"
     * and "crc". Any exception, such as a jar without a manifest, returns the entries gathered so
     * far, possibly none.
     */
    private JSONArray getSha1DigestFile(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String sourceDir = appInfo.sourceDir;
        JarFile jar = null;
        JSONArray sha1_arr = new JSONArray();
        try {
            jar = new JarFile(sourceDir);
            String sha1Digest = null;
            Attributes attributes = null;
            Manifest mf = jar.getManifest();
            Map< String, Attributes > map = mf.getEntries();

            Attributes attr = map.get("classes.dex");
            if (attr != null) {

                JSONObject class_dex  = new JSONObject();
                sha1Digest = attr.getValue("SHA1-Digest");
                class_dex.put("file_name","classes.dex");
                class_dex.put("crc", sha1Digest);

                sha1_arr.put(class_dex);
            }
            attributes = map.get("assets/bin/Data/Managed/Assembly-CSharp.dll");
            if (attributes != null) {

                JSONObject assembly_library  = new JSONObject();
                String unityAssDigest = attributes.getValue("SHA1-Digest");
                assembly_library.put("file_name","assets/bin/Data/Managed/Assembly-CSharp.dll");
                assembly_library.put("crc", unityAssDigest);
                sha1_arr.put(assembly_library);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Closing is attempted even after a failure; errors while closing are ignored.
            try {
                if(jar != null) {
                    jar.close();
                }
            } catch(Error | Exception e) {
            }
        }
        return sha1_arr;
    }

    /**
     * Sends the stored refresh token to the refresh URL and stores the new token pair on success.
     * The isAttachToken key is left unset, so it defaults to true; with no stored access token,
     * request() answers at once without reaching the server.
     */
    private void refreshToken(final Selvas.SelvasResponseListener listener) {
        SelvasLog.i(TAG,"refreshToken");
        JSONObject argument = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject request = new JSONObject();

        try {
            header.put("x-profile", "v1n");
            argument.put("refresh_token", SelvasUserInfoClass.getInstance().getRefreshToken());

            request.put(RequestHandler.SELVAS_OBJECT, Constants.ApiURL.REFRESH_URL);
            request.put(RequestHandler.SELVAS_METHOD, "POST");
            request.put(RequestHandler.SELVAS_ARGUMENT, argument);
            request.put(RequestHandler.SELVAS_HEADER, header);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(request, new ResponseListener() {

            @Override
            public void onResponse(String elapsedTime, String requestId, int responseCode, String responseMsg) {

                // A non-200 status maps to SE_HTTP_ERROR, and a body that does not parse maps to
                // SE_JSON_PARSE_ERROR.
                if(responseCode != HttpURLConnection.HTTP_OK) {
                    listener.onError(responseCode, SelvasError.SE_HTTP_ERROR, null);
                    return ;
                }
                try {
                    JSONObject response = new JSONObject(responseMsg);
                    
                    int error = response.optInt("error");
                    
                    if (SelvasError.RESULT_CODE_SUCCESS == error) {
                        JSONObject res = response.optJSONObject("result");
                        String accessToken = res.optString("access_token");
                        String refreshToken = res.optString("refresh_token");
                        SelvasLog.i(TAG,"refreshToken accessToken updated");
                        SelvasLog.i(TAG,"refreshToken refreshToken updated");
                        // The tokens are saved before onSuccess so the retry in enqueueRequest
                        // reads the new access token.
                        SelvasUserInfoClass user = SelvasUserInfoClass.getInstance();
                        user.setAccessToken(accessToken);
                        user.setRefreshToken(refreshToken);
                        listener.onSuccess(responseCode, error, null);

                    } else {
                        listener.onError(responseCode, error, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(responseCode, SelvasError.SE_JSON_PARSE_ERROR, null);
                }

            }
        });
    }

    /**
     * request id로 해당 요청을 찾아 cancel 요청
     * @param requestId 취소할 요청의 id
     */
    public void cancelRequest(String requestId) {
        SelvasLog.i(TAG, "cancelRequest:" + requestId);

        if(mRequestList == null) {
            return ;
        }
        // Only pooled workers that have not yet finished are listed; dedicated-thread requests and
        // completed ones give "not found".
        Worker worker = mRequestList.get(requestId);
        if(worker != null) {
            Future<?> future = worker.getFuture();
            // cancel(true) interrupts the running thread. The flag set next also stops the
            // runnable at its cancel checks and suppresses the listener.
            // (a worker is listed just before its future is set)
            if (future != null) future.cancel(true);
            worker.setIsCanceled(true);
            updateRequestList(REQUEST_LIST_CMD_REMOVE, worker.getId(), null);
        } else {
            SelvasLog.e(TAG, "request id not found.");
        }
    }

    public void cancelAllRequest() {

        if(mRequestList == null) {
            return ;
        }

        SelvasLog.i(TAG, "cancelAllRequest");

        // cancelRequest 가 목록에서 제거하므로 복사본으로 순회
        for (Worker worker : new ArrayList<Worker>(mRequestList.values())) {
            cancelRequest(worker.getId());
        }

        SelvasLog.i(TAG, "cancelAllRequest done");
    }

    private final class Executor extends ThreadPoolExecutor {
        Executor(){
            // A SynchronousQueue holds no tasks, so each submit either hands the task to an idle
            // thread or creates a thread, up to eight. Past that, execution is rejected.
            super(MIN_THREADS, MAX_THREADS, EXCESS_THREAD_LIFETIME, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(), new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable workerRunnable, ThreadPoolExecutor executor) {
                    // The thread pool is full so spawn a thread beyond the limit
                    SelvasLog.e(TAG, "Can't submit runnable " + workerRunnable.toString());
                    // The rejected task is the FutureTask built by submit, so the future returned
                    // to enqueueRequest still controls it on this extra thread.
                    new Thread(workerRunnable).start();
                }
            });
        }
    }
}
