// Stand-in for the camera vendor SDK (com.macrovideo.sdk): reads and arms/disarms a camera's alarm; reading fills ServerAlarmAreaList.
package com.macrovideo.sdk.setting;

import com.macrovideo.sdk.Cameras;
import com.macrovideo.sdk.custom.DeviceInfo;
import com.macrovideo.sdk.media.LoginHandle;

import java.util.ArrayList;

public class DeviceAlarmAndPromptSettingEX {
    public static ArrayList<Integer> ServerAlarmAreaList = new ArrayList<Integer>();

    public static AlarmAndPromptInfo getAlarmAndPropmt(DeviceInfo dev, LoginHandle h) {
        Cameras c = Cameras.of(h);
        if (c == null)
            return new AlarmAndPromptInfo(Cameras.fail(h), false);
        ServerAlarmAreaList = new ArrayList<Integer>(c.areas);
        return new AlarmAndPromptInfo(256, c.alarm);
    }

    // mainSwitch arms the camera; areas is the alarm-area list; the other flags and the three schedules are not kept.
    public static AlarmAndPromptInfo setAlarmAndPropmt(DeviceInfo dev, boolean b1, boolean mainSwitch, boolean b3,
            boolean b4, boolean b5, int n6, boolean b7, int n8, boolean b9, int n10, int n11,
            int s1, int s1h, int s1m, int s1s, int e1h, int e1m, int e1s,
            int s2, int s2h, int s2m, int s2s, int e2h, int e2m, int e2s,
            int s3, int s3h, int s3m, int s3s, int e3h, int e3m, int e3s, ArrayList<Integer> areas, LoginHandle h) {
        Cameras c = Cameras.of(h);
        if (c == null)
            return new AlarmAndPromptInfo(Cameras.fail(h), false);
        c.alarm = mainSwitch;
        c.areas = new ArrayList<Integer>(areas);
        return new AlarmAndPromptInfo(256, c.alarm);
    }
}
