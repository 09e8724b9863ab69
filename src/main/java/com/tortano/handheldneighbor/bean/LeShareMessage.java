/*
 * Maps one stored chat message through xUtils annotations. UnReadMessageActivity shows
 * sender_nickname and content, and it uses the type column to split messages into a personal list
 * and a community list.
 */
package com.tortano.handheldneighbor.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 邻享聊天消息的数据表
 */
@Table(name = "leshare_message")
public class LeShareMessage {
    /**
     * The primary key is a String and is not generated, so each message needs its id set before it
     * is saved.
     */
    @Column(name = "id", isId = true)
    public String id;
    @Column(name = "content")
    public String content;
    @Column(name = "sender_userid")
    public String sender_userid;
    @Column(name = "sender_nickname")
    public String sender_nickname;
    @Column(name = "sender_head")
    public String sender_head;
    @Column(name = "receiver_userid")
    public String receiver_userid;
    @Column(name = "receiver_nickname")
    public String receiver_nickname;
    @Column(name = "receiver_head")
    public String receiver_head;
    @Column(name = "type")
    public String type; // 1 个人消息, 其他为群通知
    @Column(name = "content_type")
    public String content_type; // 1 文字, 2 图片
    @Column(name = "p_zip")
    public String p_zip;
    @Column(name = "image")
    public String image;
    @Column(name = "state")
    public int state; // 0 未读, 1 已读
    @Column(name = "publish_time")
    public long publish_time;
}
