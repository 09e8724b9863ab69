/*
 * Shows the page from the url extra in an in-app WebView with JavaScript enabled. The back action
 * walks the page history before it closes the activity, a refresh action reloads the page, and
 * downloads are handed to another app through ACTION_VIEW.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yahlj.yiyao.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述：网页页面, 打开 url 参数的网页 页面文件：activity_web.xml
 */
@ContentView(R.layout.activity_web)
public class WebActivity extends BaseActivity {

    @ViewInject(R.id.wv_web)
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftText.setText("返回");
        rightText.setText("刷新");
        leftText.setOnClickListener(WebBackClickListener.create(this));
        rightText.setOnClickListener(WebRefreshClickListener.create(this));

        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页面内打开
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(WebDownloadListener.create(this));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * Steps back through the WebView's history and finishes the activity only when no earlier page
     * remains.
     */
    void onBackClick(View view) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    void onRefreshClick(View view) {
        webView.reload();
    }

    /**
     * 下载交给浏览器
     */
    void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Only the URL is used; the other parameters match the shape of
        // DownloadListener.onDownloadStart.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
