// Stand-in for the Miaodou Bluetooth door SDK (a device): a key as MiaodouKeyAgent.makeVirtualKey
// reads it from the key content.
package com.hzblzx.miaodou.sdk.core.model;

public class MDVirtualKey {
    public String name;
    // valid until, yyyyMMddHHmmss
    public String time;
    // the lock's id
    public String pid;
    public String userId;
    // malformed content or already expired
    public boolean invalid;
}
