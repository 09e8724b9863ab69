/*
 * Lets the user pick a building, then a unit, then a room inside the community passed in by the
 * launching Intent, and submit an application with a name and a note. Each load method sends a
 * request through ServerApi with this activity's handler. The handler receives the result map and
 * opens a wheel picker over it. The picker's listener calls onOptionSelected, which stores the
 * chosen name and id and clears the levels below it. The ids chosen so far feed the next load call
 * and finally submit, whose success closes both this screen and the community selection screen.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.ActivityStack;
import com.tortano.handheldneighbor.util.DensityUtil;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import java.util.ArrayList;
import java.util.Set;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_select_build)
public class SelectBuildActivity extends BaseActivity {

    @ViewInject(R.id.tv_community)
    private TextView tvCommunity;

    @ViewInject(R.id.tv_build)
    private TextView tvBuild;

    @ViewInject(R.id.tv_units)
    private TextView tvUnits;

    @ViewInject(R.id.tv_room)
    private TextView tvRoom;

    @ViewInject(R.id.tv_submit)
    private TextView tvSubmit;

    @ViewInject(R.id.et_name)
    private EditText etName;

    @ViewInject(R.id.et_more)
    private EditText etMore;

    private String communityName = "";
    private String buildName;
    private String unitName;
    private String roomName;

    @ViewInject(R.id.iv_build)
    private ImageView ivBuild;

    @ViewInject(R.id.iv_unit)
    private ImageView ivUnit;

    @ViewInject(R.id.iv_room)
    private ImageView ivRoom;

    @ViewInject(R.id.ll_build)
    private LinearLayout llBuild;

    @ViewInject(R.id.ll_unit)
    private LinearLayout llUnit;

    @ViewInject(R.id.ll_room)
    private LinearLayout llRoom;

    /**
     * Id-to-name maps from the last successful building, unit and room requests; showOptions turns
     * each one into a picker.
     */
    private ArrayMap<String, String> buildMap;
    private ArrayMap<String, String> unitMap;
    private ArrayMap<String, String> roomMap;
    private String communityId = "";
    /**
     * Ids of the current choices, kept as strings and parsed with Integer.valueOf before each
     * follow-up request; onOptionSelected sets the lower ones to empty strings when a higher level
     * changes.
     */
    private String buildId;
    private String unitId;
    private String roomId;
    /**
     * Only one picker is in use at a time: the load methods and showOptions first check that it is
     * not showing, so taps while a wheel is open do nothing.
     */
    private com.airsaid.pickerviewlibrary.OptionsPickerView<String> picker;

    /**
     * Reads the community from the Intent and shows its name in the field and the title. It then
     * restyles the back icon, turns the three arrow icons and wires the click listeners.
     */
    private void initView() {
        tvSubmit.setOnClickListener(SelectBuildSubmitListener.create(this));

        Intent intent = getIntent();
        if (intent != null) {
            communityId = intent.getStringExtra("");
            communityName = intent.getStringExtra("name");
        }

        tvCommunity.setText(communityName);
        titleText.setText(communityName);
        hideTitleTexts();
        leftIcon.setImageResource(R.drawable.back);
        // The back icon is sized 18 x 22 dp, vertically centred, with an 8 dp left margin and 4 dp
        // left padding; dpToPx converts each value to pixels for the screen density.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(this, 18.0F),
                DensityUtil.dpToPx(this, 22.0F));
        layoutParams.setMargins(DensityUtil.dpToPx(this, 8.0F), 0, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftIcon.setLayoutParams(layoutParams);
        leftIcon.setPadding(DensityUtil.dpToPx(this, 4.0F), 0, 0, 0);
        communityIcon.setVisibility(View.GONE);
        leftIcon.setOnClickListener(SelectBuildCancelListener.create(this));


        // A 1 ms rotation with fill-after leaves each arrow drawn turned by 180 degrees from its
        // start.
        rotateView(ivBuild, 1, 0, 180);
        rotateView(ivUnit, 1, 0, 180);
        rotateView(ivRoom, 1, 0, 180);

        llBuild.setOnClickListener(SelectBuildConfirmListener.create(this));
        llUnit.setOnClickListener(SelectBuildPickerListener.create(this));
        llRoom.setOnClickListener(SelectBuildCityListener.create(this));

    }

    /**
     * Receives ServerApi results on the thread that created the activity; msg.what selects the
     * case, and msg.obj carries either the result map or an error text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ServerApi.GET_BUILDS_COMPLETE:
                    // The level code 0 tells showOptions, and through it onOptionSelected, that
                    // the choice is a building; units use 1 and rooms 2.
                    buildMap = (ArrayMap<String, String>) msg.obj;
                    showOptions(buildMap, tvBuild, 0);
                    break;
                case ServerApi.GET_BUILDS_FAILD:
                case ServerApi.GET_UNITS_FAILD:
                case ServerApi.APPLY_COMMUNITY_REQUEST_FAIL:
                case ServerApi.GET_ROOM_FAIL:
                    // Appending an empty string turns the error object into text, giving "null"
                    // when none came; the loading dialog is dismissed for every failure, including
                    // the list requests.
                    ToastUtils.getInstance(SelectBuildActivity.this).show(msg.obj + "");
                    LoadingDialog.dismissDialog();
                    break;

                case ServerApi.GET_UNITS_COMPLETE:
                    unitMap = (ArrayMap<String, String>) msg.obj;
                    showOptions(unitMap, tvUnits, 1);
                    break;

                case ServerApi.APPLY_COMMUNITY_REQUEST_SUCCESSFUL:
                    // submitted: close the community selection as well
                    ToastUtils.getInstance(SelectBuildActivity.this).show("");
                    LoadingDialog.dismissDialog();
                    ActivityStack.getInstance().finishActivityByClass(SelectCommunityActivity.class);
                    finish();
                    break;
                case ServerApi.GET_ROOM_COMPLETE:
                    roomMap = (ArrayMap<String, String>) msg.obj;
                    showOptions(roomMap, tvRoom, 2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens a cyclic wheel picker over the map's names for level _which, or shows a toast when the
     * map is null or empty. Keys and values are copied into two lists in the same iteration order,
     * so index i of both lists describes one option. For {"12":"A","15":"B"} the lists are
     * ["12","15"] and ["A","B"], and picking row 1 yields name B with id 15.
     */
    private void showOptions(ArrayMap<String, String> mapParam, TextView _textView, final int _which) {
        if (picker == null || !picker.isShowing()) {
            if (mapParam != null && mapParam.size() > 0) {
                // Both text fields lose the keyboard so it does not cover the picker.
                hideKeyboard(etName);
                hideKeyboard(etMore);
                // picker
                Set<String> keys = mapParam.keySet();
                final ArrayList<String> optionsKeyList = new ArrayList<>(keys);
                final ArrayList<String> optionsVals = new ArrayList<>();
                for (int i = 0; i < optionsKeyList.size(); i++) {
                    optionsVals.add(mapParam.get(optionsKeyList.get(i)));
                }
                picker = new com.airsaid.pickerviewlibrary.OptionsPickerView<>(this);
                picker.setPicker(optionsVals);
                picker.setCyclic(true);
                picker.setCancelText("");
                picker.setCancelTextColor(getResources().getColor(R.color.blue_shen));
                picker.setSubmitText("");
                picker.setSubmitTextColor(getResources().getColor(R.color.blue_shen));
                // The listener gets names first and ids second, the order in which
                // onOptionSelected reads them, plus the field to update and the level code.
                picker.setOnOptionsSelectListener(
                        SelectBuildTimePickListener.create(this, optionsVals, optionsKeyList, _textView, _which));
                picker.show();
            } else {
                String msg = "";
                switch (_which) {
                    case 0:
                        msg += "" + "";
                        break;
                    case 1:
                        msg += "" + "";
                        break;
                    case 2:
                        msg += "" + "";
                        break;
                }
                ToastUtils.getInstance(SelectBuildActivity.this).show(msg);
            }
        }
    }

    /**
     * Rotates the view about its own centre from fromRotate to toRotate degrees over duration
     * milliseconds; setFillAfter keeps the final angle instead of snapping back when the animation
     * ends.
     */
    private void rotateView(View view, long duration, int fromRotate, int toRotate) {
        RotateAnimation mAnimation = new RotateAnimation(fromRotate, toRotate, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setDuration(duration);
        mAnimation.setFillAfter(true);
        view.startAnimation(mAnimation);
    }

    /**
     * Requests the buildings of the current community; the result comes back as
     * GET_BUILDS_COMPLETE or GET_BUILDS_FAILD. The View argument is not used.
     */
    void loadBuildings(View view) {
        if (picker == null || !picker.isShowing()) {
            ServerApi.getBuildsList(SelectBuildActivity.this, Integer.valueOf(communityId), handler);
        }
    }

    /**
     * Requests the units of the chosen building. Before a building is picked buildId is null, so
     * Integer.valueOf throws NumberFormatException; it is caught and a toast is shown instead of
     * sending the request.
     */
    final void loadUnits(View view) {
        if (picker == null || !picker.isShowing()) {
            try {
                ServerApi.getUnitsList(SelectBuildActivity.this, Integer.valueOf(buildId), handler);
            } catch (NumberFormatException e) {
                ToastUtils.getInstance(SelectBuildActivity.this).show("");
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern for rooms. unitId is null before any unit is picked and an empty string after a
     * new building resets it. Either value makes Integer.valueOf throw, so no request is sent and
     * a toast is shown.
     */
    final void loadRooms(View view) {
        if (picker == null || !picker.isShowing()) {
            try {
                ServerApi.getRoomList(SelectBuildActivity.this, Integer.valueOf(unitId), handler);
            } catch (NumberFormatException e) {
                ToastUtils.getInstance(SelectBuildActivity.this).show("");
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a picker choice: _pos indexes the parallel name and id lists, and option2 and
     * option3 are not used. Choosing a higher level clears the texts, names and ids of every level
     * below it, because a unit or room of the old building does not belong to the new one. Picking
     * a new building after a room was chosen empties both unit and room.
     */
    void onOptionSelected(ArrayList<String> optionNameList, ArrayList<String> optionIdList, TextView _textView, int _which, int _pos, int option2, int option3) {
        String optionName = optionNameList.get(_pos);
        String optionId = optionIdList.get(_pos);
        _textView.setText(optionName);
        switch (_which) {
            case 0:
                buildName = optionName;
                buildId = optionId;
                tvUnits.setText("");
                unitName = "";
                unitId = "";
                tvRoom.setText("");
                roomName = "";
                roomId = "";
                break;
            case 1:
                unitName = optionName;
                unitId = optionId;
                tvRoom.setText("");
                roomName = "";
                roomId = "";
                break;
            case 2:
                roomName = optionName;
                roomId = optionId;
                break;
            default:
                break;
        }
    }

    void goBack(View view) {
        finish();
    }

    /**
     * Sends the trimmed nickname and note with the community, building, unit and room ids as they
     * stand. The loading dialog stays up until the handler gets APPLY_COMMUNITY_REQUEST_SUCCESSFUL
     * or APPLY_COMMUNITY_REQUEST_FAIL.
     */
    final void submit(View view) {
        String nicheng = etName.getText().toString().trim();
        String more = etMore.getText().toString().trim();
        LoadingDialog.showMessageDialog(SelectBuildActivity.this, "");
        ServerApi.submitCommunity(SelectBuildActivity.this, nicheng, more, communityId,buildId,unitId,roomId, handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView uses the injected views and the title widgets, so it runs after super.onCreate.
        initView();
    }
}
