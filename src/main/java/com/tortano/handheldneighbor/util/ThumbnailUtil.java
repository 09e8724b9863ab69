package com.tortano.handheldneighbor.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ThumbnailUtil {
    // 微信缩略图不能超过32K
    private static final int THUMB_SIZE = 100;

    /**
     * Scales the bitmap to a 100x100 thumbnail and encodes it as JPEG, well under WeChat's 32 KB.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
