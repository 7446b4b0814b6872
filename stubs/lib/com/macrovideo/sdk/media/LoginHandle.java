// Stand-in for the camera vendor SDK (com.macrovideo.sdk): a login's result code (256 OK, -257 network error) and the camera's capabilities.
package com.macrovideo.sdk.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.macrovideo.sdk.Cameras;

public class LoginHandle implements Parcelable {
    private final int nResult, nDeviceID, camType, nPTZXCount;
    private final boolean bReversePRI, bPTZ, bSpeak, bAudio;

    LoginHandle(int nResult, int nDeviceID, Cameras c) {
        this.nResult = nResult;
        this.nDeviceID = nDeviceID;
        camType = c != null ? c.camType : 0;
        nPTZXCount = c != null ? c.ptzxCount : 0;
        bReversePRI = c != null && c.reversePRI;
        bPTZ = c != null && c.ptz;
        bSpeak = c != null && c.speak;
        bAudio = c != null && c.audio;
    }

    private LoginHandle(Parcel p) {
        nResult = p.readInt();
        nDeviceID = p.readInt();
        camType = p.readInt();
        nPTZXCount = p.readInt();
        boolean[] b = p.createBooleanArray();
        bReversePRI = b[0];
        bPTZ = b[1];
        bSpeak = b[2];
        bAudio = b[3];
    }

    public int getnResult() { return nResult; }
    public int getnDeviceID() { return nDeviceID; }
    public int getCamType() { return camType; }
    public boolean isbReversePRI() { return bReversePRI; }
    public boolean isbPTZ() { return bPTZ; }
    public boolean isbPTZX() { return nPTZXCount > 0; }
    public int getnPTZXCount() { return nPTZXCount; }
    public boolean isbSpeak() { return bSpeak; }
    public boolean isbAudio() { return bAudio; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(nResult);
        p.writeInt(nDeviceID);
        p.writeInt(camType);
        p.writeInt(nPTZXCount);
        p.writeBooleanArray(new boolean[] {bReversePRI, bPTZ, bSpeak, bAudio});
    }

    public static final Creator<LoginHandle> CREATOR = new Creator<LoginHandle>() {
        public LoginHandle createFromParcel(Parcel p) {
            return new LoginHandle(p);
        }

        public LoginHandle[] newArray(int size) {
            return new LoginHandle[size];
        }
    };
}
