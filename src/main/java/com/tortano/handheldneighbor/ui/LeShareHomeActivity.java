package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.LeShareUserDetails;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.ScreenUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_leshare_home)
public class LeShareHomeActivity extends BaseActivity {

    public final static int OPEN_RELEASE_ACTIVITY_REQUEST_CODE = 505;
    String communityId;
    String userId;
    @ViewInject(R.id.tv_leshare)
    private TextView leshareView;
    @ViewInject(R.id.iv_head_icon)
    private ImageView headIcon;
    @ViewInject(R.id.tv_nick_name)
    private TextView nickNameView;
    @ViewInject(R.id.tv_rank)
    private TextView rankView;
    @ViewInject(R.id.tv_score)
    private TextView scoreView;
    @ViewInject(R.id.tv_first)
    private TextView firstView;
    @ViewInject(R.id.tv_say_hello)
    private TextView sayHelloView;
    @ViewInject(R.id.tv_gift_badges)
    private TextView giftBadgesView;
    @ViewInject(R.id.tv_release_leshare)
    private TextView releaseView;
    @ViewInject(R.id.gv_photos)
    private GridView photosGrid;
    private LeShareUserDetails userDetails;
    private String nickname;

    private boolean isOwner;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case ServerApi.GET_LESHARE_USER_DETAILS_FAIL:
                case ServerApi.SEND_BADGE_FAIL:
                    ToastUtils.getInstance(LeShareHomeActivity.this).show(msg.obj.toString());
                    break;
                case ServerApi.GET_LESHARE_USER_DETAILS_SUCCESSFUL:/* 用户乐享详情*/
                    userDetails = (LeShareUserDetails) msg.obj;
                    if (userDetails != null) {
                        fillUserInfo();
                    }
                    break;
                case ServerApi.SEND_BADGE_SUCCESSFUL:/* 赠送勋章*/
                    ToastUtils.getInstance(LeShareHomeActivity.this).show(getString(R.string.gift_badge_successful));
                    giftBadgesView.setEnabled(false);
                    break;
            }
        }
    };

    private BaseAdapter photoAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return userDetails.enjoy_pic_list == null ? 0 : userDetails.enjoy_pic_list.size();
        }

        @Override
        public Object getItem(int position) {
            return userDetails.enjoy_pic_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AbsListView.LayoutParams viewParams = new AbsListView.LayoutParams(ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25, ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25);
            ImageView itemView;
            if (convertView == null) {
                itemView = new ImageView(LeShareHomeActivity.this);
            } else {
                itemView = (ImageView) convertView;
            }
            itemView.setLayoutParams(viewParams);

            org.xutils.x.image().bind(itemView, userDetails.enjoy_pic_list.get(position).pic_zip, ImageUtils.squareBuilder.setSize(ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25, ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25).build());
            return itemView;
        }
    };

    @Event(value = R.id.gv_photos, type = AdapterView.OnItemClickListener.class)
    private void lookImage(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PhotosActivity.class);
        intent.putExtra("current", position);
        ArrayList<String> list = new ArrayList<String>();
        for (LeShareUserDetails.EnjoyPicListBean bean : userDetails.enjoy_pic_list) {
            list.add(bean.pic);
        }
        intent.putStringArrayListExtra("photos", list);
        startActivity(intent);
    }

    @Event(R.id.title_lefttv)
    private void onback(View v) {
        finish();
    }

    private void fillUserInfo() {
        leshareView.setText(userDetails.enjoy_content);

        titleText.setText(userDetails.nickname);
        org.xutils.x.image().bind(headIcon, userDetails.head, ImageUtils.headOptions);
        nickNameView.setText(userDetails.nickname);
        rankView.setText("第" + userDetails.score_rank + "名");
        scoreView.setText(userDetails.score + "分");
        firstView.setText("第一名: " + userDetails.highest_score + "分");

        photosGrid.setAdapter(photoAdapter);
        if (userDetails.enjoy_pic_list != null) {
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int width = ScreenUtils.getScreenWidth(this);

            switch (userDetails.enjoy_pic_list.size()) {
                case 4:
                case 5:
                case 6:
                    height = width / 3 * 2 - 10;
                    break;
                case 7:
                case 8:
                case 9:
                    height = width - 20;
                    break;
            }
            ViewGroup.LayoutParams params = photosGrid.getLayoutParams();
            params.height = height;
            params.width = width;
            photosGrid.setLayoutParams(params);
        }

        if ("0".equals(userDetails.is_send_badge)) {
            giftBadgesView.setEnabled(true);
        } else {
            giftBadgesView.setEnabled(false);
        }
    }


    @Event(R.id.tv_release_leshare)
    private void releaseLeShare(View v) {
        Intent intent = new Intent(this, ReleaseActivity.class);
        intent.putExtra("release", "LeShare");
        intent.putExtra("community", MyApplication.currentCommunityId);
        startActivityForResult(intent, OPEN_RELEASE_ACTIVITY_REQUEST_CODE);

    }

    @Event(R.id.tv_gift_badges)
    private void sendBadge(View v) {
        ServerApi.giftBadge(this, communityId, userId, handler);
    }

    @Event(R.id.tv_say_hello)
    private void talk(View v) {
        Intent intent = new Intent(this, LeShareTalkActivity.class);
        intent.putExtra("user", userDetails);
        intent.putExtra("userid", userId);
        intent.putExtra("nickname", nickname);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null && requestCode == OPEN_RELEASE_ACTIVITY_REQUEST_CODE) {
            String releaseState = data.getStringExtra("release_state");
            if ("release_successful".equals(releaseState)) {
                finish();

                Intent newIntent = new Intent(this, this.getClass());
                newIntent.putExtra("communityId", communityId);
                newIntent.putExtra("userId", userId);
                startActivity(newIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        communityId = bundle.getString("communityId");
        userId = bundle.getString("userId");
        nickname = bundle.getString("nickname");

        hideTitleIcons();
        isOwner = MyApplication.userResponse.bizobj.userid.equals(userId);
        if (isOwner) {/* 自己的主页*/
            sayHelloView.setVisibility(View.GONE);
            giftBadgesView.setVisibility(View.GONE);
        } else {/*别人的主页*/
            releaseView.setVisibility(View.GONE);
        }
        leftText.setText("返回");
        rightText.setText("");
        titleText.setText("他的乐享");
        nickNameView.setText(nickname == null ? "" : nickname);
        ServerApi.getUserLeshareDetails(this, communityId, userId, handler);

    }
}
