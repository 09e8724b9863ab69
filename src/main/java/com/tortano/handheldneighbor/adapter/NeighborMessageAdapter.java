/*
 * Shows neighbor notifications as rows with the sender's avatar, nickname, a short label picked by
 * message type, and a creation time. Rows are recycled through a NeighborMessageViewHolder stored
 * as each view's tag, so lookups happen only when a row is inflated.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.handheldneighbor.bean.NeighborMessageBean;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.yahlj.yiyao.R;

import org.xutils.x;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NeighborMessageAdapter extends BaseAdapter {

    public Context context;
    public List<NeighborMessageBean> messages;

    public NeighborMessageAdapter (List<NeighborMessageBean> messages, Context context) {
        this.messages = messages;
        this.context = context;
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
        NeighborMessageViewHolder holder = null;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_neighbor_message, null);

            holder = new NeighborMessageViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (NeighborMessageViewHolder) convertView.getTag();
        }

        NeighborMessageBean bean = messages.get(position);

        x.image().bind(holder.headImage, bean.user_head, ImageUtils.headOptions);
        holder.nicknameText.setText(bean.user_nickname);
        String content = "";
        // msg_type 1 and 3 both give the new-comment label and 2 the like label; any other code
        // leaves content empty, so a recycled row never keeps its earlier label.
        switch (bean.msg_type) {
            case "1":
                content = "有新评论";
                break;
            case "2":
                content = "赞一个";
                break;
            case "3":
                content = "有新评论";
                break;
        }
        holder.contentText.setText(content);
        // ctime is a decimal string of epoch milliseconds; a value that is not a number makes
        // Long.parseLong throw NumberFormatException out of getView.
        holder.timeText.setText(new SimpleDateFormat("yyyy年MM月dd日 HH时mm分")
                .format(new Date(Long.parseLong(bean.ctime))));
        return convertView;
    }

    /**
     * Holds the four views of item_neighbor_message, so a recycled row skips findViewById.
     */
    public static class NeighborMessageViewHolder {
        public View rootView;
        public TextView nicknameText;
        public TextView timeText;
        public TextView contentText;
        public ImageView headImage;

        public NeighborMessageViewHolder(View rootView) {
            this.rootView = rootView;
            nicknameText = (TextView) rootView.findViewById(R.id.tv_nick_name);
            timeText = (TextView) rootView.findViewById(R.id.tv_time);
            contentText = (TextView) rootView.findViewById(R.id.tv_content);
            headImage = (ImageView) rootView.findViewById(R.id.iv_head_image);
        }
    }
}
