// Stand-in for the camera vendor SDK (com.macrovideo.sdk): a camera's address and credentials, as stored in the cloud or found on the LAN.
package com.macrovideo.sdk.custom;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {
    private final int nID, nDevID, nPort, nSaveType;
    private final String strName, strIP, strMac, strDomain;
    private String strUsername, strPassword;

    public DeviceInfo(int nID, int nDevID, String strName, String strIP, int nPort, String strUsername, String strPassword,
                      String strMac, String strDomain, int nSaveType) {
        this.nID = nID;
        this.nDevID = nDevID;
        this.strName = strName;
        this.strIP = strIP;
        this.nPort = nPort;
        this.strUsername = strUsername;
        this.strPassword = strPassword;
        this.strMac = strMac;
        this.strDomain = strDomain;
        this.nSaveType = nSaveType;
    }

    public int getnID() { return nID; }
    public int getnDevID() { return nDevID; }
    public String getStrName() { return strName; }
    public String getStrIP() { return strIP; }
    public int getnPort() { return nPort; }
    public String getStrUsername() { return strUsername; }
    public String getStrPassword() { return strPassword; }
    public String getStrMac() { return strMac; }
    public String getStrDomain() { return strDomain; }
    public int getnSaveType() { return nSaveType; }
    public void setStrUsername(String strUsername) { this.strUsername = strUsername; }
    public void setStrPassword(String strPassword) { this.strPassword = strPassword; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(nID);
        p.writeInt(nDevID);
        p.writeString(strName);
        p.writeString(strIP);
        p.writeInt(nPort);
        p.writeString(strUsername);
        p.writeString(strPassword);
        p.writeString(strMac);
        p.writeString(strDomain);
        p.writeInt(nSaveType);
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        public DeviceInfo createFromParcel(Parcel p) {
            return new DeviceInfo(p.readInt(), p.readInt(), p.readString(), p.readString(), p.readInt(), p.readString(),
                    p.readString(), p.readString(), p.readString(), p.readInt());
        }

        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
