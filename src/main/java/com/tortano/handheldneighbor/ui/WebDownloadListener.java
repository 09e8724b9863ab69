/*
 * Download listener for the Tencent web view SDK. Each download a page starts is handed, with its
 * URL, user agent, content disposition, MIME type and length, to startDownload on WebActivity.
 */
package com.tortano.handheldneighbor.ui;

import com.tencent.smtt.sdk.DownloadListener;

final class WebDownloadListener implements DownloadListener {
    private final WebActivity activity;

    private WebDownloadListener(final WebActivity activity) {
        this.activity = activity;
    }

    public static DownloadListener create(final WebActivity activity) {
        return new WebDownloadListener(activity);
    }

    @Override
    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        this.activity.startDownload(url, userAgent, contentDisposition, mimeType, contentLength);
    }
}
