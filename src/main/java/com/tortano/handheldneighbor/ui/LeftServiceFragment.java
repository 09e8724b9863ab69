/*
 * Shows a grid of life services with an ad pager as its header, filled first from the local
 * database and then from the server, and mirrors the summed tip counts in the activity's tvNum
 * badge. onViewCreated builds the header, loads cached services, starts the refresh spinner and
 * requests the server list. The handler takes the reply, updates the list and binds the adapter.
 * onStart reloads the cached list ordered by position. The adapter, the badge logic and the
 * item-click handler all read the shared services list, so any reassignment must be followed by
 * notifyDataSetChanged.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.bean.ADbean;
import com.tortano.handheldneighbor.bean.LifeServiceBean;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ScreenUtils;
import com.tortano.handheldneighbor.view.HeaderGridView;
import com.tortano.handheldneighbor.view.ScrollViewPager;
import com.tortano.handheldneighbor.view.SuperSwipeRefreshLayout;
import com.yahlj.yiyao.R;

import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_left_service)
public class LeftServiceFragment extends BaseFragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener, SuperSwipeRefreshLayout.OnPullRefreshListener {

    @ViewInject(R.id.gv_service)
    private HeaderGridView gridView;
    private MainActivity activity;
    /**
     * Null until a database load or a server reply sets it. getCount and updateTipBadge accept
     * null, while getItem, getView and onItemClick assume it is non-null.
     */
    List<LifeServiceBean> services;
    @ViewInject(R.id.srl_service)
    private SuperSwipeRefreshLayout refreshLayout;
    /**
     * Created in onViewCreated, and setupActionBar relies on it already existing when it fills it
     * with ads.
     */
    private ScrollViewPager adPager;


    /**
     * Sums tip_num over all services: a total of 1 to 3 is shown as digits, 0 hides the badge, and
     * any other total shows an ellipsis. For example, tips 1, 0 and 2 show "3", and tips 2 and 2
     * give 4, which shows the ellipsis. A null or empty list hides the badge.
     */
    private void updateTipBadge() {
        if (services != null && services.size()>0) {
            int sum = 0;
            for (LifeServiceBean lifeServiceBean : services) {
                sum += lifeServiceBean.tip_num;
            }

            if (sum>0 && sum<4){
                activity.tvNum.setText(""+sum);
                activity.tvNum.setVisibility(View.VISIBLE);
            }else if(sum==0){
                activity.tvNum.setVisibility(View.GONE);
            }else {
                activity.tvNum.setText("···");
                activity.tvNum.setVisibility(View.VISIBLE);
            }
        } else {
            activity.tvNum.setVisibility(View.GONE);
        }

    }

    private void bindGridAdapter() {
        gridView.setAdapter(adapter);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Replies
     * from ServerApi.getLifeServiceList arrive here, and msg.what tells success from failure.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case ServerApi.GET_LIFE_SERVICE_SUCCESSFUL :
                    refreshLayout.setRefreshing(false);
                    // Refilling the existing list keeps the object the adapter already reads. When
                    // nothing was cached, the reply list itself becomes services.
                    if(services!=null){
                        services.clear();
                        services.addAll((List<LifeServiceBean>) msg.obj);
                    }else {
                        services = (List<LifeServiceBean>) msg.obj;
                    }
                    updateTipBadge();
                    adapter.notifyDataSetChanged();
                    // Setting the adapter here covers the case where the cached load in
                    // onViewCreated found nothing and never set it.
                    bindGridAdapter();
                    break;
                case ServerApi.GET_LIFE_SERVICE_FAIL :
                    // Either message stops the spinner, but only GET_LIFE_SERVICE_SUCCESSFUL
                    // changes the list or the badges.
                    refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    /**
     * Each cell shows an icon, a name and its own tip badge, using the same 1–3, 0 and ellipsis
     * rule as updateTipBadge.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Null services count as an empty grid, so the adapter can be asked for its count
            // before any data arrives.
            return services==null ? 0 : services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ServiceViewHolder holder;
            // Recycled cells carry their ServiceViewHolder as a tag, so the view lookups run only
            // once per inflated cell.
            if(convertView == null){
                convertView = View.inflate(activity, R.layout.item_lifeservice, null);
                holder = new ServiceViewHolder(convertView,activity);
                convertView.setTag(holder);
            }else {
                holder = (ServiceViewHolder) convertView.getTag();
            }

            LifeServiceBean bean = services.get(position);
            x.image().bind(holder.iconView, bean.img_url, ImageUtils.headOptions);
            holder.nameView.setText(bean.cname);

            if(bean.tip_num>0 && bean.tip_num < 4){
                holder.countView.setText(String.valueOf(bean.tip_num));
                holder.countView.setVisibility(View.VISIBLE);
            }else if(bean.tip_num==0){
                holder.countView.setVisibility(View.GONE);
            }else {
                holder.countView.setText("···");
                holder.countView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    };

    public static class ServiceViewHolder{
        public View rootView;
        public ImageView iconView;
        public TextView nameView;
        public TextView countView;

        public ServiceViewHolder(View view,Context context){
            this.rootView = view;
            this.iconView = (ImageView) view.findViewById(R.id.iv_icon);
            this.nameView = (TextView) view.findViewById(R.id.tv_text);
            this.countView = (TextView) view.findViewById(R.id.tv_num);
            // Cell height is a third of the screen width minus 6, using integer division: a
            // 1080-pixel width gives 354-pixel cells.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, ScreenUtils.getScreenWidth(context)/3-6));
        }
    }


    /**
     * 加载广告数据
     */
    private void loadAdRecommend() {
        // Ads come from database rows whose position column equals "2". If a DbException occurs,
        // the trace is printed and null goes to setAdapterRec.
        List<ADbean> adBeans = null;
        try {
            adBeans = DatabaseHolder.db.selector(ADbean.class).where("position", "=", "2").findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }

        adPager.setAdapterRec(adBeans);
    }

    /**
     * Neither pull-distance nor pull-enable events are used. Only onRefresh starts any work.
     */
    @Override
    public void onPullDistance(int distance) {

    }

    @Override
    public void onRefresh() {
        // A pull reloads the list from the server, and the same handler stops the spinner when the
        // reply comes back.
        ServerApi.getLifeServiceList(activity, handler);
    }

    @Override
    public void onPullEnable(boolean enable) {

    }

    /**
     * Reloads the ads and resets the shared activity toolbar for this tab. moreCommunityIcon is
     * null-checked, but the other toolbar views are assumed to exist.
     */
    @Override
    public void setupActionBar() {

        loadAdRecommend();
        if(activity.moreCommunityIcon!=null){
            activity.moreCommunityIcon.setVisibility(View.GONE);
        }
        activity.titleText.setText(R.string.life_service);
        activity.communityIcon.setVisibility(View.GONE);
        activity.rightText.setText("");
        activity.rightText.setVisibility(View.GONE);
        activity.rightText.setOnClickListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast fails unless the hosting activity is a MainActivity.
        activity = (MainActivity) getActivity();
        adPager = new ScrollViewPager(activity);
        // The ad header is 40% of the screen width tall: 432 pixels on a 1080-pixel-wide screen.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(ScreenUtils.getScreenWidth(getContext())*0.4));
        adPager.setLayoutParams(params);
        gridView.addHeaderView(adPager);

        try {
            services = DatabaseHolder.db.selector(LifeServiceBean.class).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        // The badge and adapter are set here only if the cached query returned a list. Otherwise
        // the success message binds the adapter.
        if(services!=null){
            updateTipBadge();
            gridView.setAdapter(adapter);
        }
        refreshLayout.setOnPullRefreshListener(this);
        // The spinner stays on until the handler receives GET_LIFE_SERVICE_SUCCESSFUL or
        // GET_LIFE_SERVICE_FAIL.
        refreshLayout.setRefreshing(true);
        // With a non-null root, inflate attaches the layout to the new FrameLayout and returns
        // that FrameLayout, so the wrapper becomes the refresh header.
        refreshLayout.setHeaderView(getActivity().getLayoutInflater().inflate(R.layout.layout_refresh_header, new FrameLayout(getActivity())));

        ServerApi.getLifeServiceList(activity, handler);

    }

    @Event(value = R.id.gv_service, type = AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // the first grid row holds the ad header
        int pos = position-3;
        LogUtils.logWithObjectTag(this, "grideView position" + pos);
        // The header row takes three positions, so tapping position 5 opens services.get(2).
        LifeServiceBean data = services.get(pos);
        String communityid = activity.prefs.getString("current_communityid", "");
        // Requires a logged-in user, because MyApplication.userResponse and its bizobj are read
        // without null checks.
        String token = MyApplication.userResponse.bizobj.token;
        // updateUrl gets the saved community id (an empty string when unset) and the token before
        // data.url is handed to WebActivity.
        data.updateUrl(communityid, token);
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", data.url);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The list is reloaded sorted by position, unlike the unsorted load in onViewCreated.
            // This replaces the reference the adapter reads.
            services = DatabaseHolder.db.selector(LifeServiceBean.class).orderBy("position").findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        // The grid is told to reread the new reference. If the query threw, services keeps its
        // previous value.
        adapter.notifyDataSetChanged();
        updateTipBadge();
        LogUtils.logWithObjectTag(this, "onStart------------------");
    }
}
