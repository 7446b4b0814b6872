// Stand-in for the camera vendor SDK (com.macrovideo.sdk): formats a camera's SD card (1001 OK, -1 network error, 0 no card).
package com.macrovideo.sdk.setting;

import com.macrovideo.sdk.Cameras;
import com.macrovideo.sdk.custom.DeviceInfo;
import com.macrovideo.sdk.media.LoginHandle;

public class DeviceSDCardFormatSettingEX {
    public static int setSDCardFormat(DeviceInfo dev, LoginHandle h) {
        Cameras c = Cameras.of(h);
        if (c == null)
            return -1;
        if (c.recordStat == -11)
            return 0;
        c.records.clear();
        c.diskFree = c.diskSize;
        c.recordStat = 0;
        return 1001;
    }
}
