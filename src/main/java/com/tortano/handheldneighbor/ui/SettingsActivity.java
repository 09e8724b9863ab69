/*
 * Shows four on/off settings in a list and saves each one to SharedPreferences when its row is
 * tapped, plus back and exit actions. titles, prefKeys and switchStates are parallel lists: one
 * row position indexes all three, so they must keep the same length and order. Exit closes this
 * screen and MainActivity and opens LoginActivity.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.util.ActivityStack;
import com.yahlj.yiyao.R;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_settings)
public class SettingsActivity extends BaseActivity {
    @ViewInject(R.id.lv_settings)
    public ListView settingsList;

    public ArrayList<String> titles;
    public ArrayList<Boolean> switchStates;
    public ArrayList<String> prefKeys;

    @Event(R.id.rl_back)
    private void onBack(View view) {
        finish();
    }

    @Event(R.id.btn_exit)
    private void onExit(View view) {
        finish();
        ActivityStack.getInstance().finishActivityByClass(MainActivity.class);
        startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
    }

    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.lv_settings)
    private void onSetting(AdapterView<?> parent, View view, int position, long id) {
        // Flips the tapped row's state, so true at position 2 becomes false; removing it and
        // re-adding at the same index replaces it in place. The list is then redrawn, and the
        // matching key is written with commit, which saves synchronously.
        Boolean newState = !switchStates.get(position);
        switchStates.remove(position);
        switchStates.add(position, newState);
        adapter.notifyDataSetChanged();
        prefs.edit().putBoolean(prefKeys.get(position), newState).commit();
    }

    private void initData() {
        titles = new ArrayList<>();
        switchStates = new ArrayList<>();
        prefKeys = new ArrayList<>();

        titles.add("");
        titles.add("");
        titles.add("");
        titles.add("");

        prefKeys.add(getString(R.string.sp_switch_push));
        prefKeys.add(getString(R.string.sp_switch_music));
        prefKeys.add(getString(R.string.sp_switch_yaoyiyao));
        prefKeys.add(getString(R.string.sp_switch_zhendong));

        // Each setting defaults to true when its key has never been saved.
        switchStates.add(prefs.getBoolean(prefKeys.get(0), true));
        switchStates.add(prefs.getBoolean(prefKeys.get(1), true));
        switchStates.add(prefs.getBoolean(prefKeys.get(2), true));
        switchStates.add(prefs.getBoolean(prefKeys.get(3), true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftText.setText("");
        titleText.setText("");
        rightText.setText("");
        initData();
        // The adapter's getCount reads titles, which is null until initData runs, so initData must
        // come before setAdapter.
        settingsList.setAdapter(adapter);
    }

    /**
     * Created when the activity is constructed, before onCreate; it reads the lists only once it
     * is attached to the list view.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SettingsHolder holder;
            if (convertView == null) {
                convertView = View.inflate(SettingsActivity.this, R.layout.item_settings, null);
                holder = new SettingsHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SettingsHolder) convertView.getTag();
            }

            holder.nameView.setText(titles.get(position));
            // The saved state is shown by enabling or disabling the switch image.
            holder.stateSwitch.setEnabled(switchStates.get(position));
            return convertView;
        }
    };

    public static class SettingsHolder {
        public View itemView;
        public ImageView stateSwitch;
        public TextView nameView;

        public SettingsHolder(View itemView) {
            this.itemView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.tv_setting_name);
            stateSwitch = (ImageView) itemView.findViewById(R.id.iv_state);
        }
    }
}
