// Stand-in for the Miaodou Bluetooth door SDK (a device): the answers MiaodouKeyAgent gives, on the
// main thread.
package com.hzblzx.miaodou.sdk.core.bluetooth;

import com.hzblzx.miaodou.sdk.core.model.BigSurprise;
import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;

import java.util.List;

public interface MDActionListener {
    void scaningDevices();

    void findAvaliableKey(MDVirtualKey key);

    void onComplete(int connectType, MDVirtualKey key);

    void onError(int connectType, int errorCode);

    void onError(int connectType, int errorCode, MDVirtualKey key);

    void onDisconnect();

    void onOpendoorGetSurpirsed(List<BigSurprise> surprises);
}
