// Stand-in for the Tencent X5 web renderer (not to be had): the app's web data lives in the system
// WebView, so clearing X5's data clears the WebView's.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

public class QbSdk {
    // the pages' stored data (local storage, databases)
    public static void clear(Context context) {
        WebStorage.getInstance().deleteAllData();
    }

    public static void clearAllWebViewCache(Context context, boolean clearCookies) {
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.clearHistory();
        webView.destroy();
        if (clearCookies) {
            CookieManager.getInstance().removeAllCookies(null);
        }
    }
}
