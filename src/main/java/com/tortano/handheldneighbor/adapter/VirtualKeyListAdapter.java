/*
 * Shows one list row per virtual key by pairing each VirtualKey record with the MDVirtualKey at
 * the same index, with a countdown or expiry date and a button that opens a popup with rename and
 * share actions. Rename and share open dialogs that call ServerApi with this adapter's handler.
 * The handler shows toasts, sends a WeChat webpage message through MyApplication.wxApi, or reloads
 * keys from the database. The share dialog's three pickers, their label arrays and the selected
 * indices live in fields that showShareDialog resets and PickerValueListener updates, so only one
 * share dialog should be active at a time.
 */
package com.tortano.handheldneighbor.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hzblzx.miaodou.sdk.MiaodouKeyAgent;
import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.VirtualKey;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.NumberPickerUtils;
import com.tortano.handheldneighbor.util.ThumbnailUtil;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.yahlj.yiyao.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.ex.DbException;

public class VirtualKeyListAdapter extends BaseAdapter
{
    /**
     * Host activity used for inflating layouts, toasts, resources and the window service; the
     * constructor fills virtualKeys only when this is a MainActivity.
     */
    Activity activity;
    /**
     * virtualKeys and keyList are read with the same index in getView and the dialogs, so they
     * must stay equal in length and order; reload rebuilds keyList from virtualKeys to keep that.
     */
    public List<VirtualKey> virtualKeys;
    public ArrayList<MDVirtualKey> keyList;
    /**
     * These are picker indices, not clock values: selectedDay 0 means today, selectedHour i means
     * hour label i, and selectedMinute i means i*10 minutes.
     */
    private int selectedHour = 0;
    private int selectedDay = 0;
    private int selectedMinute = 0;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker dayPicker;
    /**
     * 24小时
     */
    private String[] hourLabels;
    /**
     * 当天
     */
    private String[] todayHourLabels;
    /**
     * Minute labels step by tens; dayLabels holds only as many days as the key stays valid, at
     * most seven.
     */
    private String[] minuteLabels;
    private String[] dayLabels;

    /**
     * Receives ServerApi results for the share and rename requests started here; each handled case
     * closes the loading dialog shown before the request.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // SHARE_TO_WECHAT_FAIL and RENAME_KEY_FAIL both only close the loading dialog and
                // show the text carried in msg.obj, so that message must carry a non-null object.
                case ServerApi.SHARE_TO_WECHAT_FAIL:
                case ServerApi.RENAME_KEY_FAIL:
                    LoadingDialog.dismissDialog();
                    ToastUtils.getInstance(activity).show(msg.obj.toString());
                    break;
                // SHARE_TO_WECHAT_SUCCESSFUL expects msg.obj to be a map holding "key_url",
                // "key_time" and "key_name". "key_time" must have at least 14 characters, read as
                // yyyyMMddHHmmss.
                case ServerApi.SHARE_TO_WECHAT_SUCCESSFUL:
                    LoadingDialog.dismissDialog();
                    WXWebpageObject webpage = new WXWebpageObject();
                    android.support.v4.util.ArrayMap map = (android.support.v4.util.ArrayMap) msg.obj;
                    webpage.webpageUrl = (String) map.get("key_url");
                    WXMediaMessage wxMessage = new WXMediaMessage(webpage);
                    wxMessage.title = activity.getString(R.string.wx_msg_content);
                    String time = (String) map.get("key_time");
                    wxMessage.description = map.get("key_name") + "的访客钥匙，有效期至:" + time.substring(0, 4) + "年" +
                            time.substring(4, 6) + "月" + time.substring(6, 8) + "日" + time.substring(8, 10) + "时" +
                            time.substring(10, 12) + "分" + time.substring(12, 14) + "秒";
                    wxMessage.thumbData = ThumbnailUtil.bitmapToBytes(BitmapFactory.decodeResource(activity.getResources(),
                            R.mipmap.icon));
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The timestamp makes each request's transaction string distinct.
                    req.transaction = "webpage" + System.currentTimeMillis();
                    req.message = wxMessage;
                    MyApplication.wxApi.sendReq(req);
                    break;
                case ServerApi.RENAME_KEY_SUCCESSFUL:
                    ToastUtils.getInstance(activity).show
                            (activity.getString(R.string.modify_key_name_successful));
                    // reload re-reads keys from the database so the new name shows, and the
                    // loading dialog closes only after that.
                    reload();
                    LoadingDialog.dismissDialog();
                    break;
            }
        }
    };

    /**
     * When mActivity is not a MainActivity, virtualKeys stays null and getCount reports 0 until
     * reload fills it.
     */
    public VirtualKeyListAdapter(ArrayList<MDVirtualKey> mDVirtualKeyList, Activity mActivity) {
        keyList = mDVirtualKeyList;
        activity = mActivity;
        if (mActivity instanceof MainActivity) {
            MainActivity main = (MainActivity) mActivity;
            virtualKeys = main.virtualKeys;
        }
    }

    @Override
    public int getCount() {
        // The count comes from virtualKeys while getItem reads keyList, which relies on both lists
        // being index-aligned.
        return virtualKeys == null ? 0 : virtualKeys.size();
    }

    @Override
    public Object getItem(int position) {
        return keyList == null ? null : keyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View conView, ViewGroup parent) {
        // mKey supplies the name and the date text; vKey supplies the community name and the
        // deadline used for the countdown.
        final MDVirtualKey mKey = keyList.get(position);
        final VirtualKey vKey = virtualKeys.get(position);
        ViewHolder vh;
        View view = null;
        // Recycled rows reuse the ViewHolder stored in their tag instead of looking up child views
        // again.
        if (conView == null) {
            view = View.inflate(activity, R.layout.item_keylist, null);
            vh = new ViewHolder(view);
            view.setTag(vh);
        } else {
            view = conView;
            vh = (ViewHolder) view.getTag();
        }
        final View iconView = vh.icon;
        final ImageView iconImage = vh.icon;
        vh.title.setText(mKey.name);
        String time = mKey.time;
        vh.communityName.setText(vKey.communityName);
        // mKey.time must have at least 8 chars, read as yyyyMMdd; the countdown below may
        // overwrite this text.
        vh.date.setText(time.substring(0, 4) + "年" + time.substring(4, 6) + "月" + time.substring(6, 8) + "日");
        // A new listener is attached on every bind, so it sees this row's position and icon. The
        // same listener is also set on the popup's rename and share items, so one onClick
        // dispatches by view id, and pop keeps the popup it created so those items can dismiss it.
        vh.showButton.setOnClickListener(new View.OnClickListener() {
            private PopupWindow pop;

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    //更多
                    case R.id.ll_key_show:
                        View view = View.inflate(activity, R.layout.pop_key_show, null);
                        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                                , true);
                        view.findViewById(R.id.tv_pop_rename).setOnClickListener(this);
                        view.findViewById(R.id.tv_pop_share).setOnClickListener(this);
                        pop.setTouchable(true);
                        pop.setOutsideTouchable(true);
                        pop.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.transparent)));
                        // Measuring with UNSPECIFIED gives the popup's natural height before it is
                        // shown, which both the space check and showPopupAtView need.
                        view.measure(View
                                .MeasureSpec.makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED), View
                                .MeasureSpec.makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED));
                        LogUtils.logWithObjectTag(this, "view.getHeight:" + view.getMeasuredHeight()
                                + "getDownHeight()" + getSpaceBelow(iconImage));
                        // The margin is 120 px. With a screen height of 1920 and an icon top at
                        // 1500 (space 420), a 250 px popup needs more than 370, so it drops down;
                        // a 320 px popup needs 440, so it goes above.
                        if (getSpaceBelow(iconImage) > view.getMeasuredHeight() + 120) {
                            // The drop-down case turns the icon to 90 degrees and back to 0 on
                            // dismiss; the case above mirrors this with -90.
                            rotateViewForward(iconImage, 0, 90);
                            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    rotateViewBackward(iconImage, 90, 0);
                                }
                            });
                            pop.showAsDropDown(iconView);
                        } else {
                            LogUtils.logWithObjectTag(this, "left--start");
                            rotateViewBackward(iconImage, 0, -90);
                            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    rotateViewForward(iconImage, -90, 0);
                                }
                            });

                            showPopupAtView(iconView, pop);
                        }
                        break;
                    case R.id.tv_pop_rename:
                        pop.dismiss();
                        // position is the row bound when this listener was created.
                        showRenameDialog(position);
                        break;
                    case R.id.tv_pop_share:
                        pop.dismiss();
                        showShareDialog(position);
                        break;
                    default:
                        break;
                }
            }
        });
        // deadline is compared with currentTimeMillis, so it is in epoch milliseconds; a passed
        // deadline disables the row and sets vKey.expire to "2" in memory only.
        if (vKey.deadline - System.currentTimeMillis() <= 0) {
            vh.background.setEnabled(false);
            vh.showButton.setEnabled(false);
            vKey.expire = "2";//表示过期
            LogUtils.logWithObjectTag(VirtualKeyListAdapter.this, "deadline--------------");
        } else {
            vh.background.setEnabled(true);
            vh.showButton.setEnabled(true);
            // Integer division truncates. 50 hours left gives day 2 and "还剩2天"; 5 hours gives day
            // 0 and "还剩5小时". Under one hour, or 8 or more whole days, keeps the date text set
            // above.
            long hours = (vKey.deadline - System.currentTimeMillis()) / (1000 * 60 * 60);
            long day = hours / 24;
            if (day != 0 && day <= 7) {
                vh.date.setText("还剩" + day + "天");
            } else if (day == 0 && hours != 0) {
                vh.date.setText("还剩" + hours + "小时");
            }
        }
        return view;
    }

    /**
     * Caches a row's child views; it is built once per inflated row and stored as that row's tag.
     */
    public class ViewHolder {
        TextView title;
        TextView date;
        ViewGroup showButton;
        ImageView icon;
        TextView communityName;
        LinearLayout background;

        public ViewHolder(View view) {
            this.title = (TextView) view.findViewById(R.id.tv_title);
            this.date = (TextView) view.findViewById(R.id.tv_date);
            this.showButton = (ViewGroup) view.findViewById(R.id.ll_key_show);
            this.icon = (ImageView) view.findViewById(R.id.iv_key_show);
            this.communityName = (TextView) view.findViewById(R.id.tv_community_name);
            this.background = (LinearLayout) view.findViewById(R.id.ll_bg);
        }
    }

    /**
     * 在目标View上方显示popupwindow
     */
    @SuppressWarnings("deprecation")
    public void showPopupAtView(final View targetView, final PopupWindow pop) {
        // The popup's y is the target's top minus the content's measured height, so its bottom
        // edge meets the target's top; the content must have been measured first or the offset is
        // 0.
        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        LogUtils.logWithObjectTag(VirtualKeyListAdapter.this, "location:" + location[1] + " " + "pop.getHeight():" + pop
                .getHeight() + "  ContentView.getHeight():" + pop.getContentView().getMeasuredHeight());
        pop.showAtLocation(targetView, Gravity.NO_GRAVITY, location[0], location[1] - pop.getContentView()
                .getMeasuredHeight());
    }

    /**
     * 图片顺时针旋转90°动画
     */
    private void rotateViewForward(View view, float fromDegrees, float toDegrees) {
        // The pivot is the view's center, and fillAfter keeps the end angle, so the icon stays
        // turned until the opposite animation runs.
        Animation rAnim = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rAnim.setDuration(300);
        rAnim.setFillAfter(true);
        view.startAnimation(rAnim);
    }

    /**
     * 图片逆时针旋转90°动画
     */
    private void rotateViewBackward(View view, float fromDegrees, float toDegrees) {
        // Builds the same animation as rotateViewForward; the direction depends only on the angles
        // passed.
        Animation rAnim = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rAnim.setDuration(300);
        rAnim.setFillAfter(true);
        view.startAnimation(rAnim);
    }

    /**
     * 获取一个View底部离屏幕底部的距离
     *
     * @param view 目标View
     * @returns 距离, 单位px
     */
    public int getSpaceBelow(View view) {
        // loc[1] is the view's top edge in screen coordinates, so the result is screen height
        // minus that top, e.g. 1920 - 1500 = 420 px.
        int loc[] = new int[2];
        view.getLocationOnScreen(loc);
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int height = display.getHeight();//获取屏幕高度
        LogUtils.logWithObjectTag(VirtualKeyListAdapter.this, "height:" + height + " " + "location:" + loc[1]);
        LogUtils.logWithObjectTag(VirtualKeyListAdapter.this, height - loc[1] + "");
        return height - loc[1];
    }

    /**
     * 展示分享Dialog
     */
    @TargetApi(11)
    private void showShareDialog(final int position) {
        // Resetting stops a previous dialog's indices from carrying over to this key.
        selectedDay = 0;
        selectedHour = 0;
        selectedMinute = 0;
        final VirtualKey key = virtualKeys.get(position);
        dayLabels = buildDayLabels(key);
        // buildDayLabels returns null for an expired key after showing a toast, and then no dialog
        // opens.
        if (dayLabels != null) {
            hourLabels = new String[]{"1点", "2点", "3点", "4点", "5点", "6点", "7点", "8点", "9点", "10点", "11点",
                    "12点", "13点", "14点", "15点", "16点", "17点", "18点", "19点", "20点", "21点", "22点", "23点", "24点"};
            // The hour picker starts with today's remaining hours because the day picker starts on
            // index 0 (today).
            todayHourLabels = buildTodayHourLabels();
            minuteLabels = new String[]{"0分", "10分", "20分", "30分", "40分", "50分"};
            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(activity, R.style.Dialog_Fullscreen).create();
            View view = View.inflate(activity, R.layout.dialog_numberpick, null);
            dayPicker = (NumberPicker) view.findViewById(R.id.numberpicker);
            hourPicker = (NumberPicker) view.findViewById(R.id.numberpicker_h);
            minutePicker = (NumberPicker) view.findViewById(R.id.numberpicker_m);
            Button bt_ok = (Button) view.findViewById(R.id.bt_ok);
            Button bt_cancle = (Button) view.findViewById(R.id.bt_cancle);
            bt_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long current = System.currentTimeMillis();
                    if (selectedDay == 0) {
                        // For today, index i means i+1 hours from now, e.g. at 14:20 index 0 gives
                        // hour 15. The string is yyyyMMddHH, plus the minute index times ten ("00"
                        // for 0, "30" for 3), plus "00" seconds: 14 chars, as the handler parses.
                        long newcurrent = current + 1000 * 3600 * (selectedHour + 1);
                        Date endDate = new Date(newcurrent);
                        ServerApi.shareToWechat(activity, key.lock_id + "", key.keyName, new SimpleDateFormat("yyyyMMddHH")
                                .format(endDate) + (selectedMinute == 0 ? "00" : selectedMinute * 10) + "00", handler);
                    } else {
                        // For a later day, the date is now plus selectedDay days, and the hour is
                        // label index+1 padded to two digits, e.g. index 4 gives "05" and index 9
                        // gives "10".
                        long newcurrent = current + 1000 * 3600 * 24 * selectedDay;
                        ServerApi.shareToWechat(activity, key.lock_id + "", key.keyName, DateFormat.format("yyyyMMdd",
                                newcurrent).toString() + (selectedHour < 9 ? "0" + (selectedHour + 1) : (selectedHour + 1)) +
                                (selectedMinute == 0 ? "00" : selectedMinute * 10) + "00", handler);
                    }
                    // The loading dialog shown here is closed by the handler on success or
                    // failure.
                    if (dialog != null) {
                        dialog.dismiss();
                        LoadingDialog.showMessageDialog(activity, "正在分享");
                    }
                }
            });
            bt_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            PickerValueListener mPickerValueListener = new PickerValueListener();
            dayPicker.setOnValueChangedListener(mPickerValueListener);
            hourPicker.setOnValueChangedListener(mPickerValueListener);
            minutePicker.setOnValueChangedListener(mPickerValueListener);
            // The label arrays are in the same order as the picker array below: day, hour, minute.
            String[][] displayedValuesList = new String[][]{dayLabels, todayHourLabels, minuteLabels};
            NumberPickerUtils.initPickers(activity, new NumberPicker[]{dayPicker, hourPicker, minutePicker}, displayedValuesList);
            dialog.show();
            // The custom layout replaces the dialog window's content after show().
            Window window = dialog.getWindow();
            window.setContentView(view);
        }
    }

    /**
     * 构造当天剩余小时展示
     */
    private String[] buildTodayHourLabels() {
        SimpleDateFormat fm = new SimpleDateFormat("HH");
        Date now = new Date();
        String h = fm.format(now);
        // HH is 00-23, so hInDayStart is 1-24 and the labels run from the next hour to 24; at hour
        // 14 it yields 10 labels, 15点 through 24点.
        int hInDayStart = 24 - Integer.parseInt(h.toString());
        String[] newhourLabels = null;
        if (hInDayStart >= 0 && hInDayStart <= 24) {
            newhourLabels = new String[hInDayStart];
            for (int i = 0; i < newhourLabels.length; i++) {
                int hhInDay = Integer.parseInt(h.toString()) + i + 1;
                newhourLabels[i] = hhInDay + "点";
            }
        }
        return newhourLabels;
    }

    /**
     * 构造日期展示
     */
    private String[] buildDayLabels(VirtualKey key) {
        long current = System.currentTimeMillis();
        Double days = 0.00;
        int len = 0;
        String[] dayLabels = null;
        String[] allLabels = null;
        try {
            // Remaining time in fractional days, capped at 7.
            days = (key.deadline - current) / (24 * 3600 * 1000.00);
            if (days > 7) {
                days = 7.00;
            }
            dayLabels = new String[7];
            dayLabels[0] = "今天";
            dayLabels[1] = "明天";
            dayLabels[2] = "后天";
            if (days > 0) {
                // Partial days round up: 2.5 days gives 3 labels (今天, 明天, 后天), exactly 3.0 gives
                // 3, and 0.2 gives 1 (今天 only).
                int newDay = (int) days.doubleValue();
                if (days - newDay != 0) {
                    len = newDay + 1;
                } else {
                    len = newDay;
                }
                allLabels = new String[len];
            } else {
                ToastUtils.getInstance(activity).show(activity.getString(R.string.key_is_invalid));
                return null;
            }
            // Entries 3-6 are month-day dates i days from now; only the first len entries are
            // copied into the result.
            for (int i = 0; i < 7; i++) {
                if (i > 2) {
                    dayLabels[i] = DateFormat.format("MM月dd日", current + 24 * 3600 * 1000 * i).toString();
                }
            }
            for (int i = 0; i < allLabels.length; i++) {
                allLabels[i] = dayLabels[i];
            }
        } catch (Exception e) {
            // On an exception, whatever allLabels holds at that point is returned, which may be
            // null.
            e.printStackTrace();
        }
        return allLabels;
    }

    private final class PickerValueListener implements NumberPicker.OnValueChangeListener {
        @TargetApi(11)
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Dispatches by picker id; the values are indices into the displayed arrays.
            switch (picker.getId()) {
                case R.id.numberpicker:
                    // Changing the day resets the hour to index 0 and swaps the hour labels: today
                    // shows only the remaining hours, other days all 24. The max is lowered before
                    // switching to the shorter array and raised after switching to the longer one,
                    // so the labels never fall short of the range between calls. The minute
                    // selection is kept.
                    selectedDay = newVal;
                    selectedHour = 0;
                    if (newVal != 0) {
                        hourPicker.setDisplayedValues(hourLabels);
                        hourPicker.setMinValue(0);
                        hourPicker.setMaxValue(hourLabels.length - 1);
                        hourPicker.setValue(0);
                    } else {
                        hourPicker.setMaxValue(todayHourLabels.length - 1);
                        hourPicker.setDisplayedValues(todayHourLabels);
                        hourPicker.setMinValue(0);
                        hourPicker.setValue(0);
                    }
                    break;
                case R.id.numberpicker_h:
                    selectedHour = newVal;
                    break;
                case R.id.numberpicker_m:
                    selectedMinute = newVal;
                    break;
            }
        }
    }

    /**
     * 根据pid查找钥匙
     */
    public VirtualKey findKeyByPid(String pid) {
        // It returns null when no pid matches.
        MainActivity main = (MainActivity) activity;
        // Linear scan over virtualKeys; with duplicate pids the first match is returned.
        for (VirtualKey key : virtualKeys) {
            if (key.pid.equals(pid)) {
                return key;
            }
        }
        return null;
    }

    /**
     * 展示重命名Dialog
     */
    private void showRenameDialog(final int position) {
        // The dialog closes only when a name that is non-blank after trim is sent; a blank name
        // shows a toast and keeps the dialog open.
        View view = View.inflate(activity, R.layout.dialog_rename, null);
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.Dialog_Fullscreen);
        final android.support.v7.app.AlertDialog dialog = dialogBuilder.setView(view).create();
        final EditText nameInput = (EditText) view.findViewById(R.id.et_rename);
        Button enterButton = (Button) view.findViewById(R.id.bt_enter);
        Button cancelButton = (Button) view.findViewById(R.id.bt_cancle);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.getInstance(activity).show(activity.getString(R.string.key_name_cannot_empty));
                } else {
                    MDVirtualKey key = keyList.get(position);
                    // The MDVirtualKey at position supplies the pid that finds the matching
                    // VirtualKey record, which ServerApi.modifyKeyName receives along with the
                    // handler for the result.
                    ServerApi.modifyKeyName(activity, findKeyByPid(key.pid), name, handler);
                    dialog.dismiss();
                    LoadingDialog.showMessageDialog(activity, "修改中");
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 刷新界面,重新加载数据
     */
    public void reload() {
        try {
            // Keys are loaded for the current user's tel and ordered by lock_id. That fixes the
            // index order keyList is rebuilt from.
            virtualKeys = DatabaseHolder.db.selector(VirtualKey.class).where("userId", "=", MyApplication.userResponse
                    .bizobj.tel).orderBy("lock_id").findAll();
            // An empty result replaces all lists with empty ones rather than null, so getCount
            // returns 0 and MiaodouKeyAgent.keyList is cleared too.
            if (virtualKeys != null && virtualKeys.size() > 0) {
                keyList = VirtualKey.getMDVirtualKeys(activity, virtualKeys);
                // MiaodouKeyAgent.keyList is a static field, set to the same list instance this
                // adapter reads.
                MiaodouKeyAgent.keyList = keyList;
                notifyDataSetChanged();
            } else {
                virtualKeys = new ArrayList<VirtualKey>();
                MiaodouKeyAgent.keyList = new ArrayList<MDVirtualKey>();
                keyList = new ArrayList<MDVirtualKey>();
                notifyDataSetChanged();
            }

        } catch (DbException e) {
            // On a database error, the previous lists and MiaodouKeyAgent.keyList stay as they
            // were.
            e.printStackTrace();
        }
    }
}
