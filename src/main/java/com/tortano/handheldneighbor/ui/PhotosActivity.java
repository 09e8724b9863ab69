/*
 * Shows the photo URLs from the "photos" extra in a swipeable pager, opening at the index in the
 * "current" extra. Each page is an ImageView filled by xUtils, and tapping any page closes the
 * activity.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortano.handheldneighbor.util.LogUtils;
import com.yahlj.yiyao.R;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_photos)
public class PhotosActivity extends BaseActivity {

    @ViewInject(R.id.vp_photos)
    private ViewPager photoPager;

    /**
     * One listener is shared by every page, so a tap on any photo finishes the activity.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The default of 0 opens the first photo when no index is passed.
        final int current = intent.getIntExtra("current", 0);
        LogUtils.logWithObjectTag(this, "current:\t"+current);
        final ArrayList<String> photos = intent.getStringArrayListExtra("photos");

        photoPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(PhotosActivity.this);
                ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
                imageView.setLayoutParams(layoutParams);
                ImageOptions photoOptions = new ImageOptions.Builder().setImageScaleType(ImageView.ScaleType.FIT_CENTER).build();
                x.image().bind(imageView, photos.get(position).toString(), photoOptions);
                imageView.setOnClickListener(backClickListener);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return photos.size();
            }
        });

        // An index past the end is ignored, so the pager stays on the first photo.
        if (photos.size() > current)
        {
            photoPager.setCurrentItem(current);
        }
    }
}
