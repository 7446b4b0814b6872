// Stand-in for the camera vendor SDK (com.macrovideo.sdk): the cameras on the LAN (those that have joined Wi-Fi), without their passwords.
package com.macrovideo.sdk.tools;

import com.macrovideo.sdk.Cameras;
import com.macrovideo.sdk.custom.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanner {
    public static List<DeviceInfo> getDeviceListFromLan(int n) {
        List<DeviceInfo> list = new ArrayList<>();
        for (Cameras c : Cameras.all.values()) {
            if (c.joined)
                list.add(new DeviceInfo(0, c.devId, "IPC" + c.devId, "127.0.0.1", 5050, c.user, "",
                        String.format("00:1A:2B:%02X:%02X:%02X", c.devId >> 16 & 0xff, c.devId >> 8 & 0xff, c.devId & 0xff), "", 0));
        }
        return list;
    }
}
