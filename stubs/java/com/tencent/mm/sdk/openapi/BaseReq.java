// Stand-in for the old WeChat SDK's BaseReq (the served WeChat opensdk has other packages and names).
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
