/*
 * Post list entries cached in the postslist table, keyed by album_id. Images live twice: in the
 * photo and photo_zip lists used in memory, and in nine photoN and nine photoN_zip columns,
 * because the table holds only flat columns. getPosts builds beans from JSON and calls saveReady
 * to copy the lists into the columns. Beans loaded from the database must go through selectAfter
 * to copy the columns back into the lists. equals compares album_id alone.
 */
package com.tortano.handheldneighbor.bean;

import com.tortano.handheldneighbor.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 帖子列表信息实体类
 */
@Table(name = "postslist")
public class PostsBean implements Serializable{
    @Column(name = "album_id",isId = true,property = "UNIQUE")
    public String album_id;
    @Column(name = "community")
    public String community;
    @Column(name = "content")
    public String content;
    @Column(name = "ctime")
    public String ctime;
    @Column(name = "is_like")
    public String is_like;
    @Column(name = "like_time")
    public String like_time;
    @Column(name = "user_head")
    public String user_head;
    @Column(name = "user_nickname")
    public String user_nickname;
    @Column(name = "userid")
    public String userid;
    @Column(name = "version_code")
    public String version_code;
    @Column(name = "photo0")
    public String photo0;
    @Column(name = "photo1")
    public String photo1;
    @Column(name = "photo2")
    public String photo2;
    @Column(name = "photo3")
    public String photo3;
    @Column(name = "photo4")
    public String photo4;
    @Column(name = "photo5")
    public String photo5;
    @Column(name = "photo6")
    public String photo6;
    @Column(name = "photo7")
    public String photo7;
    @Column(name = "photo8")
    public String photo8;
    @Column(name = "photo0_zip")
    public String photo0_zip;
    @Column(name = "photo1_zip")
    public String photo1_zip;
    @Column(name = "photo2_zip")
    public String photo2_zip;
    @Column(name = "photo3_zip")
    public String photo3_zip;
    @Column(name = "photo4_zip")
    public String photo4_zip;
    @Column(name = "photo5_zip")
    public String photo5_zip;
    @Column(name = "photo6_zip")
    public String photo6_zip;
    @Column(name = "photo7_zip")
    public String photo7_zip;
    @Column(name = "photo8_zip")
    public String photo8_zip;

    public ArrayList<String> photo = new ArrayList<>(); // 大图
    /**
     * Index i here is the thumbnail of photo index i when filled by getPosts, since both come from
     * the same photo_list entry.
     */
    public ArrayList<String> photo_zip = new ArrayList<>(); // 缩略图

    /**
     * All elements are parsed in one try block: a single bad element or missing key discards the
     * beans already built and the method returns null. A null or empty array also returns null.
     */
    public static ArrayList<PostsBean> getPosts(JSONArray array){
        try {
            if (array!= null && array.length()>0){
                ArrayList<PostsBean> postsList = new ArrayList<>();
                for (int i=0;i<array.length();i++){
                    JSONObject jsonObject = array.getJSONObject(i);
                    PostsBean bean = new PostsBean();
                    postsList.add(bean);
                    // Every getString here throws on an absent key, so all of these keys and
                    // photo_list must be present in each element.
                    bean.album_id = jsonObject.getString("album_id");
                    bean.content = jsonObject.getString("content");
                    bean.userid = jsonObject.getString("userid");
                    bean.user_head = jsonObject.getString("user_head");
                    bean.user_nickname = jsonObject.getString("user_nickname");
                    bean.ctime = jsonObject.getString("ctime");
                    bean.like_time = jsonObject.getString("like_time");
                    bean.version_code = jsonObject.getString("version_code");
                    // The JSON key is communityid but it fills the community column.
                    bean.community = jsonObject.getString("communityid");
                    LogUtils.log("albumid"+bean.album_id);

                    JSONArray photo_list = jsonObject.getJSONArray("photo_list");
                    // An empty photo_list leaves both lists empty and skips saveReady, so every
                    // photo column stays null.
                    if (photo_list!= null && photo_list.length()>0){
                        for (int j=0;j<photo_list.length();j++){
                            JSONObject photo = photo_list.getJSONObject(j);
                            // Each entry must carry both photo and photo_zip, which keeps the two
                            // lists index-aligned.
                            bean.photo.add(photo.getString("photo"));
                            bean.photo_zip.add(photo.getString("photo_zip"));
                        }
                        bean.saveReady();
                    }

                }
                return postsList;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends each non-null column in order 0 to 8, closing any gaps. For example, photo0 and
     * photo2 set with photo1 null gives a list of two, with photo2 at index 1. It adds without
     * clearing, so a second call on the same bean duplicates entries. A null or empty list comes
     * back as it was.
     */
    public static List<PostsBean> selectAfter(List<PostsBean> list){
        if (list != null && list.size()>0){
            for (PostsBean bean : list) {
                if (bean.photo0 != null)
                    bean.photo.add(bean.photo0);
                if (bean.photo1 != null)
                    bean.photo.add(bean.photo1);
                if (bean.photo2 != null)
                    bean.photo.add(bean.photo2);
                if (bean.photo3 != null)
                    bean.photo.add(bean.photo3);
                if (bean.photo4 != null)
                    bean.photo.add(bean.photo4);
                if (bean.photo5 != null)
                    bean.photo.add(bean.photo5);
                if (bean.photo6 != null)
                    bean.photo.add(bean.photo6);
                if (bean.photo7 != null)
                    bean.photo.add(bean.photo7);
                if (bean.photo8 != null)
                    bean.photo.add(bean.photo8);
                if (bean.photo0_zip != null)
                    bean.photo_zip.add(bean.photo0_zip);
                if (bean.photo1_zip != null)
                    bean.photo_zip.add(bean.photo1_zip);
                if (bean.photo2_zip != null)
                    bean.photo_zip.add(bean.photo2_zip);
                if (bean.photo3_zip != null)
                    bean.photo_zip.add(bean.photo3_zip);
                if (bean.photo4_zip != null)
                    bean.photo_zip.add(bean.photo4_zip);
                if (bean.photo5_zip != null)
                    bean.photo_zip.add(bean.photo5_zip);
                if (bean.photo6_zip != null)
                    bean.photo_zip.add(bean.photo6_zip);
                if (bean.photo7_zip != null)
                    bean.photo_zip.add(bean.photo7_zip);
                if (bean.photo8_zip != null)
                    bean.photo_zip.add(bean.photo8_zip);
            }
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test alone already returns false for null.
        if (o==null || !(o instanceof PostsBean)){
            return false;
        }
        PostsBean postsBean = (PostsBean)o;
        // When album_id is null the result is false, even against the same bean.
        return album_id != null && album_id.equals(postsBean.album_id);
    }

    /**
     * The first missing index throws IndexOutOfBoundsException, which ends the block silently.
     * With 3 photos, photo0 to photo2 are set and photo3 to photo8 keep their old values. Entries
     * past index 8 are never stored.
     */
    public void saveReady() { // 把照片列表依次存入各列，不足9张时后面的列不变
        try {
            photo0 = photo.get(0);
            photo1 = photo.get(1);
            photo2 = photo.get(2);
            photo3 = photo.get(3);
            photo4 = photo.get(4);
            photo5 = photo.get(5);
            photo6 = photo.get(6);
            photo7 = photo.get(7);
            photo8 = photo.get(8);
        } catch (Exception e) {
        }
        // A separate try, so a short photo list does not stop the thumbnails from being copied.
        try {
            photo0_zip = photo_zip.get(0);
            photo1_zip = photo_zip.get(1);
            photo2_zip = photo_zip.get(2);
            photo3_zip = photo_zip.get(3);
            photo4_zip = photo_zip.get(4);
            photo5_zip = photo_zip.get(5);
            photo6_zip = photo_zip.get(6);
            photo7_zip = photo_zip.get(7);
            photo8_zip = photo_zip.get(8);
        } catch (Exception e) {
        }
    }
}
