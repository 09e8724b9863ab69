/*
 * Holds one door-open attempt as a row of opendoor_record: lock, key, user phone, times, result
 * and error code, with no logic beyond toString.
 */
package com.tortano.handheldneighbor.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 开门记录的数据表
 */
@Table(name = "opendoor_record")
public class OpenDoorRecord implements Serializable {
    /**
     * autoGen makes this the database-assigned primary key, so its value comes from the insert
     * rather than from the code.
     */
    @Column(isId = true,name = "record_id",autoGen = true,property = "UNIQUE")
    public int record_id;
    @Column(name = "lockname")
    public String lockName; // 锁名称
    @Column(name = "lockpid")
    public String pid; // 锁pid
    @Column(name = "start_time")
    public String startTime; // 开始时间
    @Column(name = "end_time")
    public String endTime; // 结束时间
    @Column(name = "open_result")
    public int openResult; // 开门结果
    @Column(name = "error_code")
    public int errorCode; // 错误码
    @Column(name = "isupdate")
    public int isUpdate;
    @Column(name = "user_phone")
    public String userPhone; // 用户手机号
    /**
     * keyId is the only field here with a Gson name, so JSON read into this class needs key_id for
     * it, while the other fields use their Java names.
     */
    @SerializedName("key_id")
    @Column(name = "key_id")
    public String keyId; // 钥匙id
    @Column(name = "uuid")
    public String uuid;
    @Column(name = "bak1")
    public String bak1;
    @Column(name = "bak2")
    public String bak2;


    /**
     * Prints every column, userPhone included, so logging a record writes the phone number too.
     */
    @Override
    public String toString() {
        return "OpenDoorRecord{" +
                "record_id=" + record_id +
                ", lockName='" + lockName + '\'' +
                ", pid='" + pid + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", openResult=" + openResult +
                ", errorCode=" + errorCode +
                ", isUpdate=" + isUpdate +
                ", userPhone='" + userPhone + '\'' +
                ", keyId='" + keyId + '\'' +
                ", uuid='" + uuid + '\'' +
                ", bak1='" + bak1 + '\'' +
                ", bak2='" + bak2 + '\'' +
                '}';
    }


}
