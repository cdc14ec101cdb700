// Stand-in for the old WeChat SDK's SendMessageToWX (the served WeChat opensdk has other packages and names).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;

        public WXMediaMessage message;
        public int scene;
    }
}
