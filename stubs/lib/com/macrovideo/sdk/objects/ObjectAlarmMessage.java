// Stand-in for the camera vendor SDK (com.macrovideo.sdk): an alarm message whose picture AlarmPictureGetter fetches.
package com.macrovideo.sdk.objects;

public class ObjectAlarmMessage {
    public final int alarmId, devId, versionNum;
    public final long alarmTime;
    public final String ip;
    public final boolean hasPosition;

    public ObjectAlarmMessage(int nID, int alarmId, int alarmId2, int devId, int n5, int n6, String s7, String s8,
                              long alarmTime, String s10, String ip, boolean hasPosition, int versionNum, int n14) {
        this.alarmId = alarmId;
        this.devId = devId;
        this.alarmTime = alarmTime;
        this.ip = ip;
        this.hasPosition = hasPosition;
        this.versionNum = versionNum;
    }
}
