// Stand-in for the old WeChat SDK's WXAPIFactory (the served WeChat opensdk has other packages and
// names). The API it makes registers the app id and keeps each request it is sent, in order; it
// sends only for a registered app.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {
    /** Every request sent through an API made here, in order. */
    public static final List<BaseReq> sentRequests = Collections.synchronizedList(new ArrayList<BaseReq>());

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id != null && id.equals(appId) ? id : null;
                return registered != null;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registered == null || req == null) {
                    return false;
                }
                // Nothing reaches WeChat here; the request is only recorded.
                sentRequests.add(req);
                return true;
            }
        };
    }
}
