// Stand-in for the camera vendor SDK (com.macrovideo.sdk): lists a camera's SD-card records of one day and time range (month 0-based), synchronously.
package com.macrovideo.sdk.media;

import com.macrovideo.sdk.Cameras;
import com.macrovideo.sdk.custom.RecordFileInfo;

import java.util.ArrayList;

public class RecordFileHelper {
    public static int getRecordFiles(LoginHandle h, IRecFileCallback cb, int a, int b, short year, short month, short day,
                                     short startH, short startM, short startS, short endH, short endM, short endS, int devID) {
        Cameras c = Cameras.of(h);
        if (c == null)
            return Cameras.fail(h);
        int from = startH * 3600 + startM * 60 + startS, to = endH * 3600 + endM * 60 + endS;
        ArrayList<RecordFileInfo> list = new ArrayList<>();
        for (RecordFileInfo r : new ArrayList<>(c.records)) {
            int t = r.getuStartHour() * 3600 + r.getuStartMin() * 60 + r.getuStartSec();
            if (r.year == year && r.month == month + 1 && r.day == day && t >= from && t <= to)
                list.add(r);
        }
        cb.onReceiveFile(256, 0, list);
        return 256;
    }
}
