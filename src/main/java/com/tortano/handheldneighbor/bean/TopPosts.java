/*
 * Maps one stored pinned post through xUtils annotations. The database generates id on insert, and
 * the other columns stay plain text.
 */
package com.tortano.handheldneighbor.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 社区置顶帖子的数据表
 */
@Table(name = "top_posts")
public class TopPosts {
    @Column(name = "id", isId = true, autoGen = true)
    public int id;
    @Column(name = "content")
    public String content;
    @Column(name = "type")
    public String type;
    @Column(name = "jump_id")
    public String jump_id;
}
