/*
 * Plain holder for a tip's title, link and content, with no logic.
 */
package com.tortano.handheldneighbor.bean;

public class TopMsgBean {

    public String tip_title;
    public String url;
    public String content;
}
