// Stand-in for the camera vendor SDK (com.macrovideo.sdk): logs in to a registered camera, checking it is on the LAN and the user/password.
package com.macrovideo.sdk.media;

import com.macrovideo.sdk.Cameras;
import com.macrovideo.sdk.custom.DeviceInfo;

public class LoginHelperEX {
    public static LoginHandle getDeviceParamEX(DeviceInfo dev, int n) {
        Cameras c = Cameras.all.get(dev.getnDevID());
        if (c == null || !c.joined)
            return new LoginHandle(-257, dev.getnDevID(), null);
        if (!c.user.equals(dev.getStrUsername()) || !c.pwd.equals(dev.getStrPassword()))
            return new LoginHandle(-258, dev.getnDevID(), null); // wrong user or password
        return new LoginHandle(256, dev.getnDevID(), c);
    }

    public static LoginHandle getDeviceParamRecordFileEX(DeviceInfo dev, int n) {
        return getDeviceParamEX(dev, n);
    }
}
