// Stand-in for the WeChat open SDK (a share service that can't be reached): the request that sends
// a message to a chat.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;
    }
}
