/*
 * Edits the signed-in user's profile: avatar, nickname, sex, birthday and signature. Initial
 * values come from intent extras, and getLeshareUserSimple then fills sex, birthday and building
 * through the Handler. Avatar and birthday changes are uploaded with ServerApi.updateUserInfo. The
 * Handler turns the reply into a toast, an optional saved photo URL and an activity result.
 * Nickname, sex and signature are edited in other activities, whose results onActivityResult
 * copies into the views and shared application state. The date picker writes the year, month and
 * day fields until confirm turns them into an eight-digit yyyyMMdd string.
 */
package com.tortano.handheldneighbor.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.xutils.common.util.FileUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import me.nereo.multi_image_selector.MultiImageSelector;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 修改用户信息
 */
@ContentView(R.layout.activity_update_info)
public class LeShareUpdataInfoActivity extends BaseActivity {
    /**
     * The avatar file picked in the gallery; set in handleGalleryResult.
     */
    private File imageFile;    //修改后的头像文件
    @ViewInject(R.id.tv_sex)
    private TextView sexText;
    @ViewInject(R.id.tv_birthday)
    private TextView birthdayText;
    @ViewInject(R.id.tv_build)
    private TextView buildText;
    @ViewInject(R.id.tv_sign)
    private TextView signText;
    @ViewInject(R.id.iv_head)
    private ImageView headImage;
    @ViewInject(R.id.tv_nickname)
    private TextView nicknameText;
    /**
     * Profile fields from the server, keyed by name, filled by the Handler before bindUserInfo
     * reads them.
     */
    private android.support.v4.util.ArrayMap<String, String> userInfoMap;
    public static final int REQUEST_CODE_MODIFY_HEAD = 500;
    public static final int REQUEST_CODE_RENAME = 501;
    public static final int REQUEST_CODE_RESEX = 502;
    public static final int REQUEST_CODE_MODIFY_SIGN = 503;

    /**
     * When true, a success message's obj is stored as the "photo" preference. Rename clears it so
     * its own success message, which has a null obj, writes no photo.
     */
    private boolean savePhotoFlag=true;
    private String nickname;
    private String headUrl;
    private String sex;
    /**
     * Either an eight-character yyyyMMdd string or empty.
     */
    private String birthday;

    /**
     * The date picker's current choice. Unlike DatePicker, month here is 1-based (1 to 12).
     */
    int year;
    int month;
    int day;

    @Event(R.id.iv_back)
    private void cancle(View view){
        finish();
    }

    @Event(R.id.rl_sign)
    private void modifySign(View view) {
        Intent intent = new Intent(LeShareUpdataInfoActivity.this, ModifySignActivity.class);
        // The current signature is passed on only if one exists, so the sign editor starts with
        // it.
        if (MyApplication.neighborUserInfo.intro != null) {
            intent.putExtra("sign", MyApplication.neighborUserInfo.intro);
        }
        startActivityForResult(intent, REQUEST_CODE_MODIFY_SIGN);
    }


    @Event(R.id.ll_head)
    private void openPhotosGallay(View view) {
        // Picks exactly one image, with taking a photo allowed; the result comes back under
        // REQUEST_CODE_MODIFY_HEAD.
        MultiImageSelector.create()
                // 是否显示调用相机拍照
                .showCamera(true)
                // 最大图片选择数
                .count(1)
                .single()
                .start(this, REQUEST_CODE_MODIFY_HEAD);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ServerApi.UPDATE_LESHARE_SELF_SUCCESSFUL:
                    ToastUtils.getInstance(LeShareUpdataInfoActivity.this).show(getString(R.string.update_successful));
                    if (savePhotoFlag) {
                       // The server reply's obj is taken as the new avatar URL and saved under
                       // "photo".
                       String headUrl=(String) msg.obj;
                       prefs.edit().putString("photo", headUrl).apply();
                    }
                    // Returns result code 0 with an "update_state" extra so the caller can tell
                    // that something changed; the activity itself stays open.
                    Intent intent = getIntent();
                    intent.putExtra("update_state", "update_state");
                    setResult(0, intent);
                    LoadingDialog.dismissDialog();
                    break;
                case ServerApi.GET_LESHARE_USER_SIMPLE_SUCCESSFUL:
                    userInfoMap = (android.support.v4.util.ArrayMap<String, String>) msg.obj;
                    bindUserInfo();
                    break;
                case ServerApi.GET_LESHARE_USER_SIMPLE_FAIL:
                case ServerApi.UPDATE_LESHARE_SELF_FAIL:
                    // Both failure codes end the loading dialog as well, so an upload error does
                    // not leave it spinning.
                    ToastUtils.getInstance(LeShareUpdataInfoActivity.this).show(msg.obj.toString());
                    LoadingDialog.dismissDialog();
                    break;
            }
        }
    };

    /**
     * Uses the first selected path, previews it at once and shows a loading dialog. Files larger
     * than 307200 bytes (300 KiB) are handed to FileCallback through an Observable that is
     * subscribed on the IO scheduler and observed on the main thread. Smaller files are uploaded
     * directly with the photo flag set.
     */
    private void handleGalleryResult(Intent data) {
        if (data != null && data.getStringArrayListExtra("select_result") != null) {
            List<String> tempImagePaths = data.getStringArrayListExtra("select_result");
            imageFile=new File(tempImagePaths.get(0));
            if (imageFile!=null) {
                org.xutils.x.image().bind(headImage, imageFile.getPath(), ImageUtils.headOptions);
            }
            LoadingDialog.showMessageDialog(LeShareUpdataInfoActivity.this, "");
            final String content = "";
            if (imageFile!=null&& FileUtil.getFileOrDirSize(imageFile)>307200) {
                Observable.just(imageFile).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(FileCallback.create(LeShareUpdataInfoActivity.this, content));
            } else {
                savePhotoFlag = true;
                ServerApi.updateUserInfo(LeShareUpdataInfoActivity.this, MyApplication.currentCommunityId, null, "", "", content, imageFile, null, handler);
            }
        }
    }

    /**
     * Fills the views from userInfoMap. The birthday arrives as epoch milliseconds; a missing
     * value or the literal string "null" clears the display and sets birthday to empty.
     */
    private void bindUserInfo() {
        sex = userInfoMap.get("");
        if (!TextUtils.isEmpty(sex)) {
            if ("0".equals(sex)) {
                sexText.setText("");
            } else if ("1".equals(sex)) {
                sexText.setText("");
            }
        }
        String birthdayMillis = userInfoMap.get("birthday");
        if (!TextUtils.isEmpty(birthdayMillis) && !"null".equals(birthdayMillis)) {
            // Long.parseLong throws on non-numeric text, so this value must be digits only.
            birthdayText.setText(DateFormat.format("", Long.parseLong(birthdayMillis)));
            birthday = DateFormat.format("", Long.parseLong(birthdayMillis)).toString();
        } else {
            birthdayText.setText("");
            birthday = "";
        }
        String buildName = userInfoMap.get("build_name");
        // The building name is shown only when the server sent one.
        if (!TextUtils.isEmpty(buildName)) {
            buildText.setText(buildName);
        }
    }


    @Event(R.id.ll_nickname)
    private void reName(View view) {
        Intent intent = new Intent(LeShareUpdataInfoActivity.this, ModifyInfoActivity.class);
        // The current nickname is passed so the editor opens with it; the new one comes back under
        // REQUEST_CODE_RENAME.
        intent.putExtra("nickname", nickname);
        startActivityForResult(intent, REQUEST_CODE_RENAME);
    }

    @Event(R.id.ll_sex)
    private void reSex(View view) {
        Intent intent = new Intent(LeShareUpdataInfoActivity.this, ModifyInfoActivity.class);
        intent.putExtra("", sex);
        startActivityForResult(intent, REQUEST_CODE_RESEX);
    }

    @Event(R.id.ll_birthday)
    private void selectBirthday(View v) {
        // Builds a title-less dialog around a DatePicker, with confirm and cancel handlers that
        // are given this dialog.
        final Dialog dialog = new Dialog(this);
        View customDlg = View.inflate(this, R.layout.dialog_select_birthday, null);
        final DatePicker tp = (DatePicker) customDlg.findViewById(R.id.tp_time);
        TextView confirm = (TextView) customDlg.findViewById(R.id.tv_ok);
        TextView cancel = (TextView) customDlg.findViewById(R.id.tv_cancle);
        confirm.setOnClickListener(DialogActionClickListener.create(LeShareUpdataInfoActivity.this, dialog));
        cancel.setOnClickListener(DismissDialogClickListener.create(dialog));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(customDlg);

        // Defaults to 1 January 1990; DatePicker months are 0-based, so 0 is January.
        int year = 1990;
        int month = 0;
        int day = 1;
        // Parses a stored yyyyMMdd value, for example "19851207" gives year 1985, month 11, day 7.
        // Anything that is not exactly eight characters is reset to empty.
        if (birthday != null && birthday.length() == 8) {
            year = Integer.parseInt(birthday.substring(0,4));
            month = Integer.parseInt(birthday.substring(4,6))-1;
            day = Integer.parseInt(birthday.substring(6,8));
        } else {
            birthday = "";
        }
        tp.init(year, month, day, DateChangedListener.create(LeShareUpdataInfoActivity.this));
        // Seeds the year, month and day fields with the starting date, so confirming without
        // touching the picker still sends that date.
        setBirthdayDate(tp, year, month, day);
        tp.setCalendarViewShown(false);

        dialog.show();

    }

    /**
     * Returns a listener that forwards each picker change to setBirthdayDate.
     */
    DatePicker.OnDateChangedListener onDateChanged() {
        return new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                LeShareUpdataInfoActivity.this.setBirthdayDate(view, year, monthOfYear, dayOfMonth);
            }
        };
    }

    /**
     * Converts DatePicker's 0-based month to 1 to 12; onBirthdayConfirmed relies on this when it
     * pads the month.
     */
    void setBirthdayDate(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear + 1;
        this.day = dayOfMonth;
    }

    View.OnClickListener dismissDialog(final Dialog dialog) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
    }

    View.OnClickListener onBirthdayConfirmed(final Dialog dialog) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeShareUpdataInfoActivity.this.onBirthdayConfirmed(dialog, v);
            }
        };
    }

    /**
     * Zero-pads month and day into yyyyMMdd: year 1985, month 3, day 7 gives "19850307". The
     * upload happens only when the result is exactly eight characters, which needs a four-digit
     * year.
     */
    void onBirthdayConfirmed(Dialog dialog, View v) {
        dialog.dismiss();
        birthday = ""
                + year + (month>=10? month : "0" +month) + (day>=10? day : "0" + day);
        LogUtils.logWithObjectTag(this, "birthday:\t"+birthday + "\tyear:month:day\t"+year + ":"+month+":"+day);

        if (!TextUtils.isEmpty(birthday) && birthday.length() == 8) {
            birthdayText.setText(birthday.substring(0,4) + "" + birthday.substring(4,6) + "" + birthday.substring(6,8) + "");
            // Sends only the birthday; the other profile arguments are null.
            ServerApi.updateUserInfo(LeShareUpdataInfoActivity.this, MyApplication.currentCommunityId, null, birthday, null, null, null, null, handler);
        }
    }

    /**
     * Decodes the source image and writes a compressed JPEG at quality 90 under a timestamped name
     * in an updateImage folder on external storage, then uploads it with the photo flag set. If a
     * plain file sits where the folder should be, it is deleted and the folder is created.
     */
    void saveAndUploadPhoto(String path, File sourceImageFile) {
        Bitmap mBitmap = BitmapFactory.decodeFile(sourceImageFile.getPath());
        File updateImageFilePath = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name) + "/updateImage");
        if (!updateImageFilePath.exists()) {
            updateImageFilePath.mkdirs();
        }
        if (updateImageFilePath.isFile()) {
            updateImageFilePath.delete();
            updateImageFilePath.mkdirs();
        }

        File file = new File(updateImageFilePath.getPath() + "/image" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            // String.valueOf turns a null exception message into "null", so the failure branch's
            // obj.toString call always has a non-null value.
            handler.obtainMessage(ServerApi.UPDATE_LESHARE_SELF_FAIL, String.valueOf(e.getMessage())).sendToTarget();
            return;
        }
        Bitmap bitmap = ImageUtils.compressBitmap(mBitmap);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        savePhotoFlag = true;
        ServerApi.updateUserInfo(LeShareUpdataInfoActivity.this, MyApplication.currentCommunityId, null, null, null, path, file, null, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result without data is ignored, including a cancelled picker or editor.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_MODIFY_HEAD:
                handleGalleryResult(data);
                break;
            case REQUEST_CODE_RENAME:
                //若修改姓名成功，则刷新。
                String nickName = data.getStringExtra("nickname");
                if (nickName != null) nicknameText.setText(nickName);

                // The nickname is updated in the field and the preferences here; there is no
                // server call in this branch.
                nickname = nickName;
                //设置这张没有保存头像
                savePhotoFlag = false;
                // The success message is sent by hand so the caller gets the same "update_state"
                // result as after a server update; because savePhotoFlag is false, no photo URL is
                // written.
                prefs.edit().putString("nickname", nickName).apply();

                //按更新成功处理，设置返回结果。
                handler.sendEmptyMessage(ServerApi.UPDATE_LESHARE_SELF_SUCCESSFUL);

                break;
            case REQUEST_CODE_RESEX:
                //若修改性别成功，则刷新。
                String sex = data.getStringExtra("");
                if (sex != null) sexText.setText(sex.equals("0")? "" : "");
                this.sex = sex;
                // Written into the shared user object so other screens see the new value without
                // reloading.
                MyApplication.userResponse.bizobj.sex = sex;

                break;
            case REQUEST_CODE_MODIFY_SIGN:
                String intro = data.getStringExtra("sign");
                // The new signature goes into the shared neighbour info, which modifySign passes
                // to the editor next time.
                signText.setText(intro);
                MyApplication.neighborUserInfo.intro = intro;
                break;
        }
    }

    /**
     * activity启动时的初始化操作
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftText.setText("");
        titleText.setText("");
        rightText.setVisibility(View.GONE);
        Intent intent = getIntent();
        nickname = intent.getStringExtra("nickname");
        headUrl = intent.getStringExtra("head");
        // Sex, nickname and avatar URL are shown from the intent at once; the birthday stays empty
        // until the server reply reaches bindUserInfo.
        sex = intent.getStringExtra("");
        if ("0".equals(sex)) sexText.setText("");
        else if ("1".equals(sex)) sexText.setText("");
        if (!TextUtils.isEmpty(nickname)) nicknameText.setText(nickname);
        if (!TextUtils.isEmpty(headUrl)) org.xutils.x.image().bind(headImage, headUrl, ImageUtils.headOptions);
        birthdayText.setText("");
        birthday = "";
        // Asks for the signed-in user's profile in the current community; the reply arrives as
        // GET_LESHARE_USER_SIMPLE_SUCCESSFUL or _FAIL.
        ServerApi.getLeshareUserSimple(LeShareUpdataInfoActivity.this, MyApplication.currentCommunityId, MyApplication.userResponse.bizobj.userid, handler);

        // The signature is shown only when the shared neighbour info has been loaded.
        if (MyApplication.neighborUserInfo!=null) {
            signText.setText(MyApplication.neighborUserInfo.intro);
        }
    }
}
