// Stand-in for the WeChat open SDK (a share service that can't be reached): accepts each request and
// keeps the last one in lastReq.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class IWXAPI {
    public String appId;
    public BaseReq lastReq;

    IWXAPI(String appId) {
        this.appId = appId;
    }

    public boolean registerApp(String appId) {
        this.appId = appId;
        return true;
    }

    public boolean sendReq(BaseReq req) {
        lastReq = req;
        return true;
    }
}
