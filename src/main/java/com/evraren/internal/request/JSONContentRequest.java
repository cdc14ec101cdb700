package com.evraren.internal.request;

import org.json.JSONObject;

/**
 * A request whose arguments are a JSON object: the body of a POST or PUT, the query string of a GET
 * or DELETE. All the work is BaseRequest's.
 */
public abstract class JSONContentRequest extends BaseRequest {

    /**
     * The params go to BaseRequest unchanged; nothing is added here.
     */
    public JSONContentRequest(JSONObject params) {
        super(params);
    }
}
