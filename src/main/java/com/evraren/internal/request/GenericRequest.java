/*
 * Holds a JSON request whose path, uppercased HTTP method, headers and statistics flag all come
 * from the caller, while the parameters go to JSONContentRequest.
 */
package com.evraren.internal.request;

import org.json.JSONObject;

public class GenericRequest extends JSONContentRequest {
    final String mPath;
    final boolean mIsNotStatistics;

    public GenericRequest(final String path, final String method, JSONObject params, JSONObject headers, final boolean isNotStatistics) {
        super(params);

        mPath = path;
        // Uppercasing lets callers pass the method in any case.
        mMethod = method.toUpperCase();
        mHeader = headers;
        mIsNotStatistics = isNotStatistics;
    }

    @Override
    public boolean isNotStatistics() {
        return mIsNotStatistics;
    }

    @Override
    public String path() {
        return mPath;
    }
}
