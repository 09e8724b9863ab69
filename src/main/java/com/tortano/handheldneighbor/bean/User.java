/*
 * Plain public fields with no logic; every value, score and badge included, is held as a String.
 */
package com.tortano.handheldneighbor.bean;

/**
 * 登录用户信息 (登录接口的bizobj)
 */
public class User {
    public String userid;
    public String tel;
    public String token;
    public String nickname;
    public String photo;
    public String sex;
    public String score;
    public String badge;
    public String intro;
}
