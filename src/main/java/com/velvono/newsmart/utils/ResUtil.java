/*
 * Static resource helpers for one application context: init stores the context and builds the
 * default thumbnails, and must run before getString, getVer or getCacheDir. The other helpers read
 * picture orientation, build decode options and extract album covers from audio files.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import java.io.File;

public class ResUtil {
    private static Context context = null;
    public static Bitmap defAlarm, defDoc, defMusic, defPhoto, defVideo;

    public static void init(Context ctx) {
        // The application context is kept so no activity is held by the static field.
        context = ctx.getApplicationContext();
        defAlarm = solid(Color.LTGRAY);
        defDoc = solid(Color.rgb(0x4a, 0x86, 0xe8));
        defMusic = solid(Color.rgb(0xe8, 0x6a, 0x4a));
        defPhoto = solid(Color.rgb(0x4a, 0xb8, 0x6a));
        defVideo = solid(Color.DKGRAY);
    }

    private static Bitmap solid(int color) {
        // Each default thumbnail is a 64×64 bitmap filled with one colour.
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    public static String getString(int id) {
        return context.getString(id);
    }

    public static String getVer() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logcat.e("getVer error==>" + e.toString());
            // A failed lookup gives "0" as the version.
            return "0";
        }
    }

    public static File getCacheDir() {
        File dir = new File(context.getCacheDir(), "alarm");
        // mkdirs does nothing when the folder already exists, so every call returns the same
        // folder.
        dir.mkdirs();
        return dir;
    }

    /** 解码缩放倍数 */
    public static BitmapFactory.Options getOpt(int sample) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inSampleSize 4, for example, decodes at a quarter of the width and height.
        opt.inSampleSize = sample;
        return opt;
    }

    public static int readPictureDegree(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
            Logcat.e("readPictureDegree error==>" + e.toString());
        }
        // Orientations other than the three rotations, and any read error, give 0.
        return 0;
    }

    /** 音频文件的专辑封面，缩放到 size×size；没有时 null */
    public static Bitmap getAlbum(String path, int size) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            byte[] art = mmr.getEmbeddedPicture();
            if (art == null)
                return null;
            Bitmap bmp = BitmapFactory.decodeByteArray(art, 0, art.length);
            // The cover is stretched to a square whatever its aspect ratio; undecodable data gives
            // null.
            return bmp == null ? null : Bitmap.createScaledBitmap(bmp, size, size, true);
        } catch (Exception e) {
            Logcat.e("getAlbum error==>" + e.toString());
            return null;
        } finally {
            try {
                // The retriever is released on every path; errors from release itself are ignored.
                mmr.release();
            } catch (Exception e) {
            }
        }
    }
}
