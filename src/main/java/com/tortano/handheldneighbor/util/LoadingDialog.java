/*
 * Shows one ProgressDialog at a time through a static field and dismisses it on request. Each show
 * records the caller's simple class name in tag, and dismissDialog clears the field, so repeated
 * calls do nothing.
 */
package com.tortano.handheldneighbor.util;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {
    public static ProgressDialog dialog;

    public static String tag;

    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static void showMessageDialog(Context context, String msg) {
        showTitledDialog(context, null, msg);
    }

    public static void showTitledDialog(Context context, String title, String msg) {
        dialog = new ProgressDialog(context);
        tag = context.getClass().getSimpleName();
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
