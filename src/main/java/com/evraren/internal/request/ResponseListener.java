package com.evraren.internal.request;

/**
 * API 요청 결과 전달
 *
 */
public interface ResponseListener {
	/**
	 * responseString is the raw body. Errors are usually JSON with "error" and "result", even when
	 * responseCode is 200.
	 */
	void onResponse(String elapsedTime, String requestId, int responseCode, String responseString);
}
