/*
 * Hosts a wallet web page inside walletSdk, whose getWebView() supplies the WebView, in one of two
 * layouts picked by the "type" extra. Type 0 uses walletSdk as the whole screen and loads the
 * "url" extra at once. Type 1 builds a title bar in code above it and loads nothing until
 * ServerApi.getWebToken answers through the handler, which appends the token to the "walletUrl"
 * extra. The back key, the left button and the page's h5_2_close call go through exitWallet; the
 * right button finishes directly.
 */
package com.tortano.handheldneighbor.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

public class MyWolletActivity extends AppCompatActivity implements View.OnClickListener {

    TextView leftButton;
    TextView titleView;
    TextView rightButton;

    private com.jrmf360.dbo.sdk.b walletSdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set, which is why this runs
        // ahead of both branches' setContentView calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        // Any other value matches no case, so no content view is set.
        switch (getIntent().getIntExtra("type", 0)){
            case 0:
                walletSdk = new com.jrmf360.dbo.sdk.b(this);
                // Page script can reach h5_2_close through this bridge object.
                walletSdk.getWebView().addJavascriptInterface(new JsBridge(), "");
                walletSdk.getWebView().setWebChromeClient(new WalletChromeClient());
                setContentView(walletSdk);
                loadUrl(getIntent().getStringExtra("url"));
                break;
            case 1:
                LinearLayout layout = new LinearLayout(this);
                setContentView(layout);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundColor(Color.parseColor(""));
                LinearLayout tab = new LinearLayout(this);
                tab.setBackgroundColor(getResources().getColor(R.color.blue_shen));
                tab.setOrientation(LinearLayout.HORIZONTAL);
                // The bar is 48dp high, converted to pixels by dp.
                tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
                layout.addView(tab);
                leftButton = new TextView(this);
                leftButton.setText("");
                // The size is given in pixels already scaled by density, so it follows screen
                // density but not the user's font scale; at density 2.0 this is 32px.
                leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(16));
                leftButton.setGravity(Gravity.CENTER_VERTICAL);
                leftButton.setTextColor(Color.parseColor(""));
                leftButton.setPadding(dp(9), dp(0), dp(9), dp(0));
                LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                leftButton.setLayoutParams(leftParams);
                titleView = new TextView(this);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(18));
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextColor(Color.parseColor(""));
                titleView.setPadding(dp(9), dp(0), dp(9), dp(0));
                // Weight 1 lets the title take all the width the two buttons leave free.
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                titleView.setLayoutParams(titleParams);
                rightButton = new TextView(this);
                rightButton.setText("");
                rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(16));
                rightButton.setGravity(Gravity.CENTER_VERTICAL);
                rightButton.setTextColor(Color.parseColor(""));
                rightButton.setPadding(dp(9), dp(0), dp(9), dp(0));
                LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rightParams.gravity = Gravity.CENTER;
                rightButton.setLayoutParams(rightParams);
                tab.addView(leftButton);
                tab.addView(titleView);
                tab.addView(rightButton);
                walletSdk = new com.jrmf360.dbo.sdk.b(this);
                walletSdk.getWebView().addJavascriptInterface(new JsBridge(), "");
                walletSdk.getWebView().setWebChromeClient(new WalletChromeClient());
                layout.addView(walletSdk);
                leftButton.setOnClickListener(this);
                rightButton.setOnClickListener(this);
                // Unlike type 0, the page here loads only once the token reply reaches the
                // handler.
                ServerApi.getWebToken(this, handler);
                break;
        }


    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation: 9dp at density
     * 2.75 is 24.75, plus 0.5 gives 25.25, which truncates to 25.
     */
    private int dp(float v) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (v * scale + 0.5f);
    }

    /**
     * 加载web页面
     */
    private void loadUrl(String url) {
        walletSdk.a(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks every key as handled here, so what the back key does is decided by
        // exitWallet.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitWallet();
        }
        return true;
    }

    private void exitWallet() {
        // When walletSdk.b(this) reports true, the activity stays open and walletSdk.a(this) is
        // called instead; otherwise the screen closes.
        boolean b = walletSdk.b(this);
        if (b) {
            walletSdk.a(this);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == leftButton) {
            exitWallet();
        } else if (v == rightButton) {
            finish();
        }
    }

    /**
     * 钱包WebView H5页面JavaScriptInterface，用于Java和js交互
     *
     */
    class JsBridge {

        @JavascriptInterface
        public void h5_2_close() {
            // Methods exposed to page script run on a WebView background thread, so exitWallet,
            // which may finish the activity, is posted to the WebView's thread.
            walletSdk.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    exitWallet();
                }
            });
        }
    }

    /**
     * 钱包WebView H5页面WebChromeClient，用于获取和处理H5页面 Title、Console等信息
     *

     */
    class WalletChromeClient extends WebChromeClient {

        @Override
        @Deprecated
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // titleView exists only in type 1, and null or empty titles are ignored so the last
            // shown title stays.
            if (titleView != null && title != null && title.length() > 0) {
                titleView.setText(title);
            }
            super.onReceivedTitle(view, title);
        }
    }


    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case ServerApi.GET_WEBTOKEN_SUCCESSFUL:
                    String token = (String) msg.obj;
                    String walletUrl = getIntent().getStringExtra("walletUrl");
                    // The token is appended as the webToken query parameter; only the URL without
                    // the token is logged.
                    String url = walletUrl + "?webToken=" + token;
                    LogUtils.logWithObjectTag(this, "url == " + walletUrl);
                    loadUrl(url);
                    break;
                case ServerApi.GET_WEBTOKEN_FAIL:
                    ToastUtils.getInstance(MyWolletActivity.this).show((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };


}
