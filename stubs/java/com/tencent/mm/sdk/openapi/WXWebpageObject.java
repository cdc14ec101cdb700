// Stand-in for the old WeChat SDK's WXWebpageObject (the served WeChat opensdk has other packages and names).
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;
}
