/*
 * Maps one stored open-door surprise through xUtils annotations. The database generates id on
 * insert, while index, community and the other columns keep the values given to them.
 */
package com.tortano.handheldneighbor.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 开门惊喜的数据表
 */
@Table(name = "surprised")
public class SurprisedBean {
    @Column(name = "id", isId = true, autoGen = true)
    public int id;
    @Column(name = "index")
    public int index;
    @Column(name = "visiable")
    public String visiable; // 1 自动关闭
    @Column(name = "curl")
    public String curl; // 点击链接, 含 ${token} ${key_id} ${open_status}
    @Column(name = "rcontent")
    public String rcontent;
    @Column(name = "rname")
    public String rname;
    @Column(name = "rtype")
    public String rtype; // I 图片
    @Column(name = "img_url_v2")
    public String img_url_v2;
    @Column(name = "community")
    public String community;
}
