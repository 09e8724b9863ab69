/*
 * Holds one date's open-door records together with a boolean check flag.
 */
package com.tortano.handheldneighbor.bean;

import java.util.List;

/**
 * 按日期分组的开门记录
 */
public class OpenDoorRecordsDate {
    public String date; // yyyy年MM月dd日HH:mm
    public List<OpenDoorRecord> records;
    public boolean check;
}
