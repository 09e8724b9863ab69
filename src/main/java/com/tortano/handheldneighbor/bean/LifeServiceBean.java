package com.tortano.handheldneighbor.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 生活服务的数据表
 */
@Table(name = "life_service")
public class LifeServiceBean {
    @Column(name = "id", isId = true)
    public String id;
    @Column(name = "img_url")
    public String img_url;
    @Column(name = "cname")
    public String cname;
    @Column(name = "url")
    public String url; // 含 ${communityid} ${token}
    @Column(name = "tip_num")
    public int tip_num;
    @Column(name = "position")
    public int position;

    /**
     * Puts the community id and the token into the url's placeholders.
     */
    public void updateUrl(String communityid, String token) {
        url = url.replace("${communityid}", communityid).replace("${token}", token);
    }
}
