// Stand-in for the Miaodou Bluetooth door SDK (a device): there is no lock to reach, so a key opens
// its door when its content is well formed and its validity is still ahead. A key's content is
// "<pid>|<valid until, yyyyMMddHHmmss>", and any further "|" fields (the owner's tel) are not read.
// Every result goes to the one listener on the main thread.
package com.hzblzx.miaodou.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hzblzx.miaodou.sdk.core.bluetooth.MDActionListener;
import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MiaodouKeyAgent {
    private static final int CONNECT_SCAN = 1;
    private static final int CONNECT_OPEN = 2;
    private static final int ERROR_NO_KEY = 1;
    private static final int ERROR_INVALID_KEY = 2;

    public static List<MDVirtualKey> keyList = new ArrayList<MDVirtualKey>();
    private static MDActionListener listener;
    private static Handler handler;

    public static void init(Context context) {
        handler = new Handler(Looper.getMainLooper());
    }

    // The stand-in has no shake detection of its own, so there is nothing to turn off.
    public static void setNeedSensor(boolean needSensor) {
    }

    // No Bluetooth here: the keys are checked by their content alone.
    public static void registerBluetooth(Context context) {
    }

    public static void setMDActionListener(MDActionListener actionListener) {
        listener = actionListener;
    }

    // Drops the answers not yet given; the listener and keyList stay for later calls.
    public static void unregisterMiaodouAgent() {
        handler.removeCallbacksAndMessages(null);
    }

    public static MDVirtualKey makeVirtualKey(Context context, String userId, String keyName, String community,
                                              String keyContent) {
        MDVirtualKey key = new MDVirtualKey();
        key.userId = userId;
        key.name = keyName;
        String[] fields = keyContent.split("\\|");
        key.pid = fields[0];
        key.time = fields.length > 1 ? fields[1] : "";
        if (!key.time.matches("\\d{14}")) {
            key.time = "00000000000000";
        }
        key.invalid = !isValid(key);
        return key;
    }

    // Reports the scan, then the first key that would open, or an error without a key.
    public static void scanDevices() {
        handler.post(() -> {
            listener.scaningDevices();
            for (MDVirtualKey key : keyList) {
                if (key != null && isValid(key)) {
                    listener.findAvaliableKey(key);
                    return;
                }
            }
            listener.onError(CONNECT_SCAN, ERROR_NO_KEY, null);
        });
    }

    public static void openDoor(MDVirtualKey key) {
        handler.post(() -> {
            if (isValid(key)) {
                listener.onComplete(CONNECT_OPEN, key);
            } else {
                listener.onError(CONNECT_OPEN, ERROR_INVALID_KEY, key);
            }
        });
    }

    private static boolean isValid(MDVirtualKey key) {
        String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return !key.invalid && key.time.compareTo(now) > 0;
    }
}
