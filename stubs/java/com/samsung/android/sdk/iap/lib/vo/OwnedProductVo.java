// Stand-in for Samsung IAP's OwnedProductVo (Samsung IAP is not served here).
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;

public class OwnedProductVo extends BaseVo {
    public OwnedProductVo(String jsonString) throws JSONException {
        super(jsonString);
    }
}
