// Stand-in for the camera vendor SDK (com.macrovideo.sdk): a camera's SD-card and record settings (sizes in MB, frame size 1001..1006).
package com.macrovideo.sdk.setting;

import com.macrovideo.sdk.Cameras;

public class RecordInfo {
    private final int nResult, nRecordStat, nFrameSize, nDiskSize, nDiskRemainSize;
    private final boolean bAutoRecord, bAlarmRecord, audio;

    RecordInfo(int nResult, Cameras c) {
        this.nResult = nResult;
        nRecordStat = c != null ? c.recordStat : 0;
        nFrameSize = c != null ? c.frameSize : 0;
        nDiskSize = c != null ? c.diskSize : 0;
        nDiskRemainSize = c != null ? c.diskFree : 0;
        bAutoRecord = c != null && c.autoRecord;
        bAlarmRecord = c != null && c.alarmRecord;
        audio = c != null && c.audio;
    }

    public int getnResult() { return nResult; }
    public int getnRecordStat() { return nRecordStat; }
    public int getnFrameSize() { return nFrameSize; }
    public boolean isIs1080PEnable() { return nFrameSize == 1001; }
    public boolean isIs720Enable() { return nFrameSize == 1001; }
    public boolean isIs960PEnable() { return nFrameSize == 1007; }
    public boolean isD1Enable() { return nFrameSize == 1002; }
    public boolean isVGAEnable() { return nFrameSize == 1003; }
    public boolean isCIFEnable() { return nFrameSize == 1004; }
    public boolean isQVGAEnable() { return nFrameSize == 1005; }
    public boolean isQCIFEnable() { return nFrameSize == 1006; }
    public int getnDiskSize() { return nDiskSize; }
    public int getnDiskRemainSize() { return nDiskRemainSize; }
    public boolean isbAutoRecord() { return bAutoRecord; }
    public boolean isbAlarmRecord() { return bAlarmRecord; }
    public boolean isAudioEnable() { return audio; }
    public int getnAudioEnable() { return audio ? 1 : 0; }
    public boolean isSDCardFormatting() { return false; }
    public boolean isNewVersion() { return true; }
    public int getnFullRecordOP() { return 0; }
}
