/*
 * Backs an expandable list of door-open records grouped by date: each OpenDoorRecordsDate is a
 * group, and its records list supplies the children. Group and child ids are their positions. The
 * public editMode flag makes each group row show either an expand icon or a checkbox, and each
 * checkbox writes straight into its date's check field, so callers read selections from dateList.
 * Views come from ViewCache on the recycled convertView, and every override logs its call through
 * LogUtils.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.bean.OpenDoorRecordsDate;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ViewCache;
import com.yahlj.yiyao.R;

import java.util.List;

public class OpenDoorRecordAdapter extends BaseExpandableListAdapter {
    public List<OpenDoorRecordsDate> dateList;
    private LayoutInflater inflater;

    /**
     * This flag is read on each getGroupView call, so a change shows only once the list redraws
     * its group rows.
     */
    public boolean editMode = false;

    public OpenDoorRecordAdapter(Context context,List<OpenDoorRecordsDate> records) {
        this.dateList = records;
        // records must be non-null, since its size is read for the log here.
        LogUtils.logWithObjectTag(this, "recordDates.size():" + records.size());
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        LogUtils.logWithObjectTag(this, "getChild is invoke");
        return dateList.get(groupPosition).records.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        LogUtils.logWithObjectTag(this, "getChildId is invoke");
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LogUtils.logWithObjectTag(this, "getChildView is invoke");
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_records_child, null);
        }

        TextView fromText = ViewCache.findCachedView(convertView, R.id.open_records_child_item_name);
        TextView timeText = ViewCache.findCachedView(convertView, R.id.open_records_child_item_time);
        RelativeLayout layout = ViewCache.findCachedView(convertView, R.id.rl_group);

        // startTime holds epoch milliseconds as a string, and only hour and minute are shown
        // because the date already titles the group.
        OpenDoorRecord record = dateList.get(groupPosition).records.get(childPosition);
        if (record != null) {
            fromText.setText(record.lockName);
            timeText.setText(DateFormat.format("HH:mm", Long.parseLong(record.startTime)));
        }
        //最后一个子项使用底部背景，其余子项背景为白色
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            // With three records the child at index 2 gets the bottom shape and indexes 0 and 1
            // get plain white; both cases are set because rows move between positions.
            layout.setBackgroundResource(R.drawable.shape_white_record_child_bg_last);
        } else {
            layout.setBackgroundColor(Color.WHITE);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        LogUtils.logWithObjectTag(this, "getChildrenCount is invoke");
        return dateList.get(groupPosition).records.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        LogUtils.logWithObjectTag(this, "getGroup is invoke" + dateList.size());
        return dateList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        LogUtils.logWithObjectTag(this, "getGroupCount is invoke");
        return dateList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        LogUtils.logWithObjectTag(this, "getGroupId is invoke");
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LogUtils.logWithObjectTag(this, "getGroupView is invoke");
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_records_parent, null);
        }
        ImageView icon = ViewCache.findCachedView(convertView, R.id.open_records_parent_item_icon);

        final TextView titleText = ViewCache.findCachedView(convertView, R.id.open_records_parent_item_title);
        final CheckBox checkBox = ViewCache.findCachedView(convertView, R.id.cb_ischecked);
        LinearLayout layout = ViewCache.findCachedView(convertView, R.id.ll_group);

        // The icon and the background both follow the expanded state, and the open and closed
        // states use separate background shapes.
        if (isExpanded) {
            icon.setImageResource(R.drawable.record_ic_less);
            layout.setBackgroundResource(R.drawable.shape_hui_record_bg_open);
        } else {
            icon.setImageResource(R.drawable.record_ic_plus);
            layout.setBackgroundResource(R.drawable.shape_hui_record_bg);
         }

        final OpenDoorRecordsDate date = dateList.get(groupPosition);
        if (date != null) {
            String dateStr = date.date;
            // Only the first 11 characters of the date string become the title; a shorter string
            // leaves the title as it was set before.
            if (dateStr.length() >= 11) {
                titleText.setText(dateStr.substring(0,11));
            }
        }
        //编辑模式下显示复选框，点击分组切换选中状态
        if (editMode) {
            icon.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);
            // In edit mode the group row takes the click itself, so a tap flips the checkbox
            // instead of expanding the group.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        } else{
            icon.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.INVISIBLE);
            // A recycled row drops the edit-mode listener, so taps reach the list and expand the day.
            layout.setOnClickListener(null);
            layout.setClickable(false);
        }
        // The listener is replaced before setChecked, so restoring this group's state writes only
        // into this date. With the order reversed, a recycled checkbox would push the value into
        // the date it showed before.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                date.check = isChecked;
            }
        });
        checkBox.setChecked(date.check);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        LogUtils.logWithObjectTag(this, "hasStableIds is invoke");
        // Ids are positions and shift when dateList changes, so false tells the list not to rely
        // on them.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        LogUtils.logWithObjectTag(this, "isChildSelectable is invoke");
        // Children report as selectable, so the list passes child clicks on to its listener.
        return true;
    }
}
