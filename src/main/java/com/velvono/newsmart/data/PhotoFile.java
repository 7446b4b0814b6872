/*
 * MediaInfo for images. COLUMN lists the media store image columns in the same order as the
 * constructor's parameters (id, path, display name, title, size, date added). getDefBmp supplies
 * the photo placeholder until a thumbnail is cached.
 */
package com.velvono.newsmart.data;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.velvono.newsmart.utils.ResUtil;

public class PhotoFile extends MediaInfo{
	public static final String[] COLUMN = {
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.DISPLAY_NAME,
		MediaStore.Images.ImageColumns.TITLE,
		MediaStore.Images.ImageColumns.SIZE,
		MediaStore.Images.ImageColumns.DATE_ADDED
	};
	
	public PhotoFile(int mid, String path, String name, String title, long size, long time) {
		super(mid, path, name, title, size, time);
	}
	
	@Override
	protected Bitmap getDefBmp(){
		return ResUtil.defPhoto;
	}

	@Override
	public String toString() {
		return "PhotoFile==>" + super.toString();
	}
}
