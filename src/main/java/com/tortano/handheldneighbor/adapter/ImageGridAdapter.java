/*
 * Backs a grid of picked image paths for a post, where the string "native_add" in imagePaths marks
 * the add tile meant to sit last. getView draws that entry as an add button wired to pickImages,
 * and each other path as a thumbnail loaded through xUtils with a delete button. Removals go
 * through removeImageAt or removeImageAtIndex, which call ensureAddButton to put the add entry
 * back and redraw. The picker's result returns to the hosting Activity under REQUEST_IMAGE.
 */
package com.tortano.handheldneighbor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tortano.handheldneighbor.util.DensityUtil;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 图片网格适配器
 */

public class ImageGridAdapter extends BaseAdapter {

    /**
     * Request code given to the picker's start call, so the Activity's result callback can
     * recognise the picked images.
     */
    public static final int REQUEST_IMAGE = 800;

    public ImageOptions imageOptions;

    public List<String> imagePaths;
    public Context context;

    public ImageGridAdapter(ArrayList<String> imagePaths, Context context) {
        //如果为空
        if(imagePaths == null) imagePaths = new ArrayList<>();
        // The add entry is appended without checking, so a new grid has one tile more than the
        // paths it was given.
        imagePaths.add("native_add");

        this.imagePaths = imagePaths;
        this.context = context;

        // Thumbnails are square and 80dp, with 5dp rounded corners and center cropping, and they
        // skip the memory cache.
        imageOptions = new ImageOptions.Builder()
                .setUseMemCache(false)
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setSquare(true)
                .setRadius(DensityUtil.dpToPx(context,5))
                .setSize(DensityUtil.dpToPx(context, 80), DensityUtil.dpToPx(context, 80))
                .build();
    }

    public void ensureAddButton(){
        //确保最后一个位置有"+"按钮
        if(imagePaths.size() > 0){
            //如果最后一个不是添加键，加上去，是的话则不替换
            if(!"native_add".equals(imagePaths.get(imagePaths.size() - 1))){
                imagePaths.add("native_add");
            }
        }else{
            imagePaths.add("native_add");
        }
        notifyDataSetChanged();
    }

    void removeImageAt(int index, View view){
        // If the removed entry was the add entry, ensureAddButton appends it again; in every case
        // the grid is redrawn.
        imagePaths.remove(index);
        ensureAddButton();
    }

    //从相册选取照片
    void pickImages(View view){
        // The size includes the add entry, so nine photos plus the add tile gives 10 and shows the
        // limit message.
        if(imagePaths.size() > 9){
            ToastUtils.getInstance(context).show("发布照片最多9张");
            return;
        }

        // Remaining slots: three photos plus the add entry give a size of 4, so 9 - 3 = 6 more may
        // be picked. The context must be an Activity for the cast below.
        int size = 9 - (imagePaths.size() - 1);
        MultiImageSelector.create(context)
                .showCamera(true)
                .count(size)
                .multi()
                .start((Activity)context, REQUEST_IMAGE);
    }

    void removeImageAtIndex(int index, View view){
        imagePaths.remove(index);
        ensureAddButton();
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the path; callers read imagePaths for the data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageViewHolder viewHolder;
        if(convertView == null){
            //创建holder时，会先加载xml文件，挺耗时的
            convertView = View.inflate(context, R.layout.item_gv_image, null);
            viewHolder = new ImageViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ImageViewHolder) convertView.getTag();
        }

        String imagePath = imagePaths.get(position);
        if("native_add".equals(imagePath)){
            //是添加键时
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.image.setImageResource(R.drawable.add_image);
            //点击后选择新的图片
            viewHolder.image.setOnClickListener(AddImageClickListener.create(this));
        } else if (imagePath.startsWith("http")) {
            // Views are recycled, so a cell that last showed the add tile must lose its picker
            // listener here.
            viewHolder.image.setOnClickListener(null);
            //图片路径是网络路径时
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setOnClickListener(
                    DeleteImageClickListener.create(ImageGridAdapter.this, position));

            //使用xutils进行绑定图片
            x.image().bind(viewHolder.image, imagePath, imageOptions);
        }else{
            viewHolder.image.setOnClickListener(null);
            //是本地路径时
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setOnClickListener(
                    PositionClickListener.create(this, position));
            x.image().bind(viewHolder.image, imagePath, imageOptions);
        }

        return convertView;
    }

    public static class ImageViewHolder{

        public View root;
        public ImageView image;
        public ImageView deleteButton;

        public ImageViewHolder(View view){
            this.root = view;
            this.image = (ImageView) root.findViewById(R.id.iv_image);
            this.deleteButton = (ImageView) root.findViewById(R.id.iv_delete);
        }
    }
}
