/*
 * Gives every screen the same set-up in onCreate: it opens the shared preferences, installs the
 * custom title bar, and injects the layout, annotated fields and events through xUtils. It then
 * looks up the title-bar views into public fields and registers the activity in ActivityStack,
 * which onDestroy undoes. UnReadMessageActivity, WebActivity and WelcomeActivity call
 * super.onCreate before they touch prefs or the title fields. logout clears the login flag that
 * WelcomeActivity checks for auto-login.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tb.emoji.Emoji;
import com.tb.emoji.FaceFragment;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.service.GetMessageService;
import com.tortano.handheldneighbor.util.ActivityStack;
import com.yahlj.yiyao.R;

import org.xutils.DbManager;
import org.xutils.x;

/**
 * 所有界面的基类: 配置文件, 标题栏, 注入
 */
public class BaseActivity extends AppCompatActivity implements FaceFragment.OnEmojiActionListener {
    public SharedPreferences prefs;

    public TextView titleText;
    public TextView leftText;
    public TextView rightText;
    public ImageView leftIcon;
    public ImageView communityIcon;
    public ImageView moreCommunityIcon;
    public ImageView redDotIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass reads its settings from the same private file, named by app_config_file.
        prefs = getSharedPreferences(getString(R.string.app_config_file), Context.MODE_PRIVATE);

        // 标题栏要在注入之前装好, @Event 才能找到标题栏上的控件
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is used without a check, so each activity's theme must provide an
        // action bar.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.title_bar);

        x.view().inject(this);

        // These lookups find views in the custom title bar, so they must come after setCustomView.
        // Each field stays null until this point.
        titleText = (TextView) findViewById(R.id.title_titletv);
        leftText = (TextView) findViewById(R.id.title_lefttv);
        rightText = (TextView) findViewById(R.id.title_righttv);
        leftIcon = (ImageView) findViewById(R.id.iv_back);
        communityIcon = (ImageView) findViewById(R.id.title_communityicon);
        moreCommunityIcon = (ImageView) findViewById(R.id.title_morecommunityicon);
        redDotIcon = (ImageView) findViewById(R.id.title_reddot);

        // Pairs with removeActivity in onDestroy, so the stack holds only activities that have not
        // yet been destroyed.
        ActivityStack.getInstance().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    public void hideTitleIcons() {
        leftIcon.setVisibility(View.GONE);
        communityIcon.setVisibility(View.GONE);
        moreCommunityIcon.setVisibility(View.GONE);
        redDotIcon.setVisibility(View.GONE);
    }

    public void hideTitleTexts() {
        leftText.setVisibility(View.GONE);
        rightText.setVisibility(View.GONE);
    }

    public void hideActionBar() {
        getSupportActionBar().hide();
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Opens the shared database: DatabaseHolder opens it when the class is first used.
     */
    public void initDb() {
        DbManager db = DatabaseHolder.db;
    }

    /**
     * Ends the session; the saved phone and password stay for the login form.
     */
    public void logout() {
        // WelcomeActivity auto-logs in only when this flag is true, so clearing it sends the next
        // launch to LoginActivity.
        prefs.edit().putBoolean(getString(R.string.sp_save_islogin), false).apply();
        stopService(new Intent(this, GetMessageService.class));
    }

    /**
     * Empty unless a subclass overrides it.
     */
    @Override
    public void onEmojiSelected(Emoji emoji) {
    }

    @Override
    public void onDeleteClicked() {
    }
}
