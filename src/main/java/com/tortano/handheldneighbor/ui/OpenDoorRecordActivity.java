/*
 * Shows the logged-in user's door-open records whose open_result is "1" from the local database,
 * grouped by day in an expandable list. loadRecords queries the rows, formats each start time,
 * files the row into the group for its day and sets a new adapter; it runs at start and again
 * after deletions. The right title text toggles edit mode, kept both in editMode and
 * adapter.editMode. Leaving edit mode deletes every record of each group whose check flag is set
 * and then reloads.
 */
package com.tortano.handheldneighbor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.OpenDoorRecordAdapter;
import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.bean.OpenDoorRecordsDate;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 开门记录界面
 *
 */
@ContentView(R.layout.activity_opendoor_records)
public class OpenDoorRecordActivity extends BaseActivity {

    //列表
    @ViewInject(R.id.lv_opendate) private ExpandableListView listView;
    private OpenDoorRecordAdapter adapter;

    //数据
    private List<OpenDoorRecord> records;
    private List<OpenDoorRecordsDate> dateGroups;

    //是否是编辑模式
    boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //1,初始化view
        titleText.setText("");
        leftText.setText("");
        rightText.setText("");
        leftIcon.setVisibility(View.GONE);
        editMode = false;
        communityIcon.setVisibility(View.GONE);
        //1,加载数据
        loadRecords();
    }

    private void loadRecords(){
        try {
        	records = DatabaseHolder.db.selector(OpenDoorRecord.class).findAll();
            // Keeps records with open_result "1" and compares another column to the logged-in
            // user's id, ordered by start_time; a database error is printed.
            records = DatabaseHolder.db.selector(OpenDoorRecord.class).where("open_result", "=", "1").and("", "=", MyApplication.userResponse.bizobj.userid).or("","=","").orderBy("start_time",true).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        
        // With no records a toast is shown. An existing adapter, as after deleting the last rows,
        // is replaced by one over an empty group list, while on first load no adapter is set at
        // all.
        if(records == null || records.size() <= 0 ){
        	ToastUtils.getInstance(OpenDoorRecordActivity.this).show(getString(R.string.no_records));
        	if(adapter != null){
        		listView.setAdapter(adapter = new OpenDoorRecordAdapter(OpenDoorRecordActivity.this,dateGroups = new ArrayList<OpenDoorRecordsDate>()));
        	}
        	return;
        }
        //加载成功则先创建数据
        dateGroups = new ArrayList<OpenDoorRecordsDate>();
        for (OpenDoorRecord r : records) {
            //1,将开门记录和时间对应
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH:mm");
            // startTime must hold a millisecond count as decimal text; the result looks like
            // yyyy年MM月dd日HH:mm.
            String startTime = sdf.format(new Date(Long.parseLong(r.startTime))).toString();

            //2,将时间分组时先查找是否存在该组
            boolean isExist = false;//该分组是否存在

            for (int i = 0;i<dateGroups.size();i++) {
                OpenDoorRecordsDate date = dateGroups.get(i);
                // The first 11 characters are the yyyy年MM月dd日 part, so records on one day share a
                // group whatever their HH:mm. A group keeps the full string of the record that
                // created it, and groups appear in the order their first records came.
                if(date.date.substring(0,11).equals(startTime.substring(0,11))){
                    //存在则将其存进来
                    date.records.add(r);
                    isExist = true;
                    break;
                }
            }

            //3,若没查找到该组则创建新的组
            if(!isExist) {
                OpenDoorRecordsDate date = new OpenDoorRecordsDate();
                date.date = startTime;
                date.records = new ArrayList<OpenDoorRecord>();
                date.records.add(r);

                //保存到列表中
                dateGroups.add(date);
            }
        }

        //创建适配器
        adapter = new OpenDoorRecordAdapter(this,dateGroups);
        listView.setAdapter(adapter);

    }

    /**
     * 按钮点击
     */
    @Event({R.id.title_lefttv,R.id.title_righttv,R.id.title_communityicon})
    private void onClick(View v){
        switch (v.getId()){
            //返回
            case R.id.title_lefttv:
                finish();
                break;
            // 编辑
            case R.id.title_righttv:
                if(editMode){
                    // Each record of a checked group is deleted by record_id one at a time; a
                    // failed delete is printed and the loop goes on.
                    for (OpenDoorRecordsDate date : dateGroups) {
                        if(date.check){
                            //选择全部，直接删除数据库
                            LogUtils.logWithObjectTag(this,"onclick record check =="+date.check);
                            if(date.records != null && date.records.size()>0){
                                for (OpenDoorRecord r : date.records) {
                                    WhereBuilder wb = WhereBuilder.b("record_id","=",r.record_id);
                                    try {
                                        DatabaseHolder.db.delete(OpenDoorRecord.class,wb);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    rightText.setText("");
                    adapter.editMode = false;
                    adapter.notifyDataSetChanged();

                    // Reloading rebuilds the groups and the adapter from what is left in the
                    // database.
                    loadRecords();
                }else{
                    rightText.setText("");
                    // With no adapter, as when there were no records on first load, the break
                    // skips the toggle below, so edit mode stays off.
                    if(adapter == null){
                        break;
                    }
                    adapter.editMode = true;
                    adapter.notifyDataSetChanged();
                }
                editMode = !editMode;
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // In edit mode the first back press only leaves it and deletes nothing.
        if(adapter != null){
            if(adapter.editMode){
                adapter.editMode = false;
                adapter.notifyDataSetChanged();
                editMode = false;
                return;
            }
        }
        super.onBackPressed();
    }
}
