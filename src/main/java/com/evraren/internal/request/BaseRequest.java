/*
 * Sends one HTTP request described by a subclass and keeps its status, body and elapsed time for
 * later reading. Subclasses supply the full URL through path(), the verb through mMethod, and
 * whether failures may be retried through isNotStatistics(). exec() puts the arguments in the
 * query string for GET and DELETE, or in a JSON body for POST and PUT, then reads the whole
 * response as UTF-8 text. On failure it stores a JSON error body in mResponseBody and may call
 * itself again on the same instance, so mRetry, mParams and the response fields are shared by
 * every attempt.
 */
package com.evraren.internal.request;

import com.evraren.api.Constants;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {

    private static final String TAG = "BaseRequest";

    protected String mAccessToken = null;
    protected JSONObject mParams;
    protected JSONObject mHeader;

    /**
     * -1 means not measured yet; exec() fills it only while it is negative, so the first exec() to
     * finish on an instance fixes the value.
     */
    protected long mElapsedTime = -1L;

    public static final String SELVAS_V1N = "v1n";
    public static final String SELVAS_X_PROFILE = "x-profile";

    public static final String SELVAS_GET = "GET";
    public static final String SELVAS_POST = "POST";

    private static final long COMMON_EXCEPTION_DELAY = 500L;
    private static final long UNKNOWN_HOST_EXCEPTION_DELAY = 1L;

    /**
     * Shared by the recursive retries and never reset, so both retry limits count every failure of
     * either kind on this instance.
     */
    private int mRetry = 0;

    /**
     * This is static and not final, so a change applies, in milliseconds, to the connect and read
     * timeouts of every request made after it.
     */
    protected static int DEFAULT_TIMEOUT = 20000;

    protected String mResponseBody = null;
    /**
     * This keeps SE_HTTP_ERROR until a connection reports a status.
     */
    protected int mResponseCode = SelvasError.SE_HTTP_ERROR;

    protected String mMethod;

    public BaseRequest() {
    }

    public BaseRequest(JSONObject params) {
        setArgs(params);
    }

    /**
     * When this returns false, the first failure ends exec() with an error body and no retry.
     */
    public abstract boolean isNotStatistics();

    /**
     * Must return the full URL with its scheme, because exec() builds URL objects from it and
     * picks HTTPS by the protocol.
     */
    public abstract String path();

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public String method() {
        return mMethod;
    }

    public String getElapsedTime() {
        return String.valueOf(mElapsedTime);
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseBody() {
        return mResponseBody != null ? mResponseBody : "";
    }

    /**
     * A null argument becomes an empty object, so exec() can call put and toString on mParams
     * without checks.
     */
    public final void setArgs(JSONObject params) {
        mParams = params;
        if (mParams == null) {
            mParams = new JSONObject();
        }
    }

    /**
     * When this returns null, the URL is sent with no "?".
     */
    protected String getArgString() {
        return Util.escapeUrlString(mAccessToken, mParams);
    }

    /**
     * On success the status and body come from the connection; otherwise the body is a JSON error
     * from httpRequestErrorResponse and the status is whatever the connection could still report.
     */
    public void exec() {
        long startElapsedTime = System.currentTimeMillis();

        final String meth = method();
        SelvasLog.d(TAG, "[exec] meth : " + meth);

        OutputStream output = null;
        HttpURLConnection connection = null;
        InputStreamReader reader = null;
        BufferedReader r = null;
        // a retry's own status stands; this attempt's failed connection does not overwrite it
        boolean retried = false;

        // This is a process-wide system property, so it turns off connection reuse for all
        // HttpURLConnection use in the JVM, not just this request.
        System.setProperty("http.keepAlive", "false");
        try {
            // DELETE sends its arguments in the query string, like GET
            if (meth.equals(SELVAS_GET) || meth.equals("DELETE")) {
                String args = getArgString();
                StringBuilder b = new StringBuilder(path());
                if (args != null) {
                    b.append("?");
                    b.append(args);
                }
                URL url = new URL(b.toString());
                SelvasLog.d(TAG, "[exec] url : " + url);
                connection = "https".equalsIgnoreCase(url.getProtocol()) ? makeHttpsConnection(url) : makeHttpConnection(url);
            } else if (meth.equals(SELVAS_POST) || meth.equals("PUT")) {
                URL url = new URL(path());
                SelvasLog.d(TAG, "[exec] url : " + url);
                connection = "https".equalsIgnoreCase(url.getProtocol()) ? makeHttpsConnection(url) : makeHttpConnection(url);
            }
            // Any other verb leaves connection null, and the thrown Exception goes to the general
            // catch, where it is retried like a network failure.
            if (connection == null) {
                throw new Exception();
            }

            connection.setRequestMethod(meth.toUpperCase());
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("accept-language", SelvasUserInfoClass.getInstance().getAcceptLanguage());
            connection.setRequestProperty("Accept", "application/json");
            // These headers are set after the defaults, so a key with the same name replaces them;
            // a JSONException stops the loop and leaves the remaining keys unset.
            if (mHeader != null) {
                try {
                    Iterator<String> it = mHeader.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        String value = mHeader.getString(key);
                        connection.setRequestProperty(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (meth.equals(SELVAS_POST) || meth.equals("PUT")) {
                connection.setDoOutput(true);

                // the access token is sent in the body
                if (mAccessToken != null) {
                    // put changes mParams itself, so the token stays in it afterward; a retry
                    // overwrites the same key.
                    mParams.put("access_token", mAccessToken);
                }

                String params = mParams.toString();
                if (params != null) {
                    // The copy is parsed from the sent string so the token can be removed for the
                    // log without touching the body.
                    JSONObject loggedParams = new JSONObject(params);
                    loggedParams.remove("access_token");
                    SelvasLog.d(TAG, "[exec] args : " + loggedParams);
                    output = connection.getOutputStream();
                    output.write(params.getBytes("UTF-8"));
                    output.flush();
                }
            }

            // Reading the headers sends the request and waits for the response; the Date header
            // sets the clock offset used by the statistics log.
            Map<String, List<String>> headers = connection.getHeaderFields();
            if (headers != null) {
                List<String> servertime = headers.get("Date");
                if (servertime != null) {
                    SelvasStatisticsV2Log.setServerTimeOffset(Util.getServerTime(servertime.get(0)));
                }
            }

            StringBuilder builder = new StringBuilder();
            // HttpURLConnection throws an IOException here for a status of 400 or above, so such
            // responses go to the general catch, and finally still records their status.
            reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            r = new BufferedReader(reader);
            String line;
            while ((line = r.readLine()) != null) {
                builder.append(line);
            }
            mResponseCode = connection.getResponseCode();
            mResponseBody = builder.toString();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            mResponseBody = httpRequestErrorResponse(SelvasError.SE_TIMEOUT);
        } catch (UnknownHostException e) {
            // This switches the domain held in Constants before any retry.
            Constants.changeToELBDomain();
            mRetry++;
            SelvasLog.e(TAG, "[exec][UnknownHostException] responseCode : " + mResponseCode + ", responseBody: " + mResponseBody, e);
            // This allows up to ten attempts one second apart: at mRetry 1 to 9 it retries, and at
            // 10 the SE_HOST_NOT_FOUND body is kept.
            if (mRetry < 10 && isNotStatistics()) {
                try {
                    TimeUnit.SECONDS.sleep(UNKNOWN_HOST_EXCEPTION_DELAY);
                } catch (InterruptedException ex) {

                }
                retried = true;
                exec();
                // the retried call has already recorded and logged its result
                return;
            } else {
                mResponseBody = httpRequestErrorResponse(SelvasError.SE_HOST_NOT_FOUND);
            }
        } catch (Exception e) {
            SelvasLog.e(TAG, "[exec][Exception] responseCode : " + mResponseCode + ", responseBody: " + mResponseBody, e);
            mRetry++;
            // Delays are 500, 1000 and 1500 ms for mRetry 1, 2 and 3; at 4 the SE_HTTP_ERROR body
            // is kept. Because the counter is shared, two earlier unknown-host failures leave only
            // one retry here.
            if (mRetry < 4 && isNotStatistics()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(COMMON_EXCEPTION_DELAY * (long) mRetry);
                } catch (InterruptedException ex) {

                }
                retried = true;
                exec();
                // the retried call has already recorded and logged its result
                return;
            } else {
                mResponseBody = httpRequestErrorResponse(SelvasError.SE_HTTP_ERROR);
            }
        } finally {
            Util.close(output);
            Util.close(reader);
            Util.close(r);
            // This is skipped in a frame that retried, so the deepest call's status stands; if
            // reading the status fails, the previous value is kept.
            if (connection != null && !retried) {
                try {
                    mResponseCode = connection.getResponseCode();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Frames that retried return before this point, so only the last attempt records the time,
        // measured from its own start, without earlier attempts or sleeps.
        if (mElapsedTime < 0) {
            mElapsedTime = System.currentTimeMillis() - startElapsedTime;
        }

        SelvasLog.i(TAG, "[exec] mResponseCode : " + mResponseCode);
        SelvasLog.i(TAG, "[exec] mResponseBody : " + mResponseBody);
        SelvasLog.i(TAG, "[exec] mElapsedTime : " + mElapsedTime);
    }

    /**
     * Holds the error code, the localized failure text and an exception flag; a JSONException
     * gives null, which getResponseBody() turns into "".
     */
    private String httpRequestErrorResponse(int errCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("error", errCode);
            json.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
            json.put("exception", true);

            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Connect and read both wait up to DEFAULT_TIMEOUT, and caching is off. A null URL gives null,
     * which exec() treats as a failed connection.
     */
    private HttpsURLConnection makeHttpsConnection(URL url) throws IOException {
        if (url == null) {
            return null;
        }
        HttpsURLConnection cn = (HttpsURLConnection) url.openConnection();

        cn.setConnectTimeout(DEFAULT_TIMEOUT);
        cn.setReadTimeout(DEFAULT_TIMEOUT);
        cn.setRequestProperty("Charset", "UTF-8");

        cn.setDoInput(true);
        cn.setUseCaches(false);
        return cn;
    }

    /**
     * This is the same setup as makeHttpsConnection, used for URLs whose protocol is not https.
     */
    private HttpURLConnection makeHttpConnection(URL url) throws IOException {
        if (url == null) {
            return null;
        }
        HttpURLConnection cn = (HttpURLConnection) url.openConnection();

        cn.setConnectTimeout(DEFAULT_TIMEOUT);
        cn.setReadTimeout(DEFAULT_TIMEOUT);
        cn.setRequestProperty("Charset", "UTF-8");

        cn.setDoInput(true);
        cn.setUseCaches(false);
        return cn;
    }
}
