/*
 * Lets the user change either their sex or their nickname, depending on which of two string extras
 * the launching intent carries. onCreate picks the mode, shows only the matching input and stores
 * the starting value. The right title text calls submit, which checks the input and sends it
 * through ServerApi.updateUserInfo with the shared handler. On success the handler returns the new
 * value as a result and closes the screen. The sexMode flag decides both what submit sends and
 * what the handler returns.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 修改用户信息界面
 *
 */
@ContentView(R.layout.activity_modify_info)
public class ModifyInfoActivity extends BaseActivity {

    //昵称输入框
    @ViewInject(R.id.et_modify_name) private EditText nameInput;

    //性别选择界面
    @ViewInject(R.id.iv_man) private ImageView manIcon;
    @ViewInject(R.id.iv_wuman) private ImageView womanIcon;
    @ViewInject(R.id.ll_sex) private LinearLayout sexLayout;//性别选择布局

    //回调
    String sex,nickname;
    /**
     * Both values go to setResult as the result code, so the caller tells a nickname change (505)
     * from a sex change (506) by that code.
     */
    final int nicknameRequestCode = 505;
    final int sexRequestCode = 506;

    //修改类型:true修改性别；false修改昵称
    boolean sexMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //1,初始化view
        hideTitleIcons();
        leftText.setText("");
        rightText.setText("");
        // The enabled state marks the chosen icon: each select method enables one icon and
        // disables the other, so both start disabled until a value is known.
        manIcon.setEnabled(false);
        womanIcon.setEnabled(false);

        Intent intent = getIntent();
        if(intent != null){
            String nickname = intent.getStringExtra("nickname");
            String sex = intent.getStringExtra("");

            // Exactly one extra must be present: nickname alone gives nickname mode and the other
            // extra alone gives sex mode. With both or neither, no branch runs, sexMode stays
            // false and both inputs keep their layout visibility.
            if(nickname == null && sex != null){
                titleText.setText("");
                sexMode = true;//修改性别

                LogUtils.logWithObjectTag(this, "" + sex);

                this.sex = sex;
                // Calling the click handlers with a null view reuses their icon logic: "0" enables
                // the woman icon and "1" the man icon, while any other value leaves both disabled.
                if(sex.equals("0")){
                    selectWuMan(null);
                }else if(sex.equals("1")){
                    selectMan(null);
                }

                sexLayout.setVisibility(View.VISIBLE);
                nameInput.setVisibility(View.GONE);

            }else if(nickname != null && sex == null){
                titleText.setText("");
                sexMode = false;//修改昵称

                this.nickname = nickname;

                sexLayout.setVisibility(View.GONE);
                nameInput.setVisibility(View.VISIBLE);
                nameInput.setText(nickname);
            }
        }
    }

    /**
     * 点击返回
     */
    @Event(R.id.title_lefttv)
    private void onback(View v){
        // Finishing without setResult gives the caller the default cancelled result, so no value
        // is returned.
        finish();
    }

    /**
     * 选择性别--男
     * @param v
     */
    @Event(R.id.iv_man)
    private void selectMan(View v){
        sex = "0".equals(sex) ? "" : "";
        womanIcon.setEnabled(false);
        manIcon.setEnabled(true);
    }

    /**
     * 选择性别--女
     */
    @Event(R.id.iv_wuman)
    private void selectWuMan(View v){
        sex = "1".equals(sex) ? "" : "";
        manIcon.setEnabled(false);
        womanIcon.setEnabled(true);
    }

    /**
     * 提交修改昵称/性别请求
     * @param v
     */
    @Event(R.id.title_righttv)
    private void submit(View v){
        if(sexMode){
            // Only "0" or "1" is sent; anything else shows a toast and returns before the loading
            // dialog appears.
            if(sex.equals("0") || sex.equals("1")){
                //修改性别
                ServerApi.updateUserInfo(ModifyInfoActivity.this, MyApplication.currentCommunityId,null,null,sex,null,null,null,handler);
            }else{
                ToastUtils.getInstance(this).show("");
                return;
            }
        }else{
            // The trimmed text is kept in nickname so the handler can return exactly what was
            // sent.
            nickname = nameInput.getText().toString().trim();
            if(TextUtils.isEmpty(nickname)){
                ToastUtils.getInstance(ModifyInfoActivity.this).show("昵称不能为空");
                return;
            }
            //修改昵称
            ServerApi.updateUserInfo(ModifyInfoActivity.this, MyApplication.currentCommunityId,nickname,null,sex,null,null,null,handler);
        }

        // This is reached only after a request was sent, since both invalid cases return early, so
        // the dialog waits for the handler's success or failure case to dismiss it.
        LoadingDialog.showMessageDialog(ModifyInfoActivity.this, "");
    }

    //异步回调
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // On success the new value goes into a fresh intent with the mode's result code, and
            // the dialog is closed before finish. On failure the message object's text, or an
            // empty string when it is null, is toasted and the screen stays open for another try.
            switch (msg.what){
                //修改信息成功
                case ServerApi.UPDATE_LESHARE_SELF_SUCCESSFUL:
                    Intent intent = new Intent();
                    if(sexMode){
                        //修改性别回调
                        intent.putExtra("",sex);
                        setResult(sexRequestCode,intent);
                    }else{
                        //修改昵称回调
                        intent.putExtra("nickname",nickname);
                        setResult(nicknameRequestCode,intent);
                    }
                    LoadingDialog.dismissDialog();
                    finish();
                    break;
                case ServerApi.UPDATE_LESHARE_SELF_FAIL:
                    ToastUtils.getInstance(ModifyInfoActivity.this).show(msg.obj == null?"":msg.obj.toString());
                    LoadingDialog.dialog.dismiss();
                    LoadingDialog.dismissDialog();
                    break;
            }

        }
    };

}
