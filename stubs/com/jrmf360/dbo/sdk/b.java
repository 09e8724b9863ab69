// Stand-in for the JRMF wallet SDK (billing, not to be had), called under its obfuscated name: a view
// holding the web view the wallet pages run in.
package com.jrmf360.dbo.sdk;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class b extends FrameLayout {
    private final WebView webView;

    public b(Context context) {
        super(context);
        webView = new WebView(context);
        // the pages call the app through a JavaScript interface and stay in this view
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return webView;
    }

    // loads a page
    public void a(String url) {
        webView.loadUrl(url);
    }

    // whether there is a page to go back to
    public boolean b(Activity activity) {
        return webView.canGoBack();
    }

    // goes back one page
    public void a(Activity activity) {
        webView.goBack();
    }
}
