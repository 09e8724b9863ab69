/*
 * Plain holder for one external menu entry, with no logic.
 */
package com.tortano.handheldneighbor.bean;

// 其它外部菜单
public class OtherMenuBean {

    public String name;
    public String icon;
    public String url;
    public int sort;
    public String doType;
    public String code;
}
