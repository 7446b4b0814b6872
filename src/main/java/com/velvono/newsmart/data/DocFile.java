/*
 * A MediaInfo for a document found through MediaStore, with a default document bitmap used as its
 * icon. COLUMN is the projection for the query, and its columns are listed in the same order as
 * the constructor's parameters, so a cursor row maps straight onto them.
 */
package com.velvono.newsmart.data;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.ResUtil;

public class DocFile extends MediaInfo {
    public final static String[] COLUMN = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED};
    /**
     * Passes every value to MediaInfo unchanged and only logs them, at error level.
     */
    public DocFile(int id, String path, String name, String title, long size, long time) {
        super(id, path, name, title, size, time);
        Logcat.e("DocFile----id,path,name,title,size,time----------" + id + " " + path + " " + name+ " " + title+ " " + size+ " " + time);
    }

    @Override
    protected Bitmap getDefBmp() {
        return ResUtil.defDoc;
    }

    @Override
    public String toString() {
        return "DocFile==>" + super.toString();
    }
}
