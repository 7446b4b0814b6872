// Stand-in for the camera vendor SDK (com.macrovideo.sdk): a camera's alarm settings as read or written.
package com.macrovideo.sdk.setting;

public class AlarmAndPromptInfo {
    private final int nResult;
    private final boolean bMainAlarmSwitch;

    AlarmAndPromptInfo(int nResult, boolean bMainAlarmSwitch) {
        this.nResult = nResult;
        this.bMainAlarmSwitch = bMainAlarmSwitch;
    }

    public int getnResult() { return nResult; }
    public boolean isbMainAlarmSwitch() { return bMainAlarmSwitch; }
}
