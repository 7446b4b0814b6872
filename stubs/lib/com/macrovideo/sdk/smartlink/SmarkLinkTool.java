// Stand-in for the camera vendor SDK (com.macrovideo.sdk): SmartLink Wi-Fi setup; a waiting camera whose Wi-Fi matches joins the LAN.
package com.macrovideo.sdk.smartlink;

import com.macrovideo.sdk.Cameras;

public class SmarkLinkTool {
    public static void StartSmartConnection(int n, String ssid, String pwd) {
        for (Cameras c : Cameras.all.values()) {
            if (!c.joined && c.ssid.equals(ssid) && c.wifiPwd.equals(pwd))
                c.joined = true;
        }
    }

    public static void StopSmartConnection() {
    }
}
