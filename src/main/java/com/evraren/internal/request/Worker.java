/*
 * Carries one request with its listener, id, future, cancel flag and ApiURL. RequestHandler sets
 * the request and listener before the runnable calls getRequest().exec(); getErrorCode and the
 * fire methods then read the finished request.
 */
package com.evraren.internal.request;

import com.evraren.api.Constants;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 작업자  단위
 * 요청 등록 및 완료된 응답메세지를 응답 리스너를 통해 요청자에게 전달
 *
 */
public class Worker {
	// BaseRequest Instance
	private BaseRequest mRequest = null;
	/**
	 * The construction time in nanoseconds as a decimal string; it serves as the map key and as
	 * the id returned to callers.
	 */
	private String mId = String.valueOf(System.nanoTime()) ;
	private Future<?> mFuture = null;
	private ResponseListener mResponseListener = null;
	private boolean mIsCanceled = false;
	private Constants.ApiURL mApiUrl = null;
	
	
	public boolean isCanceled() {
		return mIsCanceled;
	}
	public void setIsCanceled(boolean isCanceled) {
		this.mIsCanceled = isCanceled;
	}
	
	public void setResponseListener(ResponseListener listener) {
		mResponseListener = listener;
	}
	
	public String getId() {
		return mId;
	}
	
	public Future<?> getFuture() {
		return mFuture;
	}
	
	public void setFuture(Future<?> future) {
		this.mFuture = future;
	}

	public Constants.ApiURL getApiUrl() {
		return mApiUrl;
	}

	public void setApiUrl(Constants.ApiURL url) {
		this.mApiUrl = url;
	}
	
	/**
	 * Does nothing before a request is set.
	 */
	public void setAccessToken(String accessToken) {
		if(mRequest != null) {
			mRequest.setAccessToken(accessToken);
		}
	}

	public BaseRequest getRequest() {
		return mRequest;
	}

	public void setRequest(BaseRequest mRequest) {
		this.mRequest = mRequest;
	}
	
	/**
	 * Example: a body of {"error":3401} gives 3401 and "{}" gives 1000; a body that is not JSON
	 * gives 0.
	 */
	public int getErrorCode() {
		JSONObject result;
		try {
			result = new JSONObject(mRequest.getResponseBody());
			return result.optInt("error", 1000);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	/**
	 * Needs both listener and request set; it forwards the request's own status code and body.
	 */
	public void fireResponse() {
		mResponseListener.onResponse(mRequest.getElapsedTime(), mId, mRequest.getResponseCode(), mRequest.getResponseBody());		
	}
	
	/**
	 * Uses the given code and message instead of the request's status code and body, keeping only
	 * its elapsed time.
	 */
	public void fireErrorResponse(int errorCode, String errMsg) {
		mResponseListener.onResponse(mRequest.getElapsedTime(), mId, errorCode, errMsg);
	}
}
