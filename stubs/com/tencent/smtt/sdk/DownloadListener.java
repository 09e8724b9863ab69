// Stand-in for the Tencent X5 web renderer (not to be had): its download listener has the system
// one's shape, so one is also an android.webkit.DownloadListener for a system WebView.
package com.tencent.smtt.sdk;

public interface DownloadListener extends android.webkit.DownloadListener {
    @Override
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);
}
