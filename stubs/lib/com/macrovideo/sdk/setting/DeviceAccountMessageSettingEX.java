// Stand-in for the camera vendor SDK (com.macrovideo.sdk): changes the user and password a camera holds.
package com.macrovideo.sdk.setting;

import com.macrovideo.sdk.Cameras;
import com.macrovideo.sdk.custom.DeviceInfo;
import com.macrovideo.sdk.media.LoginHandle;

public class DeviceAccountMessageSettingEX {
    public static AccountInfo setAccountMessage(DeviceInfo dev, String user, String pwd, int n, LoginHandle h) {
        Cameras c = Cameras.of(h);
        if (c == null)
            return new AccountInfo(Cameras.fail(h), user, pwd);
        c.user = user;
        c.pwd = pwd;
        return new AccountInfo(256, user, pwd);
    }
}
