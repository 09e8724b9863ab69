// Stand-in for shaohui's AdvancedLuban (not to be had): re-encodes pictures so each file is at most
// the size asked, lowering the quality and then the scale, into <cache>/luban_disk_cache. A file
// already small enough, or one that is not a picture, is given back as it is. Results come through
// RxJava 1 observables.
package me.shaohui.advancedluban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Luban {
    private final File cacheDir;
    private final List<File> files;
    private int maxSize;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

    private Luban(Context context, List<File> files) {
        this.cacheDir = new File(context.getCacheDir(), "luban_disk_cache");
        this.files = files;
    }

    public static Luban compress(Context context, File file) {
        return new Luban(context, Collections.singletonList(file));
    }

    public static Luban compress(Context context, List<File> files) {
        return new Luban(context, files);
    }

    // the most a result may weigh, in KB
    public Luban setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public Luban setCompressFormat(Bitmap.CompressFormat format) {
        this.format = format;
        return this;
    }

    // the callers ask for the custom gear (4), which is the one made here: keep under setMaxSize
    public Luban putGear(int gear) {
        return this;
    }

    // the first file, compressed when subscribed to
    public Observable<File> asObservable() {
        return Observable.fromCallable(() -> compress(files.get(0)));
    }

    // all the files in their order, compressed off the main thread and given on it
    public Observable<List<File>> asListObservable() {
        return Observable.fromCallable(() -> {
            List<File> results = new ArrayList<File>();
            for (File file : files) {
                results.add(compress(file));
            }
            return results;
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
    }

    private File compress(File file) throws IOException {
        long limit = maxSize * 1024L;
        if (file.length() <= limit) {
            return file;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return file;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(format, quality, bytes);
        while (bytes.size() > limit && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            if (quality > 30 && format != Bitmap.CompressFormat.PNG) {
                quality -= 20;
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 3 / 4),
                        Math.max(1, bitmap.getHeight() * 3 / 4), true);
            }
            bytes.reset();
            bitmap.compress(format, quality, bytes);
        }
        cacheDir.mkdirs();
        String suffix = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File result = File.createTempFile("Luban_", suffix, cacheDir);
        try (OutputStream out = new FileOutputStream(result)) {
            bytes.writeTo(out);
        }
        return result;
    }
}
