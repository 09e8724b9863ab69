/*
 * Composes and publishes a post of text plus pictures in "Neighbor" or "LeShare" mode, taken from
 * the "release" extra along with a "community" extra. adapter.imagePaths is the shared state.
 * Picked pictures are compressed with Luban and inserted before its trailing "native_add"
 * placeholder. In LeShare mode an earlier entry is loaded first, and its picture URLs and ids are
 * kept in picZipList and picIdList. Publishing strips the placeholder and sends the paths. LeShare
 * mode instead sends URLs it already knows as ids and uploads only local files. The handler
 * reports results, restores the placeholder on failure, and on success finishes with a
 * "release_state" result and clears the compression caches.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.yahlj.yiyao.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.shaohui.advancedluban.Luban;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import com.tortano.handheldneighbor.adapter.ImageGridAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

@ContentView(R.layout.activity_release_posts)
public class ReleaseActivity extends BaseActivity {

    /**
     * Trimmed length of the content, recomputed after every edit and shown as a count out of 800.
     */
    public int wordCount;

    private ArrayList<String> picZipList;
    private ArrayList<String> picIdList;

    private ImageGridAdapter adapter;


    @ViewInject(R.id.et_posts_content)
    private EditText contentEdit;

    @ViewInject(R.id.gv_photos)
    private GridView photoGrid;

    private String releaseType;// Neighbor or LeShare

    @ViewInject(R.id.tv_words_num)
    private TextView wordCountView;

    public String community;//小区名

    public static final int COMPRESSION_START = 10001;
    public static final int COMPRESSION_END = 10002;


    /**
     * "enjoy_pic_list" must be present, because the loop iterates it without a null check.
     */
    private void fillEnjoyData(android.support.v4.util.ArrayMap<String, Object> enjoyMap) {

        String content = (String) enjoyMap.get("enjoy_content");

        contentEdit.setText(content);

        //取图片列表
        ArrayList<android.support.v4.util.ArrayMap<String, Object>> picList =
                (ArrayList<android.support.v4.util.ArrayMap<String, Object>>) enjoyMap.get("enjoy_pic_list");
        // Index i of picZipList matches index i of picIdList only when every picture map has both
        // "pic_zip" and "id"; a map missing one key shifts the pairing that publishWithPhotos
        // relies on.
        picZipList = new ArrayList<String>();
        picIdList = new ArrayList<>();
        for (android.support.v4.util.ArrayMap<String, Object> picMap : picList) {
            String tempPicZip = (String) picMap.get("pic_zip");
            if (tempPicZip != null) {
                picZipList.add(tempPicZip);
            }

            String tempPicId = (String) picMap.get("id");
            if (tempPicId != null) {
                picIdList.add(tempPicId);
            }

        }

        // imagePaths must be non-empty here. The placeholder is taken off so the loaded URLs are
        // appended before ensureAddButton runs.
        if ("native_add".equals(adapter.imagePaths.get(adapter.imagePaths.size() - 1))) {
            adapter.imagePaths.remove(adapter.imagePaths.size() - 1);
        }
        adapter.imagePaths.addAll(picZipList);
        adapter.ensureAddButton();
    }

    /*
     *  leshare 提交
     */

    private void publishWithPhotos(String content, String community, List<String> paths) {

        /*
         * 网络获取的图片（以http://开始的）只需要把图片id作为参数传给服务端，
         * 本地添加的图片路径单独传给发布接口
         */
        ArrayList<String> uploadPaths = new ArrayList<>();//存放本地图片路径
        ArrayList<String> networkPaths = new ArrayList<>();//存放从网络获取的图片地址

        for (String str : paths) {
            if (str.startsWith("http://")) {
                networkPaths.add(str);
            } else {
                uploadPaths.add(str);
            }
        }

        //取得图片id
        StringBuilder builder = new StringBuilder();
        if (networkPaths != null && networkPaths.size() > 0) {
            for (String str : networkPaths) {
                for (int i = 0; i < picZipList.size(); i++) {
                    if (str.equals(picZipList.get(i))) {
                        builder.append(picIdList.get(i)).append(',');
                        break;
                    }
                }

            }
            if (builder.length() >= 2) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }
        // The dialog records this activity as its tag, which the RELEASE_FAIL case checks before
        // restoring the grid.
        LoadingDialog.showMessageDialog(this, "正在发布...");
        ServerApi.releaseLeshare(this, content, community, uploadPaths, builder.toString(), handler);
    }


    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // GET_LESHARE_RELEASED_SUCCESSFUL: earlier LeShare data; ignored when null or
                // empty.
                case ServerApi.GET_LESHARE_RELEASED_SUCCESSFUL:
                    android.support.v4.util.ArrayMap<String, Object> enjoyMap = (android.support.v4.util.ArrayMap<String, Object>) msg.obj;
                    if (enjoyMap != null && enjoyMap.size() > 0) {
                        fillEnjoyData(enjoyMap);
                    }
                    break;
                case ServerApi.GET_LESHARE_RELEASED_FAIL:
                    ToastUtils.getInstance(ReleaseActivity.this).show(msg.obj.toString());

                    break;

                // RELEASE_FAIL: release failed. The placeholder was removed from imagePaths before
                // submitting, so it is added back, but only when the open dialog was shown by this
                // screen.
                case ServerApi.RELEASE_FAIL:
                    ToastUtils.getInstance(ReleaseActivity.this).show(msg.obj.toString());
                    // The placeholder is put back only when the open dialog belongs to this
                    // screen; otherwise the dialog and imagePaths are left as they are.
                    if (LoadingDialog.dialog != null && LoadingDialog.dialog.isShowing() && ReleaseActivity.this.getClass().getSimpleName().equals(LoadingDialog.tag)) {
                        LoadingDialog.dismissDialog();
                        adapter.imagePaths.add("native_add");
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case ServerApi.RELEASE_SUCCESSFUL:
                    ToastUtils.getInstance(ReleaseActivity.this).show(getString(R.string.release_successful));
                    LoadingDialog.dismissDialog();
                    Intent intent = getIntent();
                    intent.putExtra("release_state", "release_successful");
                    ReleaseActivity.this.setResult(0, intent);
                    ReleaseActivity.this.finish();
                    // Runs after finish on a background thread, deleting the app's external
                    // "updateImage" folder and the "luban_disk_cache" cache folder.
                    clearCompressCache();
                    break;
            }
        }
    };

    @Event(type = View.OnClickListener.class, value = {R.id.title_lefttv, R.id.title_righttv})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_lefttv:
                this.finish();
                break;
            case R.id.title_righttv:
                // paths is the adapter's own list, so removing the placeholder changes the grid's
                // data too. Without the removal, "native_add" would be sent as a path.
                List<String> paths = adapter.imagePaths;
                if ((adapter.imagePaths.size() > 0) && (adapter.imagePaths.get(adapter.imagePaths.size() - 1).equals("native_add"))) {
                    paths.remove(adapter.imagePaths.size() - 1);
                }

                String content = contentEdit.getText().toString().trim();

                // With no release type nothing is sent; an unrecognised type is matched by neither
                // case.
                if (releaseType != null) {

                    switch (releaseType) {
                        case "Neighbor":
                            LoadingDialog.showMessageDialog(this, "正在发布...");
                            ServerApi.releasePosts(this, content, community, paths, handler);
                            break;
                        case "LeShare":
                            publishWithPhotos(content, community, paths);
                    }
                }
                break;
        }
    }

    private void clearCompressCache() {
        final Context appContext = getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                super.run();
                deleteFile(new File(Environment.getExternalStorageDirectory().getPath() + "/"
                        + getString(R.string.app_name) + "/updateImage"));
                deleteFile(new File(appContext.getCacheDir().getPath() + "/luban_disk_cache"));
            }

            // Files are deleted outright, and a directory only when it is already empty. For a
            // non-empty directory its contents go, but the directory itself remains after this
            // pass.
            public void deleteFile(File file) {
                LogUtils.logWithObjectTag(this, "delete path : " + file.getPath());
                if (file.exists()) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        if (files == null || files.length == 0) {
                            file.delete();
                        } else {
                            for (int i = 0; i < files.length; i++) {
                                deleteFile(files[i]);
                            }
                        }
                    }
                }
            }
        }.start();
    }

    private void initTitleBar() {
        hideTitleIcons();
        leftText.setText("返回");
        rightText.setText("发布");
        titleText.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ImageGridAdapter(null, this);
        photoGrid.setAdapter(adapter);

        Intent intent = getIntent();
        // Both extras are read before the LeShare request, which needs the community name.
        releaseType = intent.getStringExtra("release");
        community = intent.getStringExtra("community");

        // LeShare first loads the earlier entry for this community; the reply arrives as
        // GET_LESHARE_RELEASED_SUCCESSFUL.
        if (releaseType != null && releaseType.equals("LeShare")) {
            ServerApi.getLeshareReleased(this, community, handler);
            community = intent.getStringExtra("community");
        }

        initTitleBar();

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count uses trimmed text, so "  hi " shows "2/800".
                wordCount = contentEdit.getText().toString().trim().length();
                wordCountView.setText(wordCount + "/800");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logWithObjectTag(this, "onActivityResult");
        // The picker returns paths in "select_result"; start is kept only to log how long
        // compression took.
        if (requestCode == ImageGridAdapter.REQUEST_IMAGE) {
            if (data != null && data.getStringArrayListExtra("select_result") != null) {
                List<String> paths = data.getStringArrayListExtra("select_result");
                List<File> files = new ArrayList<>();
                for (String p : paths) {
                    files.add(new File(p));
                }
                final long start = System.currentTimeMillis();
                LoadingDialog.showMessageDialog(this, "正在处理图片");
                // Each picture is compressed to a JPEG of at most 300 KB; the callback gets the
                // compressed files, and a failure only closes the dialog.
                Luban.compress(this, files)
                        .setMaxSize(300)                // limit the final image size（unit：Kb）
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)   // set the compress format
                        .putGear(4)      // set the compress mode
                        .asListObservable()
                        .subscribe(ReleaseSaveAction.create(this, paths, start), e -> LoadingDialog.dismissDialog());
            }
        }
    }

    /**
     * Reuses the picker's list: it is cleared and refilled with compressed files that exist as
     * regular files, skipping any that do not. Insertion at size − 1 assumes the placeholder is
     * last. Example: imagePaths ["a", "native_add"] plus files c1 and c2 gives ["a", "c1", "c2",
     * "native_add"].
     */
    void addCompressedPhotos(List<String> paths, long start, List<File> files) {
        paths.clear();
        for (File f : files) {
            if (!f.exists() || !f.isFile()) {
                continue;
            }
            LogUtils.logWithObjectTag(this, f.getPath());
            paths.add(f.getPath());
        }
        adapter.imagePaths.addAll(adapter.imagePaths.size() - 1, paths);
        LoadingDialog.dismissDialog();
        // Elapsed time is logged in whole seconds, truncated by integer division.
        LogUtils.logWithObjectTag(this, "time: " + (System.currentTimeMillis() - start) / 1000);
        adapter.ensureAddButton();
    }

}
