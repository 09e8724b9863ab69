/*
 * Messages are bound to recycled rows of one layout: getView takes a holder from the row's tag,
 * fills avatar, time and either a picture or text, and sets each view's visibility on every call.
 * Pictures first show a scaled placeholder from createPlaceholderBitmap, which a network bind or
 * local decode then replaces. Taps on a picture reach ImageClickListener, which fills the shared
 * photoUrls list from every message and starts PhotosActivity at the tapped entry.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.LeShareMessage;
import com.tortano.handheldneighbor.ui.PhotosActivity;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tb.emoji.EmojiUtil;
import com.yahlj.yiyao.R;

import org.xutils.x;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chat list adapter. Each row holds both a self layout and a person layout, and getView shows one
 * and hides the other by comparing the sender with the logged-in user. A content_type of TYPE_IMAGE
 * shows an image; any other value shows text through EmojiUtil.
 */
public class ChatMessageAdapter extends BaseAdapter{
    /**
     * The adapter keeps the caller's list itself, so getCount and getView see any later changes to
     * it on the next redraw.
     */
    public List<LeShareMessage> messages;
    public Context context;
    /**
     * Holds the holder of the row being bound; getView reassigns it on every call before use, so
     * no state carries between rows.
     */
    private ChatViewHolder holder;
    /**
     * When false the nickname view is hidden on every row; when true it is only made visible, and
     * its text is not set here.
     */
    boolean showNickname;

    /**
     * Shared by every ImageClickListener and rebuilt on each click. currentPhoto is the tapped URL's
     * index, or 0 when it is not found.
     */
    ArrayList<String> photoUrls = new ArrayList<String>();
    int currentPhoto = 0;

    public ChatMessageAdapter(List<LeShareMessage> messages, Context context, boolean showNickname) {
        this.messages = messages;
        this.context = context;
        this.showNickname = showNickname; //显示昵称
    }

    /**
     * Decodes the loading drawable when isLoading is true and the fallback drawable otherwise,
     * then returns a filtered copy scaled by 0.6 on both axes, so a 100x80 resource gives a 60x48
     * bitmap. Each call decodes and scales anew.
     */
    private Bitmap createPlaceholderBitmap(boolean isLoading) {
        Bitmap bitmap = null;
        if (isLoading) {
            bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.loding_image);
        } else {
            bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.default_load);
        }

        //缩小为原尺寸的0.6倍
        Matrix matrix = new Matrix();
        matrix.postScale(0.6f, 0.6f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeShareMessage message = messages.get(position);

        // A row is inflated only when there is none to recycle; the holder goes into the tag so
        // reuse skips the view lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_talk, null);
            holder = new ChatViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChatViewHolder) convertView.getTag();
        }
        if(showNickname) {
            holder.nicknameText.setVisibility(View.VISIBLE);

        } else {
            holder.nicknameText.setVisibility(View.GONE);
        }

        //填充每条信息的时间text
        holder.timeText.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(message.publish_time)));
        // publish_time is taken as epoch milliseconds and shown as month, day and 24-hour time in
        // the device time zone; the time view is made visible on every row.
        holder.timeText.setVisibility(View.VISIBLE);

        //如果是本人的消息，在不同的布局里填充数据
        if (message.sender_userid.equals(MyApplication.userResponse.bizobj.userid)) {
            // A row counts as the user's own when sender_userid equals the userid in
            // MyApplication.userResponse.bizobj. The person views are hidden because a recycled
            // row may last have shown someone else's message, and the avatar is the logged-in
            // user's photo rather than the message's sender_head.
            holder.personHead.setVisibility(View.GONE);
            holder.personWord.setVisibility(View.GONE);
            holder.selfHead.setVisibility(View.VISIBLE);
            holder.personImage.setVisibility(View.GONE);
            holder.personLayout.setVisibility(View.GONE);
            holder.selfLayout.setVisibility(View.VISIBLE);
            x.image().bind(holder.selfHead, MyApplication.userResponse.bizobj.photo, ImageUtils.headOptions);
            // The listener is attached to text messages too; it carries message.image, the full
            // image, while the bubble shows the p_zip thumbnail.
            holder.selfImage.setOnClickListener(new ImageClickListener(messages, message.image));

            if(ServerApi.TYPE_IMAGE.equals(message.content_type)) {
                holder.selfImage.setVisibility(View.VISIBLE);
                holder.selfWord.setVisibility(View.GONE);
                // The loading placeholder goes in first, so a recycled row never shows an old
                // picture while the thumbnail below loads.
                Bitmap loadingBitmap = createPlaceholderBitmap(true);
                holder.selfImage.setImageBitmap(loadingBitmap);
                try {
                    if(message.p_zip.startsWith("http://")) {
                        x.image().bind(holder.selfImage, message.p_zip); //如果缩略图是网络图片，直接显示就可以
                    } else {
                        Bitmap localBitmap = ImageUtils.decodeSampledBitmap(context, message.p_zip);
                        holder.selfImage.setImageBitmap(localBitmap);
                    }
                } catch (Exception e) {
                    Bitmap defaultLoadBitmap = createPlaceholderBitmap(false);
                    holder.selfImage.setImageBitmap(defaultLoadBitmap);
                }
            }else {
                holder.selfImage.setVisibility(View.GONE);
                holder.selfWord.setVisibility(View.VISIBLE);
                try {
                    EmojiUtil.displayText(holder.selfWord, message.content, context);
                } catch (IOException e) {
                }
            }
        } else {
            //如果是别人的消息，在不同的布局里填充数据
            holder.selfHead.setVisibility(View.GONE);
            // Another user's message mirrors the own branch, using the message's sender_head as
            // the avatar.
            holder.selfWord.setVisibility(View.GONE);
            holder.personHead.setVisibility(View.VISIBLE);
            holder.selfImage.setVisibility(View.GONE);
            holder.personLayout.setVisibility(View.VISIBLE);
            holder.selfLayout.setVisibility(View.GONE);
            holder.personImage.setOnClickListener(new ImageClickListener(messages, message.image));
            x.image().bind(holder.personHead, message.sender_head, ImageUtils.headOptions);

            if(ServerApi.TYPE_IMAGE.equals(message.content_type)) {
                holder.personImage.setVisibility(View.VISIBLE);
                holder.personWord.setVisibility(View.GONE);
                Bitmap loadingBitmap = createPlaceholderBitmap(true);
                holder.personImage.setImageBitmap(loadingBitmap);

                if(!TextUtils.isEmpty(message.p_zip) && message.p_zip.startsWith("http://")) {
                    x.image().bind(holder.personImage, message.p_zip);
                } else {
                    Bitmap defaultLoadBitmap = createPlaceholderBitmap(false);
                    holder.personImage.setImageBitmap(defaultLoadBitmap);
                }
            } else {
                holder.personImage.setVisibility(View.GONE);
                holder.personWord.setVisibility(View.VISIBLE);
                try {
                    EmojiUtil.displayText(holder.personWord, message.content, context);
                } catch (IOException ignored) {
                }
            }
        }
        return convertView;
    }

    /**
     * One listener is made per bound row with the message list and that row's full image URL; the
     * gallery list is built at tap time, so messages added after binding are included.
     */
    class ImageClickListener implements View.OnClickListener{
        private final List<LeShareMessage> messages;
        private final String imageUrl;

        public ImageClickListener(List<LeShareMessage> messages, String imageUrl) {
            this.messages = messages;
            this.imageUrl = imageUrl;
        }

        @Override
        public void onClick(View v) {
            photoUrls.clear();
            for(int i = 0; i < messages.size(); i++) {
                String image = messages.get(i).image;
                if( !TextUtils.isEmpty(image) &&  !photoUrls.contains(image)) {
                    if(image.startsWith("http://")|| image.endsWith(".jpg")) {
                        photoUrls.add(image);
                    }
                }
            }

            // Tapping a row whose URL was filtered out, like /x/c.png above, or one with no image,
            // opens the gallery at index 0.
            currentPhoto = 0;
            if(!TextUtils.isEmpty(imageUrl) && photoUrls.contains(imageUrl)) {
                currentPhoto = photoUrls.indexOf(imageUrl);
            }

            // PhotosActivity receives the URL list under the key photos and the start index under
            // current.
            Intent intent = new Intent(context, PhotosActivity.class);
            intent.putStringArrayListExtra("photos", photoUrls);
            intent.putExtra("current", currentPhoto);
            context.startActivity(intent);
        }
    }

    /**
     * Finds every view of item_talk once per inflated row; both the self and the person views
     * exist in each row, and getView toggles between them.
     */
    public static class ChatViewHolder {
        public View rootView;
        public FrameLayout selfLayout;
        public LinearLayout personLayout;
        public ImageView personHead;
        public TextView personWord;
        public TextView selfWord;
        public ImageView selfHead;
        public ImageView personImage;
        public ImageView selfImage;
        public TextView timeText;
        public TextView nicknameText;

        public ChatViewHolder(View rootView) {
            this.rootView = rootView;
            personHead = (ImageView)rootView.findViewById(R.id.tv_person_head);
            personWord = (TextView)rootView.findViewById(R.id.tv_person_word);
            personLayout = (LinearLayout) rootView.findViewById(R.id.fl_persion);
            selfWord = (TextView)rootView.findViewById(R.id.tv_self_word);
            selfLayout = (FrameLayout) rootView.findViewById(R.id.fl_self);
            selfHead = (ImageView)rootView.findViewById(R.id.tv_self_head);
            personImage = (ImageView)rootView.findViewById(R.id.tv_person_image);
            selfImage = (ImageView)rootView.findViewById(R.id.tv_self_image);
            timeText = (TextView)rootView.findViewById(R.id.tv_time);
            nicknameText = (TextView)rootView.findViewById(R.id.tv_nickname);
        }
    }

}
