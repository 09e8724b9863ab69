// Stand-in for lovetuzitong's MultiImageSelector (not to be had): lists the pictures in the device's
// Pictures folder, newest first, lets the user pick one (a tap) or several (ticks, up to the count,
// then the button), and returns their absolute paths in EXTRA_RESULT. When a crop size is asked, the
// picked picture is cut to that shape round its centre, scaled to it and returned as a new JPEG in
// the cache folder. Leaving without a pick returns no data.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class MultiImageSelectorActivity extends Activity {
    public static final String EXTRA_RESULT = "select_result";
    static final String EXTRA_COUNT = "max_select_count";
    static final String EXTRA_MULTI = "multi";
    static final String EXTRA_CROP_WIDTH = "crop_width";
    static final String EXTRA_CROP_HEIGHT = "crop_height";

    private final ArrayList<String> paths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int count = getIntent().getIntExtra(EXTRA_COUNT, 9);
        boolean multi = getIntent().getBooleanExtra(EXTRA_MULTI, true);

        // Only the top level of the public Pictures folder is listed, picked by file extension;
        // the library instead queries the MediaStore for images anywhere on the device.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        ArrayList<String> names = new ArrayList<String>();
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                paths.add(file.getAbsolutePath());
                names.add(file.getName());
            }
        }

        // A plain list of file names stands where the library shows a grid of thumbnails.
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, multi ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1, names));
        if (!multi) {
            list.setOnItemClickListener((parent, view, position, id) -> {
                ArrayList<String> chosen = new ArrayList<String>();
                chosen.add(paths.get(position));
                finishWith(chosen);
            });
            setContentView(list);
            return;
        }
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Ticking past the count silently unticks the item just tapped, where the library shows a
        // message that the limit is reached.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (list.getCheckedItemCount() > count) {
                list.setItemChecked(position, false);
            }
        });
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> {
            ArrayList<String> chosen = new ArrayList<String>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < paths.size(); i++) {
                if (checked.get(i)) {
                    chosen.add(paths.get(i));
                }
            }
            finishWith(chosen);
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(done);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void finishWith(ArrayList<String> chosen) {
        if (!chosen.isEmpty()) {
            int cropWidth = getIntent().getIntExtra(EXTRA_CROP_WIDTH, 0);
            int cropHeight = getIntent().getIntExtra(EXTRA_CROP_HEIGHT, 0);
            if (cropWidth > 0 && cropHeight > 0) {
                chosen.set(0, crop(chosen.get(0), cropWidth, cropHeight));
            }
            Intent data = new Intent();
            data.putStringArrayListExtra(EXTRA_RESULT, chosen);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    // the centre of the picture in the shape width x height, scaled to that size; the picture itself
    // when it can't be read or written
    private String crop(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = Math.min(w, h * width / height);
        int ch = Math.min(h, w * height / width);
        Bitmap cut = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
        Bitmap scaled = Bitmap.createScaledBitmap(cut, width, height, true);
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
        return file.getAbsolutePath();
    }
}
