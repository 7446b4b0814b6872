// Stand-in for the camera vendor SDK (com.macrovideo.sdk): a preset's thumbnail and when it was stored.
package com.macrovideo.sdk.objects;

import android.graphics.Bitmap;

public class PTZXPoint {
    private Bitmap faceImage;
    private long lSaveTime;

    public PTZXPoint(int nID, int nDevID, int nPointNo, long lSaveTime, Bitmap faceImage) {
        this.lSaveTime = lSaveTime;
        this.faceImage = faceImage;
    }

    public Bitmap getFaceImage() { return faceImage; }
    public void setFaceImage(Bitmap faceImage) { this.faceImage = faceImage; }
    public void setlSaveTime(long lSaveTime) { this.lSaveTime = lSaveTime; }
}
