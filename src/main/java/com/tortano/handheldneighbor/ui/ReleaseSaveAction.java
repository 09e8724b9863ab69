/*
 * RxJava Action1 that carries a list and a timestamp from ReleaseActivity. When the stream emits,
 * the value is cast to List and passed with them to addCompressedPhotos.
 */
package com.tortano.handheldneighbor.ui;

import java.util.List;

import rx.functions.Action1;

final class ReleaseSaveAction implements Action1 {
    private final ReleaseActivity activity;
    private final List list;
    private final long timestamp;

    private ReleaseSaveAction(final ReleaseActivity activity, final List list, final long timestamp) {
        this.activity = activity;
        this.list = list;
        this.timestamp = timestamp;
    }

    public static Action1 create(final ReleaseActivity activity, final List list, final long timestamp) {
        return new ReleaseSaveAction(activity, list, timestamp);
    }

    @Override
    public void call(final Object files) {
        // An emitted value that is not a List makes this cast throw a ClassCastException.
        this.activity.addCompressedPhotos(this.list, this.timestamp, (List) files);
    }
}
