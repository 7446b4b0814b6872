// Stand-in for the camera vendor SDK (com.macrovideo.sdk): reads and changes a camera's record mode and frame size.
package com.macrovideo.sdk.setting;

import com.macrovideo.sdk.Cameras;
import com.macrovideo.sdk.custom.DeviceInfo;
import com.macrovideo.sdk.media.LoginHandle;

public class DeviceRecordSettingEX {
    public static RecordInfo getRecordSetting(DeviceInfo dev, LoginHandle h) {
        Cameras c = Cameras.of(h);
        return new RecordInfo(c != null ? 256 : Cameras.fail(h), c);
    }

    public static RecordInfo setRecordSetting(DeviceInfo dev, boolean auto, boolean alarm, int n1, int frameSize, int n2,
                                              LoginHandle h) {
        Cameras c = Cameras.of(h);
        if (c == null)
            return new RecordInfo(Cameras.fail(h), null);
        c.autoRecord = auto;
        c.alarmRecord = alarm;
        c.frameSize = frameSize;
        return new RecordInfo(256, c);
    }
}
