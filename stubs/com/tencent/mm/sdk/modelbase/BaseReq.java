// Stand-in for the WeChat open SDK (a share service that can't be reached): a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
