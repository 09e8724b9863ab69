/*
 * Provides shared xUtils image-loading presets plus helpers that size, shrink and save bitmaps.
 * decodeSampledBitmap reads only the bounds first, then decodes at a reduced sample size.
 * compressAndSaveImage runs a full decode, then compressBitmap, which measures the JPEG size and
 * calls scaleBitmap when it is over the limit. It then writes a JPEG to external storage and
 * returns the file, or null.
 */
package com.tortano.handheldneighbor.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.ImageView;

import com.yahlj.yiyao.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.xutils.image.ImageOptions;

public class ImageUtils {
    /**
     * Circular crop, with the default head icon shown while loading and on failure.
     */
    public static ImageOptions headOptions = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.default_head_icon)
            .setUseMemCache(true)
            .setLoadingDrawableId(R.drawable.default_head_icon)
            .setCircular(true)
            .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            .build();

    public static ImageOptions loadingOptions = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.default_load)
            .setUseMemCache(true)
            .setIgnoreGif(false)
            .setLoadingDrawableId(R.drawable.default_load)
            .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            .build();

    public static ImageOptions neighborOptions = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.neighbor_background)
            .setUseMemCache(true)
            .setIgnoreGif(false)
            .setLoadingDrawableId(R.drawable.neighbor_background)
            .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            .build();

    /**
     * Same as neighborOptions except that setIgnoreGif is true.
     */
    public static ImageOptions neighborNoGifOptions = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.neighbor_background)
            .setUseMemCache(true)
            .setIgnoreGif(true)
            .setLoadingDrawableId(R.drawable.neighbor_background)
            .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            .build();

    /**
     * Left as a builder rather than built, so callers can add further settings before calling
     * build.
     */
    public static ImageOptions.Builder squareBuilder = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.default_load)
            .setUseMemCache(true).setIgnoreGif(false)
            .setSquare(true)
            .setLoadingDrawableId(R.drawable.default_load)
            .setAutoRotate(true);

    public static ImageOptions squareOptions = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.opensurprise)
            .setUseMemCache(true)
            .setIgnoreGif(false)
            .setLoadingDrawableId(R.drawable.opensurprise)
            .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            .setSquare(true)
            .build();


    /**
     * @param context if null convert according to default metrics otherwise
     *                application context.
     */
    public static float applyDimension(Context context, int unit, float value) {
        Resources resources = context == null ? Resources.getSystem() : context
                .getResources();
        return TypedValue.applyDimension(unit, value, resources.getDisplayMetrics());
    }

    public static Bitmap decodeSampledBitmap(Context context, String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        float width = ImageUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 160);
        float height = ImageUtils.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 166);

        int scaleValue = 1;

        // The longer side picks the divisor, and the whole-number ratio is doubled. At density 2
        // the width limit is 320 px, so a 1280 by 960 image gets (int)(1280/320)*2 = 8. Images
        // within the box keep sample size 1, and the decoder rounds sample sizes down to a power
        // of two.
        if (originalWidth >= originalHeight && originalWidth > width) {
            scaleValue = (int) (options.outWidth / width) * 2;
        } else if (originalWidth < originalHeight && originalHeight > height) {
            scaleValue = (int) (options.outHeight / height) * 2;
        }

        options.inSampleSize = scaleValue > 0 ? scaleValue : 1;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(pathName, options);
    }

    public static Bitmap compressBitmap(Bitmap bitmap) {
        double MAX_POINT = 300;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes at full quality only to measure the size in KB, using whole-number division; the
        // returned bitmap is never this encoded form.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        double maxValue = (byteArray.length / 1024);

        if (maxValue > MAX_POINT) { //图像所占内存（KB）
            // Dividing each side by the square root of the ratio cuts the pixel count by the ratio
            // itself. For example, 1200 KB gives scale 4, so 4000 by 3000 becomes 2000 by 1500.
            double scale = maxValue / MAX_POINT;
            double scaleWidth = bitmap.getWidth() / Math.sqrt(scale);
            double scaleHeight = bitmap.getHeight() / Math.sqrt(scale);
            bitmap = scaleBitmap(bitmap, scaleWidth, scaleHeight);
        }
        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, double scaleWidth, double scaleHeight) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // The factors are target size over current size; createBitmap with filter true applies
        // them with smoothing.
        matrix.postScale((float) scaleWidth / width, (float) scaleHeight / height);
        Bitmap afterBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
        System.gc();
        return afterBitmap;
    }

    public static File compressAndSaveImage(Context context, String imagePath) {
        try {
            // decodeFile returns null for an unreadable path; the exception this then causes in
            // compressBitmap is caught below, and the method returns null.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            bitmap = ImageUtils.compressBitmap(bitmap);
            String currentTime = String.valueOf(System.currentTimeMillis());
            // Files go under the external storage root, in a folder named after the app_name
            // string, and each is named by the current time in milliseconds.
            File tempDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.app_name) + "/updateImage");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File fileHead = new File(tempDir + "/" + currentTime + ".jpg");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            } else if (fileHead.exists()) {
                fileHead.delete();
            }
            try {
                FileOutputStream fos = new FileOutputStream(fileHead);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
                // The bitmap is recycled after writing, so only the returned file remains usable.
                bitmap.recycle();
                return fileHead;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }
}
