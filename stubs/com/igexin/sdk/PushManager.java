// Stand-in for the Getui push SDK (a push service that can't be reached): starting it gives this
// install a client id, kept in prefs; feedback on a message is accepted. No pushes arrive; a push is
// made by sending GPushReceiver the broadcast one would bring.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("clientid")) {
            prefs.edit().putString("clientid", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    // null until initialize has run for this install
    public String getClientid(Context context) {
        return prefs(context).getString("clientid", null);
    }

    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        return true;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("getui_push", Context.MODE_PRIVATE);
    }
}
