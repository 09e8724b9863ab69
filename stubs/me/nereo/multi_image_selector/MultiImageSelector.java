// Stand-in for lovetuzitong's MultiImageSelector (not to be had): the builder that starts
// MultiImageSelectorActivity.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class MultiImageSelector {
    private int count = 9;
    private boolean multi = true;
    private boolean crop;
    private int cropWidth;
    private int cropHeight;

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    // whether to offer the camera: the stand-in only lists pictures, so it has no camera item
    public MultiImageSelector showCamera(boolean showCamera) {
        return this;
    }

    // how many pictures may be picked
    public MultiImageSelector count(int count) {
        this.count = count;
        return this;
    }

    // single picture: a tap picks it
    public MultiImageSelector single() {
        multi = false;
        return this;
    }

    // several pictures, up to the count
    public MultiImageSelector multi() {
        multi = true;
        return this;
    }

    // whether the picked picture is cropped to the size given next
    public MultiImageSelector crop(boolean crop) {
        this.crop = crop;
        return this;
    }

    public MultiImageSelector cropSize(int cropWidth, int cropHeight) {
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        return this;
    }

    // starts the picker; the paths come back in MultiImageSelectorActivity.EXTRA_RESULT
    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_COUNT, count);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_MULTI, multi);
        if (crop) {
            intent.putExtra(MultiImageSelectorActivity.EXTRA_CROP_WIDTH, cropWidth);
            intent.putExtra(MultiImageSelectorActivity.EXTRA_CROP_HEIGHT, cropHeight);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
