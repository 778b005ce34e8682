/*
 * Groups a statistic's kind, count, score and time bounds, storable through PrefsModel.
 */
package com.ralrotia.eggplant.model;

public class RoomStats extends PrefsModel {
    public int kind;
    public int count;
    public long updateTime;
    public int score;
    public long startTime;
    public long endTime;
}
