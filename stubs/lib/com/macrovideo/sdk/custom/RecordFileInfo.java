// Stand-in for the camera vendor SDK (com.macrovideo.sdk): one recording on a camera's SD card (month 1-12, length in seconds, size in bytes).
package com.macrovideo.sdk.custom;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordFileInfo implements Parcelable {
    public final int year, month, day;
    private final String strFileName;
    private final int uStartHour, uStartMin, uStartSec, uFileTimeLen, nFileSize;

    public RecordFileInfo(String strFileName, int year, int month, int day, int uStartHour, int uStartMin, int uStartSec,
                          int uFileTimeLen, int nFileSize) {
        this.strFileName = strFileName;
        this.year = year;
        this.month = month;
        this.day = day;
        this.uStartHour = uStartHour;
        this.uStartMin = uStartMin;
        this.uStartSec = uStartSec;
        this.uFileTimeLen = uFileTimeLen;
        this.nFileSize = nFileSize;
    }

    public String getStrFileName() { return strFileName; }
    public int getuStartHour() { return uStartHour; }
    public int getuStartMin() { return uStartMin; }
    public int getuStartSec() { return uStartSec; }
    public int getuFileTimeLen() { return uFileTimeLen; }
    public int getnFileSize() { return nFileSize; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(strFileName);
        p.writeInt(year);
        p.writeInt(month);
        p.writeInt(day);
        p.writeInt(uStartHour);
        p.writeInt(uStartMin);
        p.writeInt(uStartSec);
        p.writeInt(uFileTimeLen);
        p.writeInt(nFileSize);
    }

    public static final Creator<RecordFileInfo> CREATOR = new Creator<RecordFileInfo>() {
        public RecordFileInfo createFromParcel(Parcel p) {
            return new RecordFileInfo(p.readString(), p.readInt(), p.readInt(), p.readInt(), p.readInt(), p.readInt(),
                    p.readInt(), p.readInt(), p.readInt());
        }

        public RecordFileInfo[] newArray(int size) {
            return new RecordFileInfo[size];
        }
    };
}
