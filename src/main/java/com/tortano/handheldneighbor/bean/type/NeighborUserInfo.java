/*
 * Holds one neighbor's profile as public mutable fields: birthday as a long and the rest as
 * strings. toString lists every field, with the strings quoted, for logging.
 */
package com.tortano.handheldneighbor.bean.type;

public class NeighborUserInfo {
    public long birthday;
    public String sex;
    public String nickname;
    public String head;
    public String album_img;
    public String intro;

    @Override
    public String toString() {
        return "NeighborUserInfo{" +
                "birthday=" + birthday +
                ", sex='" + sex + '\'' +
                ", nickname='" + nickname + '\'' +
                ", head='" + head + '\'' +
                ", album_img='" + album_img + '\'' +
                ", intro='" + intro + '\'' +
                '}';
    }
}
