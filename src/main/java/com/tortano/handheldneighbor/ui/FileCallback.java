/*
 * RxJava Action1 that passes the received value, cast to File, together with the path fixed at
 * creation, to LeShareUpdataInfoActivity.saveAndUploadPhoto; a value that is not a File fails with
 * ClassCastException.
 */
package com.tortano.handheldneighbor.ui;

import java.io.File;

import rx.functions.Action1;

final class FileCallback implements Action1 {
    private final LeShareUpdataInfoActivity activity;
    private final String path;

    private FileCallback(LeShareUpdataInfoActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    public static Action1 create(LeShareUpdataInfoActivity activity, String path) {
        return new FileCallback(activity, path);
    }

    @Override
    public void call(Object file) {
        activity.saveAndUploadPhoto(path, (File) file);
    }
}
