/*
 * Serializable, along with its nested picture bean, so a whole instance can travel as an Intent
 * extra. UnReadMessageActivity sends one with only nickname and head filled.
 */
package com.tortano.handheldneighbor.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 邻享用户详情
 */
public class LeShareUserDetails implements Serializable {
    public int badges;
    public int score_rank;
    public int score;
    public int highest_score;
    public String enjoy_content;
    public String nickname;
    public String head;
    public String is_send_badge; // 0 可以赠送勋章
    public List<EnjoyPicListBean> enjoy_pic_list;

    public static class EnjoyPicListBean implements Serializable {
        public String pic;
        public String pic_zip;
    }
}
