// Stand-in for the camera vendor SDK (com.macrovideo.sdk): an alarm picture and its result code (256 OK).
package com.macrovideo.sdk.objects;

import android.graphics.Bitmap;

public class AlarmImageResult {
    private final int nResult;
    private final Bitmap aImage;

    public AlarmImageResult(int nResult, Bitmap aImage) {
        this.nResult = nResult;
        this.aImage = aImage;
    }

    public Bitmap getaImage() { return aImage; }
    public int getnReuslt() { return nResult; }
}
