// Stand-in for the old WeChat SDK's IWXAPI (the served WeChat opensdk has other packages and names).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
