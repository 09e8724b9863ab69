/*
 * Maps one stored post comment through xUtils annotations. Every column except version_code, which
 * is a long, keeps the server's value as a String.
 */
package com.tortano.handheldneighbor.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 帖子评论的数据表
 */
@Table(name = "posts_comment")
public class PostsCommentBean {
    /**
     * comment_id is the primary key and is not generated, so each row needs it set before it is
     * saved.
     */
    @Column(name = "comment_id", isId = true)
    public String comment_id;
    @Column(name = "album_id")
    public String album_id;
    @Column(name = "content")
    public String content;
    @Column(name = "ctime")
    public String ctime;
    @Column(name = "userid")
    public String userid;
    @Column(name = "user_nickname")
    public String user_nickname;
    @Column(name = "comment_type")
    public String comment_type; // 1 评论, 2 回复
    @Column(name = "to_userid")
    public String to_userid;
    @Column(name = "to_comment_id")
    public String to_comment_id;
    @Column(name = "to_nickname")
    public String to_nickname;
    @Column(name = "is_visible")
    public String is_visible;
    @Column(name = "is_like")
    public String is_like;
    @Column(name = "like_time")
    public String like_time;
    @Column(name = "version_code")
    public long version_code;
}
