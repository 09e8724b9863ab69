/*
 * Edits the user's personal signature. onCreate fills the input from the "sign" extra and gives
 * the back icon and the right title text click listeners built around this activity. submit sends
 * the trimmed text through ServerApi.updateUserInfo and shows a loading dialog. The handler closes
 * the dialog and, on success, hands the new signature back to the caller and finishes.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_modify_sign)
public class ModifySignActivity extends BaseActivity {

    @ViewInject(R.id.et_name) private TextView signInput;
    private String sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftText.setVisibility(View.GONE);
        titleText.setText("修改个性签名");
        rightText.setText("");
        leftIcon.setVisibility(View.VISIBLE);
        leftIcon.setImageResource(R.drawable.back);
        leftIcon.setPadding(15,0,0,0);
        leftIcon.setOnClickListener(ModifySignClickListener.create(this));
        rightText.setOnClickListener(ModifySignDelegateClickListener.create(this));
        // Any exception while reading the extra or filling the input is swallowed, leaving the
        // input and sign as they were.
        try {
            String messagse = getIntent().getStringExtra("sign");
            signInput.setText(messagse);
            sign = messagse;
        }catch (Exception e){

        }
    }


    void onBack(View v){
        finish();
    }

    /**
     * 提交修改个性签名请求
     * @param v
     */
    void submit(View v){
        // No emptiness check is made, so a blank input is sent as an empty signature.
        sign = signInput.getText().toString().trim();
        ServerApi.updateUserInfo(ModifySignActivity.this, MyApplication.currentCommunityId,null,null,null,"",null,sign,handler);
        LoadingDialog.showMessageDialog(ModifySignActivity.this, "");
    }

    Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                //修改成功
                case ServerApi.UPDATE_LESHARE_SELF_SUCCESSFUL:
                    LoadingDialog.dismissDialog();

                    // The launching intent is reused as the result data, with the saved sign
                    // added, under result code 0.
                    Intent intent = getIntent();
                    intent.putExtra("sign",sign);
                    setResult(0,intent);

                    finish();
                    break;
                case ServerApi.UPDATE_LESHARE_SELF_FAIL:
                    ToastUtils.getInstance(ModifySignActivity.this).show(msg.obj.toString());
                    LoadingDialog.dismissDialog();
                    break;
                default:
                    break;
            }
        }
    };
}
