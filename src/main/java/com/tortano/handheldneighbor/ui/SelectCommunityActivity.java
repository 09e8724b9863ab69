/*
 * Offers two ways to choose a community: tags for the user's own communities and a searchable list
 * of all communities. onCreate starts both requests at once, and a shared handler fills each view
 * as its result arrives. The loading dialog closes only after both requests have succeeded.
 * Picking a tag makes that community current in MyApplication and the preferences and closes the
 * screen; picking a list row opens SelectBuildActivity for that community. The search box does not
 * filter the data; it redraws the list so that rows whose names do not match are collapsed.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_select_community)
public class SelectCommunityActivity extends BaseActivity {

    @ViewInject(R.id.tfl_my_community)
    private TagFlowLayout tflMyCommunity;

    @ViewInject(R.id.ll_my_community)
    private LinearLayout llMyCommunity;

    @ViewInject(R.id.lv_community)
    private ListView lvCommunity;

    @ViewInject(R.id.et_seach)
    private EditText etSearch;
    /**
     * Null until the community list arrives; the search watcher checks for that before refreshing.
     */
    private BaseAdapter adapter;
    @ViewInject(R.id.tv_cancle)
    private TextView tvCancel;


    /**
     * Either failure closes the dialog at once. Each success sets its own flag and closes the
     * dialog only when the other request has also succeeded, since the two replies can arrive in
     * any order.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ServerApi.GET_MY_COMMUNITY_SUCCESSFUL:// my communities loaded
                    showMyCommunities(msg);
                    myCommunitiesLoaded = true;
                    if (myCommunitiesLoaded && communityListLoaded) {
                        LoadingDialog.dismissDialog();
                    }
                    break;

                case ServerApi.GET_MY_COMMUNITY_FAIL:// request failed
                case ServerApi.GET_COMMUNITY_FAILD:
                    ToastUtils.getInstance(SelectCommunityActivity.this).show(msg.obj + "");
                    LoadingDialog.dismissDialog();
                    break;
                case ServerApi.GET_COMMUNITY_COMPLETE:// community list loaded
                    showCommunityList(msg);
                    communityListLoaded = true;
                    if (myCommunitiesLoaded && communityListLoaded) {
                        LoadingDialog.dismissDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Splits the id-to-name map into two lists in one pass, so position i in both lists refers to
     * the same community; the adapter and the click listener share these lists. A null result
     * shows a toast and leaves the list as it was.
     */
    private void showCommunityList(Message msg) {
        if (msg.obj != null) {
            ArrayMap<String, String> communityMap = (ArrayMap<String, String>) msg.obj;
            final ArrayList<String> ids = new ArrayList<>();
            final ArrayList<String> names = new ArrayList<>();
            for (Map.Entry<String, String> entry : communityMap.entrySet()) {
                ids.add(entry.getKey());
                names.add(entry.getValue());
            }

            adapter = new BaseAdapter() {

                @Override
                public int getCount() {
                    return ids.size();
                }

                @Override
                public Object getItem(int position) {
                    return names.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    CommunityHolder holder;
                    // Reused rows keep their holder in the view tag, so findViewById runs once per
                    // inflated row.
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.item_community_select, parent, false);
                        holder = new CommunityHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (CommunityHolder) convertView.getTag();
                    }
                    holder.nameView.setText(names.get(position));
                    // rows not matching the search text are collapsed
                    String seach = etSearch.getText().toString().trim();
                    // The match is a case-sensitive contains on the trimmed search text. For names
                    // ["Sun Garden", "Lake View"] and search "Lake", row 0 gets a height of 1 px
                    // and row 1 wraps its content. Collapsing rows instead of removing them keeps
                    // positions unchanged, so a click still indexes ids and names correctly.
                    if (TextUtils.isEmpty(seach) || names.get(position).contains(seach)) {
                        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    } else {
                        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    }
                    return convertView;
                }
            };

            lvCommunity.setAdapter(adapter);
            lvCommunity.setOnItemClickListener(
                    SelectCommunityItemClickListener.create(SelectCommunityActivity.this, ids, names));

        } else {
            ToastUtils.getInstance(SelectCommunityActivity.this).show("\u5c0f\u533a\u5217\u8868\u4e3a\u7a7a");
        }
    }

    /**
     * Fills the tag layout with the user's communities from a JSONArray. Entries that are not JSON
     * objects are logged and skipped, so jsonObjs can be shorter than the array. The section is
     * made visible only when the array is non-empty.
     */
    private void showMyCommunities(final Message msg) {
        final JSONArray myCommunities = (JSONArray) msg.obj;
        final ArrayList<JSONObject> jsonObjs = new ArrayList<>();
        for (int i = 0; i < myCommunities.length(); i++) {
            try {
                jsonObjs.add(myCommunities.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (myCommunities.length() != 0) {
            llMyCommunity.setVisibility(View.VISIBLE);

            final TagAdapter<JSONObject> tagAdapter = new TagAdapter<JSONObject>
                    (jsonObjs) {

                @Override
                public View getView(FlowLayout parent, int position, JSONObject json) {
                    // A missing cname is logged and leaves the tag with the layout's default text.
                    TextView tv = (TextView) getLayoutInflater().inflate(R.layout.item_my_community, parent, false);
                    try {
                        tv.setText(json.getString("cname"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return tv;
                }
            };

            // The selection listener gets the same jsonObjs list that the adapter draws, so a
            // selected position maps straight to its JSON object.
            tflMyCommunity.setOnSelectListener(
                    SelectCommunityTagListener.create(SelectCommunityActivity.this, jsonObjs, tagAdapter));
            tflMyCommunity.setAdapter(tagAdapter);

            // preselect the current community
            for (int i = 0; i < jsonObjs.size(); i++) {
                JSONObject jo = jsonObjs.get(i);
                try {
                    String communityid = jo.getString("communityid");
                    // A match needs a non-empty current id; every tag whose communityid equals it
                    // is marked, after the adapter has been set.
                    if (!TextUtils.isEmpty(MyApplication.currentCommunityId) && MyApplication.currentCommunityId.equals(communityid)) {
                        tagAdapter.setSelectedList(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Set by the handler when each of the two initial requests succeeds; both must be true before
     * the dialog closes.
     */
    public boolean myCommunitiesLoaded = false;
    public boolean communityListLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both requests start before the dialog is shown and run side by side; the handler closes
        // the dialog.
        ServerApi.getMyCommunity(SelectCommunityActivity.this, handler);
        ServerApi.getCommunityList(SelectCommunityActivity.this, handler);

        LoadingDialog.showMessageDialog(SelectCommunityActivity.this, "");
        addSearchListener();
        tvCancel.setOnClickListener(SelectCommunityClickListener.create(this));
    }

    /**
     * Each text change asks the adapter to redraw, which re-runs getView and recomputes every
     * row's height against the new search text.
     */
    private void addSearchListener() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }

        });
    }

    void onCancelClick(View view) {
        finish();
    }

    /**
     * Handles a change in the tag selection; an empty set closes the screen without changing
     * anything. Otherwise the first position in the set picks the JSON object. Its communityid
     * becomes MyApplication.currentCommunityId and, together with its cname, is saved under
     * current_communityid and current_community_name; apply writes in the background. A
     * JSONException leaves the screen open, and the selection is cleared in both outcomes.
     */
    void onMyCommunitySelected(ArrayList<JSONObject> jsonObjs, TagAdapter<JSONObject> tagAdapter, Set<Integer> selectedPositions) {
        if (selectedPositions.size() <= 0) {
            finish();
        } else {
            try {
                int pos = (int) selectedPositions.toArray()[0];
                JSONObject jsonObject = jsonObjs.get(pos);
                String communityid = jsonObject.getString("communityid");
                MyApplication.currentCommunityId = communityid;
                prefs.edit().putString("current_communityid", communityid).putString("current_community_name", jsonObject.getString("cname")).apply();
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tagAdapter.setSelectedList(new ArraySet<Integer>());
        }
    }

    /**
     * Starts SelectBuildActivity with the clicked row's id and name as extras, which its initView
     * reads back. This screen stays open until SelectBuildActivity finishes it after a successful
     * submit.
     */
    void onCommunityItemClick(ArrayList<String> ids, ArrayList<String> names, AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(SelectCommunityActivity.this, SelectBuildActivity.class);
        intent.putExtra("", ids.get(position));
        intent.putExtra("name", names.get(position));
        startActivity(intent);
    }

    /**
     * Caches the name TextView of one list row.
     */
    public static class CommunityHolder {
        public View itemView;
        public TextView nameView;

        public CommunityHolder(View itemView) {
            this.itemView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.tv_community_name);
        }
    }
}
