package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yahlj.yiyao.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_error)
public class ErrorActivity extends BaseActivity {

    @ViewInject(R.id.tv_msg)
    TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideTitleIcons();
        leftText.setText("返回");
        titleText.setText("错误");
        rightText.setText("");

        Intent intent = getIntent();
        if (intent != null) {
            String msg = intent.getStringExtra("msg");
            if (msg != null) {
                messageView.setText(msg);
            }
        }
    }

    @Event(R.id.title_lefttv)
    private void onBack(View v) {
        finish();
    }
}
