/*
 * Sends the app's requests to one server endpoint (the url string resource followed by
 * "service/ldo") and reports each outcome to a caller's Handler as a Message tagged with one of
 * the what codes below. Every request body is a JSON object whose apiId field picks the server
 * operation: buildBaseParams supplies app and device fields, and buildAuthParams adds the user id,
 * phone and token held in MyApplication.userResponse, so login or restoreUserFromPrefs has to fill
 * that object before any authenticated call. Plain requests go through
 * OkHttpUtils.postRequestJson, while uploads use xUtils multipart posts that carry the same JSON
 * in a "requestjson" field. Most reply handlers pass the status object through isSessionExpired,
 * which opens LoginActivity on one particular err_code, and several handlers also replace cached
 * rows in DatabaseHolder.db before or after posting.
 */
package com.tortano.handheldneighbor.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.bean.ADbean;
import com.tortano.handheldneighbor.bean.LeShareMessage;
import com.tortano.handheldneighbor.bean.LeShareUser;
import com.tortano.handheldneighbor.bean.LeShareUserDetails;
import com.tortano.handheldneighbor.bean.LifeServiceBean;
import com.tortano.handheldneighbor.bean.NeighborMessageBean;
import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.bean.OtherMenuBean;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.bean.PostsCommentBean;
import com.tortano.handheldneighbor.bean.ResponseBean;
import com.tortano.handheldneighbor.bean.SurprisedBean;
import com.tortano.handheldneighbor.bean.TopMsgBean;
import com.tortano.handheldneighbor.bean.TopPosts;
import com.tortano.handheldneighbor.bean.User;
import com.tortano.handheldneighbor.bean.VirtualKey;
import com.tortano.handheldneighbor.bean.type.NeighborUserInfo;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.ui.BaseActivity;
import com.tortano.handheldneighbor.ui.LoginActivity;
import com.tortano.handheldneighbor.util.ActivityStack;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.OkHttpUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.yahlj.yiyao.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 接口管理
 */
public class ServerApi {
    /**
     * Message.what codes, grouped in success and fail pairs per operation. A fail message usually
     * carries a String in obj, either the server's err_msg or the server_conn_failure resource
     * text; a success message carries the parsed result in obj, in a Bundle, or nothing when the
     * result went to the database.
     */
    public static final int APPLY_COMMUNITY_REQUEST_FAIL = 166;
    public static final int APPLY_COMMUNITY_REQUEST_SUCCESSFUL = 165;
    public static final int CHECK_REPAIRER_STATE_FAIL = 185;
    public static final int CHECK_REPAIRER_STATE_SUCCESSFUL = 184;
    public static final int CHECK_UPDATE_FAIL = 172;
    public static final int CHECK_UPDATE_SUCCESSFUL = 173;
    public static final int CHECK_WEB_AUTH_FAIL = 175;
    public static final int CHECK_WEB_AUTH_SUCCESSFUL = 174;
    public static final int DELETE_POSTS_FAIL = 122;
    public static final int DELETE_POSTS_SUCCESSFUL = 123;
    public static final int DIAN_ZAN_FAIL = 120;
    public static final int DIAN_ZAN_SUCCESSFUL = 119;
    /**
     * downloadKeyList posts this without an obj; the keys are in the VirtualKey table, which the
     * call has just cleared and refilled.
     */
    public static final int DOWN_KEY_SUCCESSFUL = 109;
    public static final int DOWN_KWY_FAIL = 110;
    public static final int GET_BANNER_FAIL = 150;
    public static final int GET_BANNER_SUCCESSFUL = 149;
    /**
     * The COMPLETE/FAILD codes for builds, communities, units and rooms are chosen inside
     * handleListResponse by comparing its apiId argument, and a COMPLETE message carries an
     * ArrayMap from id to display name.
     */
    public static final int GET_BUILDS_COMPLETE = 161;
    public static final int GET_BUILDS_FAILD = 162;
    public static final int GET_COMMUNITY_COMPLETE = 159;
    public static final int GET_COMMUNITY_FAILD = 160;
    public static final int GET_COMMUNITY_MSG_FAIL = 177;
    public static final int GET_COMMUNITY_MSG_SUCCESSFUL = 176;
    public static final int GET_COMMUNITY_TOP_POSTS_FAIL = 152;
    public static final int GET_COMMUNITY_TOP_POSTS_SUCCESSFUL = 151;
    public static final int GET_LESHARE_LIST_FAIL = 130;
    public static final int GET_LESHARE_LIST_SUCCESSFUL = 129;
    public static final int GET_LESHARE_RELEASED_FAIL = 137;
    public static final int GET_LESHARE_RELEASED_SUCCESSFUL = 138;
    public static final int GET_LESHARE_SELF_INFO_FAIL = 128;
    public static final int GET_LESHARE_SELF_INFO_SUCCESSFUL = 127;
    public static final int GET_LESHARE_TALK_LIST_FAIL = 146;
    public static final int GET_LESHARE_TALK_LIST_SUCCESSFUL = 145;
    public static final int GET_LESHARE_UNREAD_MSG_FAIL = 144;
    public static final int GET_LESHARE_UNREAD_MSG_SUCCESSFUL = 143;
    public static final int GET_LESHARE_USER_DETAILS_FAIL = 132;
    public static final int GET_LESHARE_USER_DETAILS_SUCCESSFUL = 131;
    public static final int GET_LESHARE_USER_SIMPLE_FAIL = 134;
    public static final int GET_LESHARE_USER_SIMPLE_SUCCESSFUL = 133;
    public static final int GET_LIFE_SERVICE_FAIL = 158;
    public static final int GET_LIFE_SERVICE_SUCCESSFUL = 157;
    public static final int GET_MY_COMMUNITY_FAIL = 148;
    public static final int GET_MY_COMMUNITY_SUCCESSFUL = 147;
    public static final int GET_NEIGHBOR_MESSAGE_FAIL = 124;
    public static final int GET_NEIGHBOR_MESSAGE_SUCCESSFUL = 123;
    public static final int GET_NEIGHBOR_USER_INFO_FAIL = 181;
    public static final int GET_NEIGHBOR_USER_INFO_SUCCESSFUL = 180;
    public static final int GET_PERSION_POSTS_LIST_FAIL = 121;
    public static final int GET_PERSION_POSTS_LIST_SUCCESSFUL = 122;
    public static final int GET_POSTS_COMMEN_FAIL = 116;
    public static final int GET_POSTS_COMMEN_SUCCESSFUL = 115;
    public static final int GET_POSTS_FAIL = 126;
    public static final int GET_POSTS_LIST_FAIL = 112;
    public static final int GET_POSTS_LIST_SUCCESSFUL = 111;
    public static final int GET_POSTS_SUCCESSFUL = 125;
    /**
     * GET_ROOM_COMPLETE and GET_ROOM_FAIL follow the same pattern as the other address lists, but
     * getRoomList maps "roomId" to "roomNo" instead of "id" to "name".
     */
    public static final int GET_ROOM_COMPLETE = 178;
    public static final int GET_ROOM_FAIL = 179;
    public static final int GET_SURPRISED_FAIL = 156;
    public static final int GET_SURPRISED_SUCCESSFUL = 155;
    public static final int GET_UNITS_COMPLETE = 163;
    public static final int GET_UNITS_FAILD = 164;
    public static final int GET_WEBTOKEN_FAIL = 170;
    public static final int GET_WEBTOKEN_SUCCESSFUL = 169;
    /**
     * login sends LOGIN_ERROR when the server answers with a non-zero err_code and its err_msg;
     * LOGIN_FAIL covers the 5-second timeout (no obj), a network failure and a reply that can't be
     * parsed into a User.
     */
    public static final int LOGIN_ERROR = 101;
    public static final int LOGIN_FAIL = 102;
    public static final int LOGIN_SUCCESSFUL = 100;
    public static final int REGISTER_FAIL = 104;
    public static final int REGISTER_SUCCESSFUL = 103;
    public static final int RELEASE_FAIL = 114;
    public static final int RELEASE_SUCCESSFUL = 113;
    public static final int RENAME_KEY_FAIL = 168;
    public static final int RENAME_KEY_SUCCESSFUL = 167;
    public static final int RESET_FAIL = 106;
    public static final int RESET_SUCCESSFUL = 105;
    public static final int SEND_BADGE_FAIL = 140;
    public static final int SEND_BADGE_SUCCESSFUL = 139;
    public static final int SEND_POSTS_COMMENT_FAIL = 117;
    public static final int SEND_POSTS_COMMENT_SUCCESSFUL = 118;
    public static final int SEND_SMS_FAIL = 108;
    public static final int SEND_SMS_SUCCESSFUL = 107;
    public static final int SEND_TALK_FAIL = 141;
    /**
     * The image success code differs from the text one because its Bundle also holds the local
     * file path under "pic"; the text success Bundle holds only "msg_id". Both share
     * SEND_TALK_FAIL.
     */
    public static final int SEND_TALK_IMAGE_SUCCESSFUL = 171;
    public static final int SEND_TALK_TEXT_SUCCESSFUL = 142;
    public static final int SHARE_TO_WECHAT_FAIL = 154;
    public static final int SHARE_TO_WECHAT_SUCCESSFUL = 153;
    public static final int UPDATE_LESHARE_SELF_FAIL = 136;
    public static final int UPDATE_LESHARE_SELF_SUCCESSFUL = 135;
    public static final int UPDATE_NEIGHBOR_BACKGROUND_FAIL = 183;
    public static final int UPDATE_NEIGHBOR_BACKGROUND_SUCCESSFUL = 182;
    /**
     * content_type values sent by sendLeShareText ("1") and sendLeShareImage ("2") on the same
     * send-message apiId.
     */
    public static final String TYPE_TEXT = "1";
    public static final String TYPE_IMAGE = "2";
    /**
     * Created eagerly when the class loads. Only login is an instance method, so getInstance is
     * needed just for that call; every other request is static.
     */
    private static ServerApi instance = new ServerApi();
    /**
     * Path appended to the url resource for every request in this class; the server tells
     * operations apart by the apiId field in the body, not by the path.
     */
    public final static String url = "service/ldo";
    /**
     * Shared parser for the ResponseBean-based replies. Nothing in this class assigns it, so it
     * has to be set before any method that calls gson.fromJson runs, or that call throws
     * NullPointerException.
     */
    public static Gson gson;

    /**
     * Private so the static instance stays the single object of this class.
     */
    private ServerApi() {

    }

    /**
     * Returns the eagerly built instance; login is the only member that needs it.
     */
    public static ServerApi getInstance() {
        return instance;
    }

    /**
     * 上传开门记录
     *
     * @param context
     */
    public static void uploadOpenDoorRecords(final Context context) {
        // Uploads locally stored door-opening records in batches of at most 100 and marks each
        // batch as sent once the server accepts it. It reads
        // MyApplication.userResponse.bizobj.tel, so a user must be loaded first. Example: 250
        // pending rows, the first call sends 100 and recurses, the second finds 150 and sends 100
        // more, the third finds 50, sends them and stops.
        final JSONObject params = buildAuthParams(context, context.getString(R.string.url_update_opendoor_record));
        try {
            // Picks the current phone's rows whose isupdate column is "0", that is, rows not yet
            // accepted by the server; a null or empty result sends nothing.
            final List<OpenDoorRecord> records = DatabaseHolder.db.selector(OpenDoorRecord.class).where("isupdate", "=", "0")
                    .and("user_phone", "=", MyApplication.userResponse.bizobj.tel)
                    .findAll();
            if (records != null && records.size() > 0) {
                // True only when more than 100 rows are pending; the success handler uses it to
                // decide whether to start another round.
                final boolean shouldIterator = records.size() > 100;
                // subList is a view of the first 100 (or all) rows; the same view is later marked
                // and saved, so only the rows actually sent get their flag changed.
                final List<OpenDoorRecord> subList = records.subList(0, shouldIterator ? 100 : records.size());
                //本次上传的记录
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < subList.size(); i++) {
                    JSONObject jo = new JSONObject();
                    // Indexing records instead of subList reads the same element, because the view
                    // starts at index 0 and i stays below its size.
                    OpenDoorRecord record = records.get(i);
                    jo.put("key_id", record.keyId);
                    jo.put("open_time", record.startTime);
                    // Duration is end minus start, sent as a string: startTime "1000" and endTime
                    // "3500" give "2500". A non-numeric time throws NumberFormatException, which
                    // the catch at the end doesn't cover, so it reaches the caller.
                    jo.put("open_long", Long.parseLong(record.endTime) - Long.parseLong(record.startTime) + "");
                    jo.put("result", record.openResult);
                    jo.put("error_msg", record.errorCode + "");
                    jo.put("pid", record.pid + "");
                    // is_new is "1" for rows whose isUpdate is 0 and "2" otherwise.
                    jo.put("is_new", "" + (record.isUpdate == 0 ? 1 : 2));
                    jo.put("record_uuid", record.uuid);
                    jsonArray.put(jo);
                }
                // The batch is sent as the text of a JSON array, not as a nested array, so the
                // server receives one string field.
                params.put("record_arr", jsonArray.toString());
                params.put("device_code", MyApplication.deviceCode);
                params.put("app_version", context.getString(R.string.app_verson));
                params.put("device_time", System.currentTimeMillis());
                // A network failure is ignored; the rows keep isupdate 0 and are picked up again
                // by the next call.
                OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            JSONObject status = new JSONObject(response.body().string()).getJSONObject("status");
                            // An expired session stops here, leaving the rows unsent for the next
                            // run after login.
                            if (!isSessionExpired(context, status)) {
                                if ("0".equals(status.getString("err_code"))) {
                                    //修改已更新数据为1
                                    for (OpenDoorRecord record : subList) {
                                        // Only after err_code "0" are the rows flagged and written
                                        // back, so a rejected batch is retried on a later call.
                                        record.isUpdate = 1;
                                    }
                                    DatabaseHolder.db.saveOrUpdate(subList);
                                    //如果超过一百,就继续上传下一批
                                    if (shouldIterator) {
                                        LogUtils.log("================记录过多,开始下一次上传================");
                                        // Recursion runs only after a full batch of 100 succeeded;
                                        // the new query no longer returns the rows just marked, so
                                        // each round moves to the next 100.
                                        uploadOpenDoorRecords(context);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException | DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取楼栋列表
     *
     * @param context
     * @param communityId
     * @param handler
     */
    public static void getBuildsList(final Context context, int communityId, final Handler handler) {
        // Requests the buildings of one community. Parsing is shared with the other address lists:
        // handleListResponse turns the reply into an id-to-name map and posts GET_BUILDS_COMPLETE
        // because the apiId passed matches url_get_builds_list.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_builds_list));
        try {
            // The id is put as an int; a JSONException here is only logged and the request still
            // goes out without the field.
            params.put("communityid", communityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = GET_BUILDS_FAILD;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The same apiId resource is passed again so handleListResponse can pick the build
                // codes; passing a different string would post a message with what 0.
                handleListResponse(response, context.getString(R.string.url_get_builds_list), context, handler, "name", "id");

            }
        });
    }

    /**
     * 获取小区列表
     *
     * @param context
     * @param handler
     */
    public static void getCommunityList(final Context context, final Handler handler) {
        // Requests the community list with the auth fields only and hands the reply to
        // handleListResponse with "name" and "id" keys, which posts GET_COMMUNITY_COMPLETE or
        // GET_COMMUNITY_FAILD.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_community_list));
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = GET_COMMUNITY_FAILD;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleListResponse(response, context.getString(R.string.url_get_community_list), context, handler, "name", "id");

            }
        });
    }

    /**
     * 修改钥匙名称
     *
     * @param context
     * @param key
     * @param newName
     * @param handler
     */
    public static void modifyKeyName(final Context context, final VirtualKey key, final String newName, final Handler handler) {
        // Renames a virtual key on the server and, on success, in the local VirtualKey row. The
        // key's lock_id is sent as key_id, and the same key object is updated and returned in the
        // success message.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_modify_key_name_api));
        try {
            params.put("key_id", key.lock_id);
            params.put("new_name", newName);
            OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    sendResultMessage(context.getString(R.string.server_conn_failure), handler, RENAME_KEY_FAIL);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        JSONObject status = new JSONObject(response.body().string()).getJSONObject("status");
                        if (!isSessionExpired(context, status)) {
                            // The local name changes only after err_code "0", so a rejected rename
                            // leaves the object and database untouched.
                            if ("0".equals(status.getString("err_code"))) {
                                //成功则更新数据库,并发送handler消息
                                key.keyName = newName;
                                // If saveOrUpdate throws, the catch below only logs it and the
                                // handler receives no message at all, although the in-memory key
                                // already has the new name.
                                DatabaseHolder.db.saveOrUpdate(key);
                                sendResultMessage(key, handler, RENAME_KEY_SUCCESSFUL);
                            } else {
                                sendResultMessage(status.getString("err_msg"), handler, RENAME_KEY_FAIL);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更换背景照片
     *
     * @param context
     * @param background
     * @param handler
     */
    public static void updateNeighborBackground(Context context, File background, final Handler handler) {
        // Uploads a new background image as a multipart post with the auth JSON in "requestjson".
        // A null file still adds a "pic" parameter, with null value, content type and file name,
        // instead of a file part.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_update_neighbor_background));
        RequestParams requestParams = new RequestParams(context.getString(R.string.url) + url);
        requestParams.addBodyParameter("requestjson", params.toString());
        if (background == null) {
            requestParams.addBodyParameter("pic", null, null, null);
        } else {
            requestParams.addBodyParameter("pic", background);

        }
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Parsed with the raw ResponseBean type because only status is read; gson.fromJson
                // returns null for an empty body, and that case is routed to onError so the caller
                // still gets the failure message.
                ResponseBean responseBean = gson.fromJson(result, ResponseBean.class);
                if (responseBean != null) {
                    if (!isSessionExpired(context, responseBean)) {
                        if ("0".equals(responseBean.status.err_code)) {
                            sendResultMessage(null, handler, UPDATE_NEIGHBOR_BACKGROUND_SUCCESSFUL);
                        } else {
                            sendResultMessage(responseBean.status.err_msg, handler, UPDATE_NEIGHBOR_BACKGROUND_FAIL);
                        }
                    }
                } else {
                    onError(null, false);
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network errors and the null-bean case both end here with the server_conn_failure
                // text.
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, UPDATE_NEIGHBOR_BACKGROUND_FAIL);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                // Cancel and finish only log, so a cancelled upload posts nothing to the handler.
                LogUtils.logWithObjectTag(this, "onCancelled:");

            }

            @Override
            public void onFinished() {
                LogUtils.logWithObjectTag(this, "onFinished:");

            }
        });


    }

    /**
     * 发送邻享图片
     *
     * @param context
     * @param file           图片文件
     * @param receiverUserId 接收者id
     * @param handler
     */
    public static void sendLeShareImage(final Context context, final File file, String receiverUserId, final Handler handler) {
        // Sends an image message to another user as a multipart post. On success the handler gets
        // the server's msg_id plus the local file path in a Bundle. The success branch reads
        // file's path, so file must be non-null for that branch to finish.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_send_leshare_msg));
        try {
            params.put("receiver_userid", receiverUserId);
            params.put("content_type", TYPE_IMAGE);
        } catch (JSONException e) {
            // A failed put is only logged; the post still goes out with whatever fields were set.
            e.printStackTrace();
        }
        RequestParams requestParams = new RequestParams(context.getString(R.string.url) + url);
        requestParams.addBodyParameter("requestjson", params.toString());
        if (file == null) {
            requestParams.addBodyParameter("pic", null, null, null);
        } else {
            requestParams.addBodyParameter("pic", file);
        }
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                LogUtils.logWithObjectTag(this, "onSuccess:" + result);
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        // The server's msg_id is the only value taken from bizobj; a missing
                        // bizobj or msg_id throws JSONException and nothing is posted.
                        if ("0".equals(status.getString("err_code"))) {
                            JSONObject bizObj = json.getJSONObject("bizobj");
                            String msg_id = bizObj.getString("msg_id");
                            Message message = Message.obtain();
                            message.what = SEND_TALK_IMAGE_SUCCESSFUL;
                            Bundle bundle = new Bundle();
                            bundle.putString("msg_id", msg_id);
                            bundle.putString("pic", file.getAbsolutePath());
                            message.setData(bundle);
                            handler.sendMessage(message);
                        } else {
                            // A server rejection reuses SEND_TALK_FAIL, the same code as a network
                            // failure, with err_msg in obj.
                            Message message = Message.obtain();
                            message.obj = status.getString("err_msg");
                            message.what = SEND_TALK_FAIL;
                            handler.sendMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Message message = Message.obtain();
                message.obj = context.getString(R.string.server_conn_failure);
                message.what = SEND_TALK_FAIL;
                handler.sendMessage(message);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                LogUtils.logWithObjectTag(this, "onCancelled:");

            }

            @Override
            public void onFinished() {
                LogUtils.logWithObjectTag(this, "onFinished:");

            }
        });
    }

    /**
     * 删除邻圈
     *
     * @param context
     * @param posts_id
     * @param position
     */
    public static void deletePosts(final Context context, final String posts_id, final int position, final Handler handler) {
        // Deletes one post on the server, sending the post id as album_id. The success message
        // echoes position in arg1 and the id in obj so the caller can find the item it asked to
        // remove.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_delete_posts));
        try {
            params.put("album_id", posts_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            Message message = Message.obtain();
                            message.what = DELETE_POSTS_SUCCESSFUL;
                            message.arg1 = position;
                            message.obj = posts_id;
                            handler.sendMessage(message);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, DELETE_POSTS_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, DELETE_POSTS_FAIL);
            }
        });
    }

    /**
     * 下载钥匙列表
     *
     * @param context
     * @param handler
     */
    public static void downloadKeyList(final Context context, String extra, final Handler handler) {
        // Downloads the user's virtual keys and replaces the whole local VirtualKey table with
        // them. The extra argument is not sent. A reply that fails to parse or has no status is
        // treated like a network failure.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_user_down_keylist));
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                // getTypeArray builds the generic type ResponseBean<List<VirtualKey>> so Gson
                // fills bizobj with VirtualKey objects.
                ResponseBean<List<VirtualKey>> responseBean = gson.fromJson(json, ResponseBean.getTypeArray(VirtualKey.class));
                if (responseBean == null || responseBean.status == null) {
                    onFailure(null, null);
                } else {
                    // err_code is not checked here: any reply that isn't the expired-session code
                    // clears the table and posts DOWN_KEY_SUCCESSFUL.
                    if (!isSessionExpired(context, responseBean)) {
                        //下载成功后，先清空本地钥匙
                        try {
                            // The table is emptied before saving, so an empty or null bizobj
                            // leaves no keys stored locally.
                            DatabaseHolder.db.delete(VirtualKey.class);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        // Saving only non-empty lists avoids handing an empty or null list to
                        // save.
                        if (responseBean.bizobj != null && responseBean.bizobj.size() > 0) {
                            try {
                                DatabaseHolder.db.save(responseBean.bizobj);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                        handler.sendEmptyMessage(DOWN_KEY_SUCCESSFUL);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, DOWN_KWY_FAIL);
            }
        });
    }

    /**
     * 获取邻圈列表
     *
     * @param context
     * @param communityId 小区id
     * @param next_id     下一次请求开始id
     * @param handler
     */
    public static void getPostsList(final Context context, String communityId, final String next_id, final Handler handler) {
        // Loads one page of posts for a community. next_id is the album id to continue from; the
        // reply is turned into PostsBean objects by PostsBean.getPosts.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_posts_list));
        try {
            params.put("communityid", communityId).put("next_album_id", next_id);
            params.put("abc", "abc");
            OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String jsonStr = response.body().string();
                    Message message = new Message();
                    try {
                        JSONObject json = new JSONObject(jsonStr);
                        JSONObject status = json.getJSONObject("status");
                        if (!isSessionExpired(context, status)) {
                            if ("0".equals(status.getString("err_code"))) {
                                JSONArray bizobj = json.getJSONArray("bizobj");
                                ArrayList<PostsBean> postsList = PostsBean.getPosts(bizobj);
                                message.what = GET_POSTS_LIST_SUCCESSFUL;
                                message.obj = postsList;
                                // arg1 is 0 for a first page and 1 for a follow-up. Here an empty
                                // string counts as a first page, while getPersionPosts and
                                // getMessageList test only for null: next_id "" gives 0 here but 1
                                // in getPersionPosts.
                                message.arg1 = TextUtils.isEmpty(next_id) ? 0 : 1;
                                handler.sendMessage(message);
                            } else {
                                message.what = GET_POSTS_LIST_FAIL;
                                message.obj = status.getString("err_msg");
                                handler.sendMessage(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Message message = new Message();
                    message.what = GET_POSTS_LIST_FAIL;
                    message.obj = context.getString(R.string.server_conn_failure);
                    handler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 更新广告点击量
     *
     * @param context
     * @param communityId
     * @param resourceId
     * @param strategyId
     */
    public static void updateAdClickCount(final Context context, String communityId, String resourceId, String strategyId) {
        // Reports an advertisement click. Nothing is posted to any handler: the response is closed
        // unread and failures are ignored.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_update_ad_click_count));
        try {
            params.put("communityid", communityId);
            params.put("resource_id", resourceId);
            params.put("strategy_id", strategyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its body, since the reply is never read.
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }


    /**
     * 注册
     *
     * @param tel
     * @param passwd
     * @param auth_code
     */
    public static void registerUser(final Context context, String tel, String passwd, String auth_code, final Handler handler) {
        // Registers a new account. Base params are used because no user token exists yet, and the
        // reply is not passed through isSessionExpired.
        JSONObject params = null;
        try {
            params = buildBaseParams(context, context.getString(R.string.url_user_register));
            params.put("tel", tel).put("passwd", passwd)
                    .put("auth_code", auth_code);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = REGISTER_FAIL;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject status = json.getJSONObject("status");
                    // Only err_code "0" counts as success; any other code posts REGISTER_FAIL with
                    // the server's err_msg.
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(REGISTER_SUCCESSFUL);
                    } else {
                        Message message = new Message();
                        message.what = REGISTER_FAIL;
                        message.obj = status.getString("err_msg");
                        LogUtils.logWithObjectTag("err_msg", message.obj.toString());
                        handler.sendMessage(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * 用户更改资料
     *
     * @param context
     * @param communityId
     * @param nickname
     * @param sex
     * @param isChangeHead
     * @param head
     * @param intro
     * @param handler
     */
    public static void updateUserInfo(final Context context, String communityId, String nickname, String date, String sex, String isChangeHead, File head, String intro, final Handler handler) {
        // Updates the user's profile and optionally the head image in one multipart post. The
        // apiId is a literal string rather than a resource. On success obj carries the head URL
        // returned by the server, under the UPDATE_LESHARE_SELF codes.
        JSONObject params = buildAuthParams(context, "Enjoy_User_Info_Update_Request");
        try {
            params.put("communityid", communityId);
            params.put("nickname", nickname);
            params.put("birthday", date);
            params.put("sex", sex);
            params.put("is_change_head", isChangeHead);
            params.put("intro", intro);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams requestParams = new RequestParams(context.getString(R.string.url) + url);
        requestParams.addBodyParameter("requestjson", params.toString());
        // head_img is added as given, with no null branch as in the other upload methods.
        requestParams.addBodyParameter("head_img", head);
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            // Only "head" is read from bizobj; the other profile fields are not
                            // read back from the reply.
                            JSONObject bizobj = json.getJSONObject("bizobj");
                            String head = bizobj.getString("head");
                            Message message = Message.obtain();
                            message.obj = head;
                            message.what = UPDATE_LESHARE_SELF_SUCCESSFUL;
                            handler.sendMessage(message);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, UPDATE_LESHARE_SELF_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, UPDATE_LESHARE_SELF_FAIL);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * 用户提交个人小区信息
     *
     * @param context
     * @param user_name
     * @param user_phone
     * @param community_id
     * @param build_id
     * @param unit_id
     * @param room_id
     * @param handler
     */
    public static void submitCommunity(final Context context, String user_name, String user_phone, String community_id, String build_id, String unit_id, String room_id, final Handler handler) {
        // Submits the user's address choice: community, building, unit and room ids plus name and
        // phone under the server's field names ("comm" for the phone, "uname" for the name).
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_submit_community_v2));
        try {
            params.put("communityid", community_id);
            params.put("cbuildingid", build_id);
            params.put("installunitid", unit_id);
            params.put("comm", user_phone);
            params.put("uname", user_name);
            params.put("roomId", room_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = APPLY_COMMUNITY_REQUEST_FAIL;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject status = json.getJSONObject("status");
                    LogUtils.logWithObjectTag(this, status.toString());
                    // The result of isSessionExpired is not used. An expired session still falls
                    // through to the err_code test, which can't be "0", so the login screen opens
                    // and APPLY_COMMUNITY_REQUEST_FAIL is posted too.
                    isSessionExpired(context, status);
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(APPLY_COMMUNITY_REQUEST_SUCCESSFUL);
                    } else {
                        Message message = Message.obtain();
                        message.obj = status.getString("err_msg");
                        message.what = APPLY_COMMUNITY_REQUEST_FAIL;
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 发布邻圈
     *
     * @param context
     * @param content
     * @param filePaths
     */
    public static void releasePosts(final Context context, String content, String communityId, List<String> filePaths, final Handler handler) {
        // Publishes a post with text and images. Each path becomes its own "album_img" part under
        // the same name, so the server receives them as repeated fields; an empty or null list
        // sends one placeholder part instead.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_release_posts));
        try {
            params.put("content", content);
            params.put("communityid", communityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams requestParams = new RequestParams(context.getString(R.string.url) + url);
        requestParams.addBodyParameter("requestjson", params.toString());
        if (filePaths == null || filePaths.size() == 0) {
            requestParams.addBodyParameter("album_img", null, null, null);
        } else {
            for (String filePath : filePaths) {
                // Paths are not checked; a path to a missing file is still added as a part.
                requestParams.addBodyParameter("album_img", new File(filePath));
            }
        }
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtils.logWithObjectTag(this, "onSuccess:" + result);
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            handler.sendEmptyMessage(RELEASE_SUCCESSFUL);
                        } else {
                            Message message = new Message();
                            message.what = RELEASE_FAIL;
                            message.obj = status.getString("err_msg");
                            handler.sendMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtils.logWithObjectTag(this, "onError:");
                Message message = new Message();
                message.what = RELEASE_FAIL;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                LogUtils.logWithObjectTag(this, "onCancelled:");

            }

            @Override
            public void onFinished() {
                LogUtils.logWithObjectTag(this, "onFinished:");

            }
        });
    }

    /**
     * 发布邻享
     *
     * @param context
     * @param content
     * @param filePaths
     */
    public static void releaseLeshare(final Context context, String content, String communityId, List<String> filePaths, String pic_id, final Handler handler) {
        // Publishes shared content in the same way as releasePosts but with the release-leshare
        // apiId, a pic_id field and "enjoy_img" parts. Both methods report through
        // RELEASE_SUCCESSFUL and RELEASE_FAIL.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_release_leshare));
        try {
            params.put("content", content);
            params.put("communityid", communityId);
            params.put("pic_id", pic_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logs the paths and pic_id under a fixed tag before building the request.
        LogUtils.logWithObjectTag("Alex", "releaseLeshare:<=======" + filePaths + pic_id);
        RequestParams requestParams = new RequestParams(context.getString(R.string.url) + url);
        requestParams.addBodyParameter("requestjson", params.toString());
        if (filePaths == null || filePaths.size() == 0) {
            requestParams.addBodyParameter("enjoy_img", null, null, null);
        } else {
            for (String filePath : filePaths) {
                requestParams.addBodyParameter("enjoy_img", new File(filePath));
            }
        }
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtils.logWithObjectTag(this, "onSuccess:" + result);
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            handler.sendEmptyMessage(RELEASE_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, RELEASE_FAIL);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, RELEASE_FAIL);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                LogUtils.logWithObjectTag(this, "onCancelled:");

            }

            @Override
            public void onFinished() {
                LogUtils.logWithObjectTag(this, "onFinished:");

            }
        });
    }

    /**
     * 发送短信请求
     */
    public static void sendSms(final Context context, String tel, boolean bRegister, String time, String sign, final Handler handler) {
        // Requests a verification SMS. type is "1" when bRegister is true and "2" otherwise;
        // now_time and sms_sign are passed through unchanged for the server to check.
        JSONObject params = null;
        try {
            params = buildBaseParams(context, context.getString(R.string.url_user_send_sms));
            params.put("tel", tel).put("type", bRegister ? "1" : "2" + "").put("now_time", time).put("sms_sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = SEND_SMS_FAIL;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBean bean = null;
                try {
                    // A body read failure leaves bean null, and that case is sent on to onFailure
                    // below.
                    bean = gson.fromJson(response.body().string(), ResponseBean.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bean == null) {
                    onFailure(null, null);
                } else {
                    // Success needs a status with err_code "0"; any other parsed reply posts
                    // SEND_SMS_FAIL with the server's err_msg.
                    if (bean.status != null && "0".equals(bean.status.err_code)) {
                        handler.sendEmptyMessage(SEND_SMS_SUCCESSFUL);
                    } else {
                        Message message = new Message();
                        message.what = SEND_SMS_FAIL;
                        message.obj = bean.status.err_msg;
                        handler.sendMessage(message);
                    }
                }
            }
        });
    }

    /**
     * 自动登录,获取保存的信息
     */
    public static void restoreUserFromPrefs(BaseActivity context) {
        // Replaces MyApplication.userResponse with a new bean filled from the activity's
        // preferences, each field defaulting to "" when absent. login writes these values under
        // R.string.sp_save_* keys, so those resources must hold the literal names read here for a
        // restore to see them.
        MyApplication.userResponse = new ResponseBean<User>();
        MyApplication.userResponse.bizobj = new User();
        SharedPreferences prefs = context.prefs;
        MyApplication.userResponse.bizobj.badge = prefs.getString("badge", "");
        MyApplication.userResponse.bizobj.intro = prefs.getString("intro", "");
        MyApplication.userResponse.bizobj.nickname = prefs.getString("nickname", "");
        MyApplication.userResponse.bizobj.photo = prefs.getString("photo", "");
        MyApplication.userResponse.bizobj.score = prefs.getString("score", "");
        MyApplication.userResponse.bizobj.sex = prefs.getString("sex", "");
        MyApplication.userResponse.bizobj.tel = prefs.getString("tel", "");
        MyApplication.userResponse.bizobj.token = prefs.getString("token", "");
        MyApplication.userResponse.bizobj.userid = prefs.getString("userid", "");
        // The current community id is restored alongside the user even though it lives outside the
        // User object.
        MyApplication.currentCommunityId = prefs.getString("current_communityid", "");
    }

    /**
     * 处理返回List
     *
     * @param response
     * @param url
     */
    public static void handleListResponse(Response response, String url, Context context, Handler handler, String name_key, String id_key) {
        // Shared reply parser for the community, building, unit and room lists. It turns the
        // bizobj array into an ArrayMap keyed by id_key with name_key values and chooses the what
        // code by comparing url with four apiId resources. JSON and read errors are only logged,
        // so in those cases the handler gets no message.
        String json;
        Message message = Message.obtain();
        try {
            json = response.body().string();
            JSONObject jsonObject = new JSONObject(json);
            JSONObject status = jsonObject.getJSONObject("status");
            if (!isSessionExpired(context, status)) {
                if ("0".equals(status.getString("err_code"))) {
                    // getJSONArray throws when bizobj is missing or not an array, so that case
                    // ends in the catch with no message rather than reaching the null test.
                    JSONArray list = jsonObject.getJSONArray("bizobj");
                    if (list != null) {
                        android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<>();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject item = list.getJSONObject(i);
                            String id = item.getString(id_key);
                            String name = item.getString(name_key);
                            // A repeated id keeps the last name:
                            // [{"id":"3","name":"A"},{"id":"3","name":"B"}] gives {"3":"B"}.
                            map.put(id, name);
                        }
                        message.obj = map;
                    }
                    // Exact string comparison; an apiId outside these four leaves what at 0 while
                    // the message is still sent.
                    if (url.equals(context.getString(R.string.url_get_community_list))) {
                        message.what = GET_COMMUNITY_COMPLETE;
                    } else if (url.equals(context.getString(R.string.url_get_builds_list))) {
                        message.what = GET_BUILDS_COMPLETE;
                    } else if (url.equals(context.getString(R.string.url_get_units_list))) {
                        message.what = GET_UNITS_COMPLETE;
                    } else if (url.equals(context.getString(R.string.url_get_room))) {
                        message.what = GET_ROOM_COMPLETE;
                    }
                    handler.sendMessage(message);
                } else {
                    if (url.equals(context.getString(R.string.url_get_community_list))) {
                        message.what = GET_COMMUNITY_FAILD;
                    } else if (url.equals(context.getString(R.string.url_get_builds_list))) {
                        message.what = GET_BUILDS_FAILD;
                    } else if (url.equals(context.getString(R.string.url_get_units_list))) {
                        message.what = GET_UNITS_FAILD;
                    } else if (url.equals(context.getString(R.string.url_get_room))) {
                        message.what = GET_ROOM_FAIL;
                    }
                    // On failure the same what selection runs and obj becomes the server's err_msg
                    // instead of the map.
                    message.obj = status.getString("err_msg");
                    handler.sendMessage(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats err_code "9999999" as an expired session: shows the login_again toast, starts
     * LoginActivity and finishes every activity on ActivityStack, then returns true so the caller
     * skips its own message. Reads responseBean.status without a null test.
     */
    public static boolean isSessionExpired(Context context, ResponseBean responseBean) {
        boolean isExpire = false;
        if ("9999999".equals(responseBean.status.err_code)) {
            Intent intent = new Intent(context, LoginActivity.class);
            ToastUtils.getInstance(context).show(context.getString(R.string.login_again));
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and Android
            // requires the flag to start an activity from other contexts.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
            ActivityStack.getInstance().finishAllActivities();
            isExpire = true;
        }
        return isExpire;
    }

    /**
     * Same check as the ResponseBean overload for replies parsed with org.json; a status without
     * err_code throws JSONException to the caller.
     */
    public static boolean isSessionExpired(Context context, JSONObject status) throws JSONException {
        boolean isExpire = false;
        if ("9999999".equals(status.getString("err_code"))) {
            Intent intent = new Intent(context, LoginActivity.class);
            ToastUtils.getInstance(context).show(context.getString(R.string.login_again));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
            ActivityStack.getInstance().finishAllActivities();
            isExpire = true;
        }
        return isExpire;
    }

    /**
     * Base params plus userid, tel and token from MyApplication.userResponse. Any exception is
     * caught and logged: if userResponse is null the base fields are already in params, so the
     * request goes out without the auth fields and the server decides how to answer.
     */
    public static JSONObject buildAuthParams(Context context, String apiId) {
        JSONObject params = null;
        try {
            params = buildBaseParams(context, apiId);
            params.put("userid", MyApplication.userResponse.bizobj.userid).put("tel", MyApplication.userResponse.bizobj.tel)
                    .put("token", MyApplication.userResponse.bizobj.token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Fields common to every request: apiId, the appid and app_verson resources, brand and model
     * joined by a space, os_type "0" and the package name.
     */
    public static JSONObject buildBaseParams(Context context, String apiId) throws JSONException {
        JSONObject params;
        params = new JSONObject();
        params.put("apiId", apiId).put("appid", context.getString(R.string.appid)).put("app_version", context.getString(R.string.app_verson))
                .put("device_model", Build.BRAND + " " + Build.MODEL).put("os_type", "0")
                .put("app_code", context.getPackageName());
        return params;
    }

    /**
     * Returns "" instead of "null": org.json's getString turns a JSON null into the text "null",
     * so both a JSON null and a literal "null" string become "". A missing key still throws
     * JSONException.
     */
    public static String getStringOrEmpty(JSONObject jsonObject, String key) throws JSONException {
        String value = jsonObject.getString(key);
        if ("null".equals(value)) {
            value = "";
        }
        return value;
    }

    /**
     * 获取单元列表
     *
     * @param context
     * @param build_id 楼栋id
     * @param handler
     */
    public static void getUnitsList(final Context context, int build_id, final Handler handler) {
        // Requests the units of one building, sent as cbuildingid, and lets handleListResponse
        // post GET_UNITS_COMPLETE with an id-to-name map.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_units_list));
        try {
            params.put("cbuildingid", build_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = GET_UNITS_FAILD;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleListResponse(response, context.getString(R.string.url_get_units_list), context, handler, "name", "id");
            }
        });
    }

    /**
     * 获取邻享未读消息列表
     *
     * @param context
     * @param handler
     */
    public static void getLeshareUnreadMsg(final Context context, final Handler handler) {
        // Fetches unread shared-content messages sent to the current user, stores them and posts
        // the list. The request always sends type "1".
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_leshare_unread_message));
        try {
            params.put("type", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONArray bizObj = jsonObject.getJSONArray("bizobj");
                            ArrayList<LeShareMessage> list = new ArrayList<LeShareMessage>();
                            // The current user fills the receiver fields of every message, since
                            // the reply only describes senders.
                            User current_user = MyApplication.userResponse.bizobj;
                            for (int i = 0; i < bizObj.length(); i++) {
                                JSONObject object = bizObj.getJSONObject(i);
                                LeShareMessage leShareMessage = new LeShareMessage();
                                leShareMessage.content = object.getString("content");
                                leShareMessage.id = object.getString("id");
                                leShareMessage.sender_nickname = object.getString("sender_nickname");
                                leShareMessage.sender_userid = object.getString("sender_userid");
                                leShareMessage.sender_head = object.getString("sender_head");
                                leShareMessage.publish_time = object.getLong("publish_time");
                                leShareMessage.type = object.getString("type");
                                //接收者为当前用户
                                leShareMessage.receiver_head = current_user.photo;
                                leShareMessage.receiver_nickname = current_user.nickname;
                                leShareMessage.receiver_userid = current_user.userid;
                                //未读状态
                                leShareMessage.state = 0;
                                list.add(leShareMessage);
                            }
                            //保存或更新数据库
                            DatabaseHolder.db.saveOrUpdate(list);
                            sendResultMessage(list, handler, GET_LESHARE_UNREAD_MSG_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_LESHARE_UNREAD_MSG_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_LESHARE_UNREAD_MSG_FAIL);
            }
        });
    }

    /**
     * 获取邻圈的评论和赞
     *
     * @param context
     * @param posts_id
     * @param handler
     */
    public static void getPostsComment(final Context context, final String posts_id, final Handler handler) {
        // Loads comments and like state for the posts in the reply. Each entry's is_like is copied
        // onto the cached PostsBean if one exists, and every comment is flattened into a
        // PostsCommentBean that repeats its album's fields. Example: two albums with 3 and 0
        // comments give 3 beans, and both cached posts get their is_like updated.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_posts_comment));
        try {
            params.put("album_id", posts_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = GET_POSTS_COMMEN_FAIL;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONArray biz = jsonObject.getJSONArray("bizobj");
                            ArrayList<PostsCommentBean> comment_list = new ArrayList<PostsCommentBean>();
                            for (int i = 0; i < biz.length(); i++) {
                                JSONObject json_comment = biz.getJSONObject(i);
                                String albumId = json_comment.getString("album_id");
                                String isLike = json_comment.getString("is_like");
                                LogUtils.log("album_id:\t" + albumId);
                                //获取数据库的数据,更新islike
                                PostsBean postsBean = DatabaseHolder.db.selector(PostsBean.class).where("album_id", "=", albumId).findFirst();
                                if (postsBean != null) {
                                    postsBean.is_like = isLike;
                                    LogUtils.log("修正过islike的album_id:\t" + postsBean.album_id);
                                    DatabaseHolder.db.saveOrUpdate(postsBean);
                                }
                                JSONArray comment_array = json_comment.getJSONArray("comment_list");
                                if (comment_array != null && comment_array.length() > 0) {
                                    for (int j = 0; j < comment_array.length(); j++) {
                                        JSONObject item = comment_array.getJSONObject(j);
                                        PostsCommentBean postsCommentBean = new PostsCommentBean();
                                        // Album-level values (visibility, like state, like time,
                                        // version code) are copied onto each comment so a comment
                                        // row can be shown without its post.
                                        postsCommentBean.album_id = json_comment.getString("album_id");
                                        postsCommentBean.is_visible = json_comment.getString("is_visible");
                                        postsCommentBean.is_like = json_comment.getString("is_like");
                                        postsCommentBean.like_time = json_comment.getString("like_time");
                                        postsCommentBean.version_code = json_comment.getLong("version_code");
                                        LogUtils.logWithObjectTag(this, postsCommentBean.version_code + "");

                                        postsCommentBean.comment_id = item.getString("comment_id");
                                        postsCommentBean.content = item.getString("content");
                                        postsCommentBean.ctime = item.getString("ctime");
                                        postsCommentBean.userid = item.getString("userid");
                                        postsCommentBean.user_nickname = item.getString("user_nickname");
                                        postsCommentBean.comment_type = item.getString("comment_type");
                                        postsCommentBean.to_userid = item.getString("to_userid");
                                        postsCommentBean.to_comment_id = item.getString("to_comment_id");
                                        postsCommentBean.to_nickname = item.getString("to_nickname");
                                        comment_list.add(postsCommentBean);
                                    }
                                }
                            }
                            Message message = Message.obtain();
                            message.what = GET_POSTS_COMMEN_SUCCESSFUL;
                            message.obj = comment_list;
                            // All comments are saved before the message is sent; an empty list
                            // still posts success with an empty list.
                            DatabaseHolder.db.saveOrUpdate(comment_list);
                            handler.sendMessage(message);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_POSTS_COMMEN_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取用户邻享详情
     *
     * @param context
     * @param targetUserId
     * @param handler
     */
    public static void getUserLeshareDetails(final Context context, String communityId, String targetUserId, final Handler handler) {
        // Fetches a user's shared-content profile: badges, score, rank and their picture list, as
        // a LeShareUserDetails object. Only enjoy_content and nickname are null-normalised; the
        // numeric fields use getInt and throw JSONException when they are not numbers, which ends
        // with no message.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_user_leshare_dateils));
        try {
            params.put("target_userid", targetUserId);
            params.put("communityid", communityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.obj = context.getString(R.string.server_conn_failure);
                message.what = GET_LESHARE_USER_DETAILS_FAIL;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                LogUtils.logWithObjectTag(this, json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONObject biz = jsonObject.getJSONObject("bizobj");
                            LeShareUserDetails details = new LeShareUserDetails();
                            details.badges = biz.getInt("badges");
                            details.enjoy_content = getStringOrEmpty(biz, "enjoy_content");
                            details.score_rank = biz.getInt("score_rank");
                            details.nickname = getStringOrEmpty(biz, "nickname");
                            details.head = biz.getString("head");
                            details.score = biz.getInt("score");
                            details.is_send_badge = biz.getString("is_send_badge");
                            details.highest_score = biz.getInt("highest_score");
                            // enjoy_pic_list is required; a missing array throws and the handler
                            // hears nothing.
                            JSONArray array = biz.getJSONArray("enjoy_pic_list");
                            details.enjoy_pic_list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                LeShareUserDetails.EnjoyPicListBean bean = new LeShareUserDetails.EnjoyPicListBean();
                                bean.pic = object.getString("pic");
                                bean.pic_zip = object.getString("pic_zip");
                                details.enjoy_pic_list.add(bean);
                            }
                            Message message = Message.obtain();
                            message.obj = details;
                            message.what = GET_LESHARE_USER_DETAILS_SUCCESSFUL;
                            handler.sendMessage(message);
                        } else {
                            Message message = Message.obtain();
                            message.obj = status.getString("err_msg");
                            message.what = GET_LESHARE_USER_DETAILS_FAIL;
                            handler.sendMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 重置密码
     *
     * @param context
     * @param tel
     * @param passwd
     * @param auth_code
     */
    public static void resetPassword(final Context context, String tel, String passwd, String auth_code, final Handler handler) {
        // Resets the password with phone, new password and verification code using base params
        // only, and posts RESET_SUCCESSFUL or RESET_FAIL without a session check.
        JSONObject params = null;
        try {
            params = buildBaseParams(context, context.getString(R.string.url_user_reset_pwd));
            params.put("tel", tel).put("passwd", passwd)
                    .put("auth_code", auth_code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = RESET_FAIL;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject status = json.getJSONObject("status");
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(RESET_SUCCESSFUL);
                    } else {
                        Message message = new Message();
                        message.what = RESET_FAIL;
                        message.obj = status.getString("err_msg");
                        handler.sendMessage(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * 发送邻圈评论
     *
     * @param context
     * @param posts_id
     * @param to_nickname
     * @param to_coment_id
     */
    public static void sendPostsComment(final Context context, final String posts_id, final String comment, final String to_coment_id, final String to_nickname, final String to_userId, final String is_like, final Handler handler) {
        // Posts a comment or reply on a post and, on success, builds the matching PostsCommentBean
        // locally, saves it and returns it. Only album_id, content and to_comment_id are sent;
        // to_nickname, to_userId and is_like are used just to fill the local bean.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_send_posts_comment));
        try {
            params.put("album_id", posts_id);
            params.put("content", comment);
            params.put("to_comment_id", to_coment_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, SEND_POSTS_COMMENT_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            Message message = Message.obtain();
                            message.what = SEND_POSTS_COMMENT_SUCCESSFUL;
                            PostsCommentBean commentBean = new PostsCommentBean();
                            commentBean.album_id = posts_id;
                            commentBean.to_comment_id = to_coment_id;
                            commentBean.to_userid = to_userId;
                            commentBean.to_nickname = to_nickname;
                            commentBean.content = comment;
                            commentBean.user_nickname = MyApplication.userResponse.bizobj.nickname;
                            commentBean.userid = MyApplication.userResponse.bizobj.userid;
                            // comment_type is "1" for a top-level comment (to_coment_id null) and
                            // "2" for a reply; an empty string counts as a reply and gives "2".
                            commentBean.comment_type = to_coment_id == null ? "1" : "2";
                            JSONObject bizobj = jsonObject.getJSONObject("bizobj");
                            // The comment id comes from the server reply, while ctime is the
                            // device clock at the time the reply arrives, not a server time.
                            commentBean.comment_id = bizobj.getString("comment_id");
                            commentBean.ctime = System.currentTimeMillis() + "";
                            commentBean.is_like = is_like;
                            DatabaseHolder.db.saveOrUpdate(commentBean);
                            message.obj = commentBean;
                            handler.sendMessage(message);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, SEND_POSTS_COMMENT_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts obj under any what code, success or failure. obj may be null.
     */
    private static void sendResultMessage(Object obj, final Handler handler, int what) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }

    /**
     * 获取房间列表
     *
     * @param context
     * @param unitId
     * @param handler
     */
    public static void getRoomList(final Context context, int unitId, final Handler handler) {
        // Requests the rooms of one unit, sent as unitId. Room entries use "roomNo" for the name
        // and "roomId" for the id, so those keys are passed to handleListResponse.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_room));
        try {
            params.put("unitId", unitId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = GET_ROOM_FAIL;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleListResponse(response, context.getString(R.string.url_get_room), context, handler, "roomNo", "roomId");
            }
        });
    }

    /**
     * 获取邻圈顶部消息
     *
     * @param context
     * @param handler
     */
    public static void getTopMessages(final Context context, final Handler handler) {
        // Fetches the top message for the community view. A network failure posts nothing, and an
        // unparseable reply goes to the same empty onFailure.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_top));
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                ResponseBean<TopMsgBean> bean = gson.fromJson(json, ResponseBean.getTypeObj(TopMsgBean.class));
                if (bean == null) {
                    onFailure(null, null);
                } else {
                    if (!isSessionExpired(context, bean)) {
                        if ("0".equals(bean.status.err_code)) {
                            // With err_code "0" but no bizobj, no message is posted at all.
                            if (bean.bizobj != null)
                                sendResultMessage(bean.bizobj, handler, GET_COMMUNITY_MSG_SUCCESSFUL);
                        } else {
                            sendResultMessage(bean.status.err_msg, handler, GET_COMMUNITY_MSG_FAIL);
                        }
                    }
                }
            }
        });
    }

    /**
     * 上传错误日志
     */
    public static void uploadErrorLog(final Context context, String errorMsg) {
        // Sends an error report; like the ad click call it posts nothing and ignores failures,
        // closing the response unread.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_update_error_log));
        try {
            params.put("error_msg", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * 邻圈点赞
     *
     * @param context
     * @param posts_id
     * @param handler
     */
    public static void sendLike(final Context context, final String posts_id, final Handler handler) {
        // Likes a post. On success obj is the posts_id, so the caller can tell which post the
        // reply belongs to.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_send_like));
        try {
            params.put("album_id", posts_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, DIAN_ZAN_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            sendResultMessage(posts_id, handler, DIAN_ZAN_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, DIAN_ZAN_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 获取邻享用户简单信息
     *
     * @param context
     * @param target_userid 目标用户id
     * @param handler
     */
    public static void getLeshareUserSimple(final Context context, String communityid, String target_userid, final Handler handler) {
        // Fetches a user's short profile as an ArrayMap with six keys. head is read with
        // getString, so a JSON null there becomes "null"; the other five go through
        // getStringOrEmpty and become "".
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_leshare_user_simple));
        try {
            params.put("communityid", communityid);
            params.put("target_userid", target_userid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.obj = context.getString(R.string.server_conn_failure);
                message.what = GET_LESHARE_USER_SIMPLE_FAIL;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                LogUtils.logWithObjectTag(this, json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONObject bizobj = jsonObject.getJSONObject("bizobj");
                            android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<>();
                            map.put("birthday", getStringOrEmpty(bizobj, "birthday"));
                            map.put("sex", getStringOrEmpty(bizobj, "sex"));
                            map.put("head", bizobj.getString("head"));
                            map.put("nickname", getStringOrEmpty(bizobj, "nickname"));
                            map.put("build_id", getStringOrEmpty(bizobj, "build_id"));
                            map.put("build_name", getStringOrEmpty(bizobj, "build_name"));
                            Message message = Message.obtain();
                            message.obj = map;
                            message.what = GET_LESHARE_USER_SIMPLE_SUCCESSFUL;
                            handler.sendMessage(message);
                        } else {
                            Message message = Message.obtain();
                            message.obj = status.getString("err_msg");
                            message.what = GET_LESHARE_USER_SIMPLE_FAIL;
                            handler.sendMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取我的小区列表
     *
     * @param context
     * @param handler
     */
    public static void getMyCommunity(final Context context, final Handler handler) {
        // Fetches the user's communities and passes the raw JSONArray on to the handler without
        // parsing or caching.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_my_community));
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_MY_COMMUNITY_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONArray bizobj = jsonObject.getJSONArray("bizobj");
                            sendResultMessage(bizobj, handler, GET_MY_COMMUNITY_SUCCESSFUL);

                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_MY_COMMUNITY_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取消息列表
     *
     * @param context
     * @param handler
     */
    public static void getMessageList(final Context context, final String msg_id, final Handler handler) {
        // Loads one page of the neighbour message list with a literal apiId. arg1 is 0 when msg_id
        // is null (first page) and 1 otherwise; an empty string counts as a follow-up here.
        JSONObject params = buildAuthParams(context, "Album_Msg_List_Request");
        try {
            params.put("next_msg_id", msg_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_NEIGHBOR_MESSAGE_FAIL);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONArray bizobj = jsonObject.getJSONArray("bizobj");
                            ArrayList<NeighborMessageBean> list = NeighborMessageBean.getMessage(bizobj);
                            Message message = Message.obtain();
                            message.what = GET_NEIGHBOR_MESSAGE_SUCCESSFUL;
                            message.arg1 = msg_id == null ? 0 : 1;
                            message.obj = list;
                            handler.sendMessage(message);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_NEIGHBOR_MESSAGE_FAIL);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 赠送勋章
     *
     * @param context
     * @param target_userid 获赠者id
     * @param handler
     */
    public static void giftBadge(final Context context, String communityId, String target_userid, final Handler handler) {
        // Gives a badge to another user in a community; success posts an empty message, so the
        // caller has to refresh to see new counts.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_gift_badge));
        try {
            params.put("communityid", communityId);
            params.put("target_userid", target_userid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.obj = context.getString(R.string.server_conn_failure);
                message.what = SEND_BADGE_FAIL;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            handler.sendEmptyMessage(SEND_BADGE_SUCCESSFUL);
                        } else {
                            Message message = Message.obtain();
                            message.obj = status.getString("err_msg");
                            message.what = SEND_BADGE_FAIL;
                            handler.sendMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取个人邻圈
     *
     * @param context
     * @param next_id 下一次开始的id
     * @param userId  目标用户Id
     * @param handler
     */
    public static void getPersionPosts(final Context context, final String next_id, String userId, String community_id, final Handler handler) {
        // Loads one page of a given user's posts in a community. arg1 is 0 when next_id is null
        // and 1 otherwise, and the reply is parsed with the same PostsBean.getPosts as the main
        // list.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_persion_posts));
        try {
            params.put("next_album_id", next_id).put("by_userid", userId).put("communityid", community_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_PERSION_POSTS_LIST_FAIL);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONArray bizobj = jsonObject.getJSONArray("bizobj");
                            ArrayList<PostsBean> posts = PostsBean.getPosts(bizobj);
                            Message message = Message.obtain();
                            message.what = GET_PERSION_POSTS_LIST_SUCCESSFUL;
                            message.arg1 = next_id == null ? 0 : 1;
                            message.obj = posts;
                            handler.sendMessage(message);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_PERSION_POSTS_LIST_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取生活服务列表
     *
     * @param context
     * @param handler
     */
    public static void getLifeServiceList(final Context context, final Handler handler) {
        // Loads the life-service menu with a literal apiId and replaces the whole LifeServiceBean
        // table with it. Each item's position is set to its index in the reply, so a list of three
        // gets positions 0, 1 and 2, keeping server order when read back.
        JSONObject params = buildAuthParams(context, "Life_Get_List_Request");
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_LIFE_SERVICE_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                ResponseBean<List<LifeServiceBean>> lifePojoResponseBase = gson.fromJson(json, ResponseBean.getTypeArray(LifeServiceBean.class));
                // The bean from gson is used without a null test; an empty body makes gson return
                // null and this call throw.
                if (!isSessionExpired(context, lifePojoResponseBase)) {
                    if (lifePojoResponseBase.bizobj != null) {
                        for (int i = 0; i < lifePojoResponseBase.bizobj.size(); i++) {
                            lifePojoResponseBase.bizobj.get(i).position = i;
                        }
                    }
                    if ("0".equals(lifePojoResponseBase.status.err_code)) {
                        try {
                            // Delete then save means a failed save leaves the table empty; either
                            // DbException is only logged and success is still posted.
                            DatabaseHolder.db.delete(LifeServiceBean.class);
                            DatabaseHolder.db.saveOrUpdate(lifePojoResponseBase.bizobj);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        sendResultMessage(lifePojoResponseBase.bizobj, handler, GET_LIFE_SERVICE_SUCCESSFUL);
                    } else {
                        sendResultMessage(lifePojoResponseBase.status.err_msg, handler, GET_LIFE_SERVICE_FAIL);
                    }
                }
            }
        });
    }

    /**
     * 获取邻圈内容,根据邻圈id
     *
     * @param context
     * @param albumId 邻圈id
     * @param handler
     */
    public static void getPostById(final Context context, String albumId, final Handler handler) {
        // Fetches one post by id with a literal apiId and returns it as a PostsBean. Network
        // failures post nothing.
        JSONObject params = buildAuthParams(context, "Album_GetById_Request");
        try {
            params.put("album_id", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONObject bizobj = jsonObject.getJSONObject("bizobj");
                            PostsBean posts = new PostsBean();
                            posts.album_id = bizobj.getString("album_id");
                            posts.content = bizobj.getString("content");
                            posts.userid = bizobj.getString("userid");
                            posts.user_head = bizobj.getString("user_head");
                            posts.user_nickname = bizobj.getString("user_nickname");
                            posts.ctime = bizobj.getString("ctime");
                            posts.like_time = bizobj.getString("like_time");
                            posts.version_code = bizobj.getString("version_code");
                            posts.community = bizobj.getString("communityid");
                            JSONArray photoPaths = bizobj.getJSONArray("photo_list");
                            // Both image URLs of each photo are appended in order, and saveReady
                            // is called only when the post has photos.
                            if (photoPaths != null && photoPaths.length() > 0) {
                                for (int i = 0; i < photoPaths.length(); i++) {
                                    JSONObject photo = photoPaths.getJSONObject(i);
                                    posts.photo.add(photo.getString("photo"));
                                    posts.photo_zip.add(photo.getString("photo_zip"));
                                }
                                posts.saveReady();
                            }
                            Message message = Message.obtain();
                            message.obj = posts;
                            message.what = GET_POSTS_SUCCESSFUL;
                            handler.sendMessage(message);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_POSTS_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发送邻享文字消息
     *
     * @param context
     * @param content
     * @param receiver_userId
     */
    public static void sendLeShareText(final Context context, final String content, String receiver_userId, final Handler handler) {
        // Sends a text message to another user. On success the handler gets only the server's
        // msg_id in a Bundle; a rejection or network failure posts SEND_TALK_FAIL.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_send_leshare_msg));
        try {
            params.put("content", content);
            params.put("receiver_userid", receiver_userId);
            params.put("content_type", TYPE_TEXT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.obj = context.getString(R.string.server_conn_failure);
                message.what = SEND_TALK_FAIL;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                LogUtils.logWithObjectTag(this, json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONObject bizObj = jsonObject.getJSONObject("bizobj");
                            String msg_id = bizObj.getString("msg_id");
                            Message message = Message.obtain();
                            message.what = SEND_TALK_TEXT_SUCCESSFUL;
                            Bundle bundle = new Bundle();
                            bundle.putString("msg_id", msg_id);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        } else {
                            Message message = Message.obtain();
                            message.obj = status.getString("err_msg");
                            message.what = SEND_TALK_FAIL;
                            handler.sendMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取邻享内容列表
     *
     * @param context
     * @param handler
     */
    public static void getEnjoyList(final Context context, String communityId, final String next_rank, String nickName, final Handler handler) {
        // Loads one page of the shared-content ranking with a literal apiId, filtered by nickname,
        // fills in missing ranks, posts the list and then replaces the LeShareUser table with that
        // page.
        JSONObject params = buildAuthParams(context, "Enjoy_Get_List_Request");
        try {
            params.put("communityid", communityId);
            params.put("next_rank", next_rank);
            params.put("nickname", nickName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_LESHARE_LIST_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONArray bizobj = jsonObject.getJSONArray("bizobj");
                            ArrayList<LeShareUser> leShareUsers = LeShareUser.getLeUserList(bizobj);
                            Message message = Message.obtain();
                            message.what = GET_LESHARE_LIST_SUCCESSFUL;
                            message.arg1 = next_rank == null ? 0 : 1;
                            message.obj = leShareUsers;
                            // A null list from the parser is posted as it is and the database is
                            // left untouched.
                            if (leShareUsers == null) {
                                handler.sendMessage(message);
                                return;
                            }
                            for (int i = 0; i < leShareUsers.size(); i++) {
                                LeShareUser leShareUser = leShareUsers.get(i);
                                if (leShareUser.rank == 0) {
                                    // A rank of 0 from the server is replaced by the position in
                                    // the page: next_rank null gives 1, 2, 3 for i 0 to 2;
                                    // next_rank "21" gives 21, 22, 23. A non-numeric next_rank
                                    // throws NumberFormatException.
                                    leShareUser.rank = next_rank == null ? (i + 1) : (Integer.parseInt(next_rank) + i);
                                }
                            }
                            // The message goes out before the table is rewritten, so a handler
                            // reading the database at once may still see the old rows.
                            handler.sendMessage(message);
                            try {
                                // The whole table is cleared, not just this page, so after a
                                // follow-up page only that page is stored.
                                DatabaseHolder.db.delete(LeShareUser.class);
                                DatabaseHolder.db.save(leShareUsers);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }

                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_LESHARE_LIST_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取web令牌
     *
     * @param context
     * @param handler
     */
    public static void getWebToken(final Context context, final Handler handler) {
        // Requests a web token and posts the "webToken" string from bizobj, or the err_msg on
        // failure.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_webtoken));
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_WEBTOKEN_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        Message message = Message.obtain();
                        if ("0".equals(status.getString("err_code"))) {
                            message.what = GET_WEBTOKEN_SUCCESSFUL;
                            JSONObject bizobj = jsonObject.getJSONObject("bizobj");
                            message.obj = bizobj.getString("webToken");
                            handler.sendMessage(message);
                        } else {
                            message.what = GET_WEBTOKEN_FAIL;
                            message.obj = status.getString("err_msg");
                            handler.sendMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取我的邻享
     *
     * @param context
     * @param handler
     */
    public static void getMyEnjoy(final Context context, String communityId, final Handler handler) {
        // Fetches the current user's own shared-content entry with a literal apiId and turns it
        // into a LeShareUser. Before parsing, is_top "0" and the current userid are written into
        // the reply object so LeShareUser.getLeUser finds them. On success the LeShareUser table
        // is replaced by this single row.
        JSONObject params = buildAuthParams(context, "Enjoy_Get_My_Request");
        try {
            params.put("communityid", communityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_LESHARE_SELF_INFO_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        LogUtils.logWithObjectTag(this, "err_oce:" + status.getString("err_code"));

                        if ("0".equals(status.getString("err_code"))) {
                            JSONObject bizObj = jsonObject.getJSONObject("bizobj");
                            bizObj.put("is_top", "0");
                            bizObj.put("userid", MyApplication.userResponse.bizobj.userid);
                            LeShareUser self_leUser = LeShareUser.getLeUser(bizObj);
                            LogUtils.logWithObjectTag(this, "leUser==null?----------------->" + (self_leUser == null));
                            if (self_leUser != null) {
                                // rank is taken from the reply with getInt, and userid is set
                                // again from the logged-in user after parsing.
                                self_leUser.rank = bizObj.getInt("rank");
                                self_leUser.userid = MyApplication.userResponse.bizobj.userid;
                                sendResultMessage(self_leUser, handler, GET_LESHARE_SELF_INFO_SUCCESSFUL);
                                try {
                                    DatabaseHolder.db.delete(LeShareUser.class);
                                    DatabaseHolder.db.saveOrUpdate(self_leUser);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                BaseActivity baseActivity = (BaseActivity) context;
                                SharedPreferences.Editor edit = baseActivity.prefs.edit();
                            } else {
                                // A null parse result is reported with a fixed message text
                                // instead of the server's err_msg.
                                sendResultMessage("用户信息为空", handler, GET_LESHARE_SELF_INFO_FAIL);

                            }
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_LESHARE_SELF_INFO_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取和某用户得对话列表
     *
     * @param context
     * @param next_id       next_msg_id
     * @param target_userId 目标用户id
     * @param handler
     */
    public static void getPersonTalkList(final Context context, final String next_id, String target_userId, final Handler handler) {
        // Loads one page of the conversation with a target user and converts each entry to a
        // LeShareMessage. The reply's compressed head URLs fill the head fields, type is fixed to
        // "1", and status is parsed into state with Integer.parseInt, which throws
        // NumberFormatException for non-numeric text outside the JSON catch.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_person_talk_list));
        try {
            params.put("target_userid", target_userId);
            params.put("next_msg_id", next_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.obj = context.getString(R.string.server_conn_failure);
                message.what = GET_LESHARE_TALK_LIST_FAIL;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONArray jsonArray = jsonObject.getJSONArray("bizobj");
                            ArrayList<LeShareMessage> list = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                LeShareMessage msg = new LeShareMessage();
                                msg.sender_userid = object.getString("sender_userid");
                                msg.sender_head = object.getString("sender_head_zip");
                                msg.sender_nickname = object.getString("sender_nickname");
                                msg.content = object.getString("content");
                                msg.receiver_userid = object.getString("receiver_userid");
                                msg.receiver_nickname = object.getString("receiver_nickname");
                                msg.receiver_head = object.getString("receiver_head_zip");
                                msg.type = "1";
                                msg.content_type = object.getString("content_type");
                                msg.state = Integer.parseInt(object.getString("status"));
                                msg.id = object.getString("msg_id");
                                msg.publish_time = object.getLong("publish_time");
                                msg.p_zip = object.getString("p_zip");
                                msg.image = object.getString("p");
                                list.add(msg);
                            }
                            //如果这是第一次请求,保存到本地
                            if (next_id == null) DatabaseHolder.db.saveOrUpdate(list);
                            Message message = Message.obtain();
                            message.what = GET_LESHARE_TALK_LIST_SUCCESSFUL;
                            message.obj = list;
                            // arg1 is 0 for the first page (next_id null) and 1 for a later one,
                            // matching the test that decides whether the page is stored.
                            message.arg1 = next_id == null ? 0 : 1;
                            handler.sendMessage(message);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_LESHARE_TALK_LIST_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 分享到微信
     *
     * @param context
     * @param key_id
     * @param keyTimeType
     * @param handler
     */
    public static void shareToWechat(final Context context, String key_id, final String keyName, final String keyTimeType, final Handler handler) {
        // Asks the server for a shareable link to a key, sending the key id and keyTimeType as
        // expire_time. On success obj is an ArrayMap with key_name, key_url and key_time,
        // combining the caller's name and time with the server's URL.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_share_to_wechat_api));
        try {
            params.put("key_id", key_id);
            params.put("expire_time", keyTimeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, SHARE_TO_WECHAT_FAIL);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            String key_url = jsonObject.getJSONObject("bizobj").getString("key_url");
                            android.support.v4.util.ArrayMap<String, String> data = new android.support.v4.util.ArrayMap<>();
                            data.put("key_name", keyName);
                            data.put("key_url", key_url);
                            data.put("key_time", keyTimeType);
                            sendResultMessage(data, handler, SHARE_TO_WECHAT_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, SHARE_TO_WECHAT_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 检查app更新
     */
    public static void checkUpdate(final Context context, final Handler handler) {
        // Checks for an app update, sending a fixed versionCode string rather than the app_verson
        // resource used elsewhere. On success the raw bizobj JSONObject is posted.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_check_update));
        try {
            params.put("versionCode", "20170411");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, CHECK_UPDATE_FAIL);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            sendResultMessage(jsonObject.getJSONObject("bizobj"), handler, CHECK_UPDATE_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, CHECK_UPDATE_FAIL);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 获取已发布的邻享
     *
     * @param context
     * @param handler
     */
    public static void getLeshareReleased(final Context context, String communityId, final Handler handler) {
        // Fetches what the user has already published as shared content. The result is an ArrayMap
        // with "enjoy_content" and "enjoy_pic_list", the latter a list of maps with id, pic_zip
        // and pic.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_leshare_released));
        try {
            params.put("communityid", communityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_LESHARE_RELEASED_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONObject bizobj = jsonObject.getJSONObject("bizobj");
                            android.support.v4.util.ArrayMap<String, Object> map = new android.support.v4.util.ArrayMap<>();
                            // getJSONObject throws when bizobj is missing, so this test is true
                            // whenever it is reached.
                            if (bizobj != null) {
                                map.put("enjoy_content", getStringOrEmpty(bizobj, "enjoy_content"));
                                JSONArray enjoy_pic_list = bizobj.getJSONArray("enjoy_pic_list");
                                ArrayList<android.support.v4.util.ArrayMap<String, String>> list = new ArrayList<>();
                                for (int i = 0; i < enjoy_pic_list.length(); i++) {
                                    JSONObject object = enjoy_pic_list.getJSONObject(i);
                                    android.support.v4.util.ArrayMap<String, String> temp = new android.support.v4.util.ArrayMap<>();
                                    temp.put("id", object.getString("id"));
                                    temp.put("pic_zip", object.getString("pic_zip"));
                                    temp.put("pic", object.getString("pic"));
                                    list.add(temp);
                                }
                                map.put("enjoy_pic_list", list);
                            }
                            sendResultMessage(map, handler, GET_LESHARE_RELEASED_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_LESHARE_RELEASED_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 获取广告信息
     *
     * @param context
     * @param communityId 小区id
     * @param handler
     */
    public static void getBanner(final Context context, String communityId, final String position, final Handler handler) {
        // Loads banner ads for one community and position, replaces the cached ads of that
        // position and posts an empty success message, so the caller reads the banners from the
        // ADbean table. Network failures post nothing.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_banner));
        try {
            params.put("communityid", communityId);
            params.put("position", position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONArray bizobj = jsonObject.getJSONArray("bizobj");
                            ArrayList<ADbean> adList = new ArrayList<>();
                            for (int i = 0; i < bizobj.length(); i++) {
                                JSONObject item = bizobj.getJSONObject(i);
                                ADbean adbean = new ADbean();
                                adList.add(adbean);
                                adbean.image_url = item.getString("img_url");
                                adbean.resoure_id = item.getString("resource_id");
                                adbean.strategy_id = item.getString("strategy_id");
                                adbean.type = item.getString("type");
                                adbean.url = getStringOrEmpty(item, "url");
                                // The requested position is stored on every ad, since the delete
                                // below selects rows by that value.
                                adbean.position = position;
                            }
                            //清除旧数据
                            DatabaseHolder.db.delete(ADbean.class, WhereBuilder.b("position", "=", position));
                            //保存新数据
                            DatabaseHolder.db.saveOrUpdate(adList);
                            handler.sendEmptyMessage(GET_BANNER_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_BANNER_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 检查维修员身份
     */
    public static void checkRepairer(final Context context, final Handler handler) {
        // Asks whether the user is a repairer and posts the returned OtherMenuBean list. The reply
        // is not passed through isSessionExpired, and a null parse is treated like a network
        // failure.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_check_repairer));
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, CHECK_REPAIRER_STATE_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBean<List<OtherMenuBean>> bean = gson.fromJson(response.body().string(), ResponseBean.getTypeArray(OtherMenuBean.class));
                if (bean != null) {
                    if ("0".equals(bean.status.err_code)) {
                        sendResultMessage(bean.bizobj, handler, CHECK_REPAIRER_STATE_SUCCESSFUL);
                    } else {
                        sendResultMessage(bean.status.err_msg, handler, CHECK_REPAIRER_STATE_FAIL);
                    }
                } else {
                    onFailure(null, null);
                }
            }
        });
    }

    /**
     * 获取社区顶部信息列表
     *
     * @param context
     * @param communityid
     * @param handler
     */
    public static void getCommunityTopPosts(final Context context, String communityid, final Handler handler) {
        // Loads the community's top entries (content, type, jump_id), replaces the whole TopPosts
        // table with them and posts the list.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_community_top_posts));
        try {
            params.put("communityid", communityid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_COMMUNITY_TOP_POSTS_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                LogUtils.log(json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject status = jsonObject.getJSONObject("status");
                    if (!isSessionExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONArray bizobj = jsonObject.getJSONArray("bizobj");
                            ArrayList<TopPosts> postsList = new ArrayList<>();
                            for (int i = 0; i < bizobj.length(); i++) {
                                JSONObject jsonObjectItem = bizobj.getJSONObject(i);
                                TopPosts post = new TopPosts();
                                post.content = jsonObjectItem.getString("content");
                                post.type = jsonObjectItem.getString("type");
                                post.jump_id = jsonObjectItem.getString("jump_id");
                                postsList.add(post);
                            }
                            //清除旧的
                            try {
                                DatabaseHolder.db.delete(TopPosts.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            //保存新的
                            DatabaseHolder.db.saveOrUpdate(postsList);
                            sendResultMessage(postsList, handler, GET_COMMUNITY_TOP_POSTS_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_COMMUNITY_TOP_POSTS_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取惊喜
     *
     * @param context
     * @param communityId 小区id
     * @param handler
     */
    public static void getSurprised(final Context context, final String communityId, final Handler handler) {
        // Loads the surprise entries of a community and posts them as SurprisedBean objects. There
        // is no session check; a network failure posts GET_SURPRISED_FAIL with no obj.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_surprised));
        try {
            params.put("communityid", communityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(GET_SURPRISED_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject status = json.getJSONObject("status");
                    if ("0".equals(status.getString("err_code"))) {
                        JSONArray bizobj = json.getJSONArray("bizobj");
                        ArrayList<SurprisedBean> list = new ArrayList<SurprisedBean>();
                        for (int i = 0; i < bizobj.length(); i++) {
                            JSONObject item = bizobj.getJSONObject(i);
                            SurprisedBean bean = new SurprisedBean();
                            list.add(bean);
                            // index is set to 0 on every bean, and img_url is stored in the
                            // img_url_v2 field.
                            bean.index = 0;
                            bean.visiable = getStringOrEmpty(item, "visiable");
                            bean.curl = getStringOrEmpty(item, "curl");
                            bean.rcontent = getStringOrEmpty(item, "rcontent");
                            bean.rname = getStringOrEmpty(item, "rname");
                            bean.rtype = getStringOrEmpty(item, "rtype");
                            bean.img_url_v2 = getStringOrEmpty(item, "img_url");
                            bean.community = communityId;
                        }
                        //如果什么都没请求到,添加一个空数据
                        if (list.size() <= 0) {
                            SurprisedBean bean = new SurprisedBean();
                            bean.community = communityId;
                            list.add(bean);
                        }
                        sendResultMessage(list, handler, GET_SURPRISED_SUCCESSFUL);

                    } else {
                        sendResultMessage(getStringOrEmpty(status, "err_msg"), handler, GET_SURPRISED_FAIL);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_SURPRISED_FAIL);
                }
            }
        });
    }

    /**
     * 获取邻居用户信息
     *
     * @param context
     * @param targetUserId
     * @param handler
     */
    public static void getNeighborUser(final Context context, String targetUserId, final Handler handler) {
        // Fetches another user's neighbour profile, sent as targetUserid, and posts the
        // NeighborUserInfo parsed by Gson; a null parse is treated like a network failure.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_get_neighbor_user));
        try {
            params.put("targetUserid", targetUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_NEIGHBOR_USER_INFO_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBean<NeighborUserInfo> bean = gson.fromJson(response.body().string(), ResponseBean.getTypeObj(NeighborUserInfo.class));
                if (bean != null) {
                    if (!isSessionExpired(context, bean)) {
                        if ("0".equals(bean.status.err_code)) {
                            sendResultMessage(bean.bizobj, handler, GET_NEIGHBOR_USER_INFO_SUCCESSFUL);
                        } else {
                            sendResultMessage(bean.status.err_msg, handler, GET_NEIGHBOR_USER_INFO_FAIL);
                        }
                    }
                } else {
                    onFailure(null, null);
                }
            }
        });
    }

    /**
     * 检查网页钥匙有效性
     */
    public static void checkWebKey(final Context context, String webKey, final Handler handler) {
        // Checks whether a web key is valid. Only empty messages are posted, so the handler learns
        // pass or fail but not why; there is no session check, and a JSON error also counts as a
        // failure.
        JSONObject params = buildAuthParams(context, context.getString(R.string.url_check_web_key));
        try {
            params.put("web_key", webKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(CHECK_WEB_AUTH_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONObject status = jsonObject.getJSONObject("status");
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(CHECK_WEB_AUTH_SUCCESSFUL);
                    } else {
                        handler.sendEmptyMessage(CHECK_WEB_AUTH_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(CHECK_WEB_AUTH_FAIL);

                }
            }
        });
    }

    /**
     * 用户登录
     *
     * @param tel
     * @param passwd
     */
    public void login(final Context context, String tel, String passwd, String pushToken, final Handler handler) {
        // Logs in by phone and password with base params and a push token. On success the reply
        // becomes MyApplication.userResponse and its fields are saved to the activity's
        // preferences. context is cast to BaseActivity, so it has to be one.
        JSONObject jsonObject = null;
        try {
            jsonObject = buildBaseParams(context, context.getString(R.string.url_user_login));
            jsonObject.put("tel", tel).put("passwd", passwd).put("push_token", pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //先从本地恢复用户信息
        restoreUserFromPrefs((BaseActivity) context);
        //登录5秒未响应则发送失败消息
        handler.sendEmptyMessageDelayed(LOGIN_FAIL, 5 * 1000);
        // The delayed LOGIN_FAIL acts as the timeout, and either callback removes it. A reply that
        // comes later than 5000 ms reaches a handler that has already received LOGIN_FAIL.
        OkHttpUtils.postRequestJson(context.getString(R.string.url) + url, jsonObject.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // The pending timeout is removed before posting so the handler receives one
                // LOGIN_FAIL, not the timeout copy as well.
                handler.removeMessages(LOGIN_FAIL);
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, LOGIN_FAIL);
                //登录失败则从本地恢复用户信息
                restoreUserFromPrefs((BaseActivity) context);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //去除定时器
                handler.removeMessages(LOGIN_FAIL);
                String responseJson = response.body().string();
                // getTypeObj builds ResponseBean<User>; gson returns null for an empty body, which
                // the test below treats as a failure.
                ResponseBean<User> bean = gson.fromJson(responseJson, ResponseBean.getTypeObj(User.class));
                Message message = Message.obtain();
                // A reply without status or bizobj is treated as a failure, so only a complete
                // reply can replace the stored user.
                if (bean == null || bean.status == null || bean.bizobj == null) {
                    onFailure(null, null);
                } else {
                    if (!"0".equals(bean.status.err_code)) {
                        message.what = LOGIN_ERROR;
                        message.obj = bean.status.err_msg;
                        handler.sendMessage(message);
                    } else {
                        // If the generic parse left bizobj with a runtime type other than User,
                        // the bizobj object is parsed again directly as User.
                        if (!(bean.bizobj instanceof User)) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseJson).getJSONObject("bizobj");
                                bean.bizobj = gson.fromJson(jsonObject.toString(), User.class);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // From here buildAuthParams reads userid, tel and token from this bean, so
                        // every later authenticated call uses the new token.
                        MyApplication.userResponse = bean;
                        BaseActivity baseActivity = (BaseActivity) context;
                        SharedPreferences prefs = baseActivity.prefs;
                        SharedPreferences.Editor edit = prefs.edit();
                        //保存数据
                        edit.putString(context.getString(R.string.sp_save_sex), bean.bizobj.sex)
                                .putString(context.getString(R.string.sp_save_nickname), bean.bizobj.nickname)
                                .putString(context.getString(R.string.sp_save_token), bean.bizobj.token)
                                .putString(context.getString(R.string.sp_save_tel), bean.bizobj.tel)
                                .putString(context.getString(R.string.sp_save_score), bean.bizobj.score)
                                .putString(context.getString(R.string.sp_save_userId), bean.bizobj.userid)
                                .putString(context.getString(R.string.sp_save_badge), bean.bizobj.badge)
                                .putString(context.getString(R.string.sp_save_photo), bean.bizobj.photo)
                                .putString(context.getString(R.string.sp_save_intor), bean.bizobj.intro).apply();
                        // The community id is re-read from preferences, since the login reply
                        // doesn't carry one and the value from an earlier session stays in use.
                        MyApplication.currentCommunityId = prefs.getString("current_communityid", "");
                        handler.sendEmptyMessage(LOGIN_SUCCESSFUL);
                    }
                }
            }
        });
    }


}
