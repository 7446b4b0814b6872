/*
 * A MediaInfo subclass for video entries. COLUMN lists MediaStore video columns in the same order
 * as the constructor's parameters, the constructor passes them on unchanged, and the default
 * bitmap is ResUtil.defVideo.
 */
package com.velvono.newsmart.data;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.velvono.newsmart.utils.ResUtil;

public class VideoFile extends MediaInfo {
    public static final String[] COLUMN = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED
    };
    public VideoFile(int id, String path, String name, String title, long size, long dateTaken) {
        super(id, path, name, title, size, dateTaken);
    }

    @Override
    protected Bitmap getDefBmp(){
        return ResUtil.defVideo;
    }

    @Override
    public String toString() {
        return "VideoFile==>" + super.toString();
    }
}
