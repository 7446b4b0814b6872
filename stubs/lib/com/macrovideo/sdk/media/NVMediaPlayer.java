// Stand-in for the camera vendor SDK (com.macrovideo.sdk): one player window; draws the camera's frame, posts the player messages, drives PTZ, presets, sound and talk.
package com.macrovideo.sdk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.macrovideo.sdk.Cameras;
import com.macrovideo.sdk.custom.RecordFileInfo;
import com.macrovideo.sdk.defines.Defines;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Messages to the handler: live play posts arg1 1 (connecting) then arg1 0 (playing), arg2 = window index; playback
 * posts what 0 arg1 0 once started, then what 0 arg1 2 with arg2 = percent played each second up to 100.
 */
public class NVMediaPlayer extends GLSurfaceView {
    private final int index;
    private Handler handler;
    private volatile Cameras cam;
    private RecordFileInfo record;
    public int stream; // 0 smooth, 1 HD
    public float zoomX = 1, zoomY = 1;
    private int pos;
    private boolean sound = true, reverse, render;
    private FileOutputStream rec;
    private final Runnable tick = new Runnable() {
        public void run() {
            pos++;
            int percent = Math.min(100, pos * 100 / Math.max(1, record.getuFileTimeLen()));
            handler.sendMessage(handler.obtainMessage(0, 2, percent));
            if (percent < 100)
                handler.postDelayed(this, 1000);
            invalidate();
        }
    };

    public NVMediaPlayer(Context context, int screenOrientation, int windowIndex) {
        super(context);
        index = windowIndex;
        // SurfaceView turns drawing off by default, so without this line onDraw would never run
        // and the frame would not appear.
        setWillNotDraw(false);
    }

    // No GL thread: the frame is drawn in onDraw.
    @Override
    public void setRenderMode(int renderMode) {
    }

    /**
     * Empty in this stub, unlike GLSurfaceView, whose onResume and onPause resume and pause its
     * rendering thread; this view starts no such thread.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap f = render ? frame() : null;
        if (f == null) {
            canvas.drawColor(Color.BLACK);
            return;
        }
        int w = f.getWidth() / 2, h = f.getHeight() / 2, dw = (int) (w * zoomX), dh = (int) (h * zoomY);
        canvas.drawBitmap(f, new Rect(w - dw, h - dh, w + dw, h + dh), new Rect(0, 0, getWidth(), getHeight()), null);
    }

    private Bitmap frame() {
        Cameras c = cam;
        if (c == null)
            return null;
        int w = (int) Defines._capWidth, h = (int) Defines._capHeight;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        cv.drawColor(Color.rgb((0x40 + c.pan * 16) & 0xff, 0x60, (0x80 + c.tilt * 16) & 0xff));
        if (c.mirror != reverse)
            cv.scale(-1, 1, w / 2f, h / 2f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(h / 10f);
        RecordFileInfo r = record;
        cv.drawText("IPC " + c.devId + (r != null ? " " + r.getStrFileName() + " " + pos + "s"
                : (stream == 1 ? " HD" : " SD") + " PTZ " + c.pan + "," + c.tilt), w / 20f, h / 5f, p);
        return b;
    }

    public void GetHandler(Handler handler) {
        this.handler = handler;
    }

    public void EnableRender() {
        render = true;
        postInvalidate();
    }

    public void DisableRender() {
        render = false;
        postInvalidate();
    }

    public void setnServerID(int id) {
    }

    public void onOreintationChange(int orientation) {
    }

    public int StartPlay(int a, int b, int streamType, boolean playSound, LoginHandle h) {
        handler.sendMessage(handler.obtainMessage(0, 1, index));
        cam = Cameras.of(h);
        if (cam == null)
            return Cameras.fail(h);
        stream = streamType;
        sound = playSound;
        handler.sendMessage(handler.obtainMessage(0, 0, index));
        postInvalidate();
        return 256;
    }

    public void StopPlay() {
        Cameras c = cam;
        if (c != null)
            c.listening = c.talking = false;
        cam = null;
        postInvalidate();
    }

    public boolean StartPlayBack(int a, LoginHandle h, RecordFileInfo r, boolean b) {
        Cameras c = Cameras.of(h);
        if (c == null)
            return false;
        for (RecordFileInfo x : new ArrayList<>(c.records)) {
            if (x.getStrFileName().equals(r.getStrFileName())) {
                cam = c;
                record = r;
                pos = 0;
                handler.removeCallbacks(tick);
                handler.sendMessage(handler.obtainMessage(0, 0, 0));
                handler.postDelayed(tick, 1000);
                postInvalidate();
                return true;
            }
        }
        return false;
    }

    public void StopPlayBack() {
        handler.removeCallbacks(tick);
        record = null;
        StopPlay();
    }

    public void SetPlayIndex(int percent) {
        if (record != null)
            pos = record.getuFileTimeLen() * percent / 100;
        postInvalidate();
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
        postInvalidate();
    }

    public void SetCamImageOrientation(int n) {
        Cameras c = cam;
        if (c != null && n == 1000)
            c.mirror = !c.mirror;
        postInvalidate();
    }

    public void playAudio() {
        Cameras c = cam;
        if (c != null)
            c.listening = sound;
    }

    public void pauseAudio() {
        Cameras c = cam;
        if (c != null)
            c.listening = false;
    }

    public void SetAudioParam(boolean sound) {
        this.sound = sound;
        playAudio();
    }

    public void StartSpeak() {
        Cameras c = cam;
        if (c != null)
            c.talking = c.speak;
    }

    public void StopSpeak() {
        Cameras c = cam;
        if (c != null)
            c.talking = false;
    }

    public void SendPTZAction(boolean left, boolean right, boolean up, boolean down, int step) {
        Cameras c = cam;
        if (c == null || !c.ptz)
            return;
        c.pan += ((right ? 1 : 0) - (left ? 1 : 0)) * (step + 1);
        c.tilt += ((up ? 1 : 0) - (down ? 1 : 0)) * (step + 1);
        postInvalidate();
    }

    public int SetPTZXLocationID(int presetIndex, LoginHandle h, int deviceID) {
        Cameras c = Cameras.of(h);
        if (c == null)
            return Cameras.fail(h);
        c.presets.put(presetIndex, new Point(c.pan, c.tilt));
        return 256;
    }

    public void CallPTZXLocationID(int presetIndex, LoginHandle h) {
        Cameras c = Cameras.of(h);
        Point p = c != null ? c.presets.get(presetIndex) : null;
        if (p != null) {
            c.pan = p.x;
            c.tilt = p.y;
        }
        postInvalidate();
    }

    public void scale(float sx, float sy) {
        zoomX = sx;
        zoomY = sy;
        postInvalidate();
    }

    public Bitmap Screenshot() {
        return frame();
    }

    // The file holds one JPEG frame: no MP4 muxer here.
    public void StartRecord(String path) {
        Bitmap f = frame();
        if (f == null)
            return;
        try {
            rec = new FileOutputStream(path);
            f.compress(Bitmap.CompressFormat.JPEG, 90, rec);
        } catch (IOException e) {
            rec = null;
        }
    }

    public void StopRecord() {
        try {
            if (rec != null)
                rec.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        rec = null;
    }
}
