/*
 * Shows short, centered toasts with a custom layout through one shared Toast and view. getInstance
 * stores the caller's context each time and inflates the layout once. show uses that context and
 * then clears it, so every show must be preceded by getInstance.
 */
package com.tortano.handheldneighbor.util;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.yahlj.yiyao.R;

public class ToastUtils {

    private static ToastUtils instance;

    private static Context appContext;

    private static View toastView;
    private static TextView messageView;

    private static Toast toast;

    private ToastUtils() {
    }

    public static ToastUtils getInstance(Context context) {
        appContext = context;

        if (instance == null) {
            synchronized (ToastUtils.class) {
                if (instance == null) {
                    instance = new ToastUtils();
                    // Inflated only once, with the first caller's context; later calls reuse this
                    // view.
                    toastView = View.inflate(context, R.layout.toast_view, null);
                    messageView = (TextView) toastView.findViewById(R.id.tv_msg);
                }
            }
        }
        return instance;
    }

    public void show(final String msg) {
        if (appContext == null || msg == null) {
            return;
        }

        // An activity context lets show post to that activity's UI thread, so calls from any
        // thread work.
        if (appContext instanceof Activity) {
            final Context context = appContext;
            ((Activity) appContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The Toast is created once and reused; each show replaces its text and
                        // view.
                        if (toast == null) {
                            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                        }
                        messageView.setText(msg);
                        toast.setView(toastView);
                        toast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {//context is service or application
            try {
                // With no activity to post to, calls made off the main thread return without
                // showing anything.
                if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                    return;
                }

                if (toast == null) {
                    toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT);
                }
                messageView.setText(msg);
                toast.setView(toastView);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared even when nothing was shown, so a second show without getInstance returns early.
        appContext = null;
    }
}
