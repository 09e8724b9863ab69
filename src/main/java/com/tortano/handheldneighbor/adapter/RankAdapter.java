/*
 * Shows a ranking of users, each row with avatar, nickname, score, badges and a badge icon. Rows
 * with is_top equal to "1" are pinned and get a grey background, the recommend icon and the
 * generic badge. Other rows take their badge from rank: the one, two and three drawables for ranks
 * 1 to 3, and the generic badge beyond.
 */
package com.tortano.handheldneighbor.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.handheldneighbor.bean.LeShareUser;
import com.tortano.handheldneighbor.ui.BaseActivity;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.yahlj.yiyao.R;

import org.xutils.x;

import java.util.List;

public class RankAdapter extends BaseAdapter {
    public BaseActivity activity;
    public List<LeShareUser> users;

    public RankAdapter(Activity activity, List<LeShareUser> users) {
        // The activity is cast to BaseActivity here, so passing any other Activity fails at
        // construction with ClassCastException.
        this.activity = (BaseActivity) activity;
        this.users = users;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows and getView is never called.
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RankViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_leshare, null);

            holder = new RankViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RankViewHolder) convertView.getTag();
        }

        LeShareUser user = users.get(position);

        x.image().bind(holder.headImage, user.head, ImageUtils.headOptions);
        holder.nickNameText.setText(user.nickname);
        holder.scoreText.setText(user.score);
        holder.badgesText.setText(user.badges);
        // The rank number text is hidden on every row; position shows only through badgeIcon.
        holder.rankText.setVisibility(View.GONE);

        if ("1".equals(user.is_top)) {
            //置顶项使用灰色背景
            holder.recommendIcon.setVisibility(View.VISIBLE);
            // Background and recommend icon are set in both branches because a recycled view may
            // last have shown the other kind of row.
            holder.rootView.setBackgroundColor(Color.rgb(238, 238, 238));
            holder.badgeIcon.setImageResource(R.drawable.badge_last);
        } else {
            holder.recommendIcon.setVisibility(View.GONE);
            holder.rootView.setBackgroundColor(Color.TRANSPARENT);
            // 展示排名或者三位之后显示的第四名的markdrawable
            switch (user.rank) {
                case 1:
                    holder.badgeIcon.setImageResource(R.drawable.one);
                    break;
                case 2:
                    //荣誉图标显示银牌
                    holder.badgeIcon.setImageResource(R.drawable.two);
                    break;
                case 3:
                    //荣誉图标显示铜牌
                    holder.badgeIcon.setImageResource(R.drawable.three);
                    break;
                default:
                    //荣誉图标显示第四名
                    holder.badgeIcon.setImageResource(R.drawable.badge_last);
                    break;
            }
        }
        return convertView;
    }
    /**
     * Finds every view of item_leshare once per inflated row.
     */
    public static class  RankViewHolder {
        public View rootView;

        public TextView rankText;
        public ImageView headImage;
        public TextView nickNameText;
        public TextView scoreText;
        public TextView badgesText;
        public TextView recommendText;
        public ImageView recommendIcon;
        public ImageView rankIcon;
        public ImageView badgeIcon;

        public RankViewHolder(View rootView) {
            this.rootView = rootView;
            rankText = (TextView) rootView.findViewById(R.id.tv_rank);
            headImage = (ImageView) rootView.findViewById(R.id.iv_headicon);
            nickNameText = (TextView) rootView.findViewById(R.id.tv_nick_name);
            scoreText = (TextView) rootView.findViewById(R.id.tv_score);
            badgesText = (TextView) rootView.findViewById(R.id.tv_badges);
            recommendText = (TextView) rootView.findViewById(R.id.tv_recommend);
            recommendIcon = (ImageView) rootView.findViewById(R.id.iv_recomment);
            rankIcon = (ImageView) rootView.findViewById(R.id.iv_rank);
            badgeIcon = (ImageView) rootView.findViewById(R.id.iv_badge);
        }
    }
}
