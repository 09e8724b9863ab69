/*
 * Maps one stored ad through xUtils annotations, with each public field stored in the column named
 * beside it. Because id is autoGen, the database assigns it when a row is saved.
 */
package com.tortano.handheldneighbor.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 广告的数据表
 */
@Table(name = "ad")
public class ADbean {
    @Column(name = "id", isId = true, autoGen = true)
    public int id;
    @Column(name = "image_url")
    public String image_url;
    @Column(name = "resoure_id")
    public String resoure_id;
    @Column(name = "strategy_id")
    public String strategy_id;
    @Column(name = "type")
    public String type;
    @Column(name = "url")
    public String url;
    @Column(name = "position")
    public String position; // 1 开门页, 2 生活服务页
}
