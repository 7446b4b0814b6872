/*
 * MediaInfo for audio files. COLUMN lists the media store columns in the same order as the
 * constructor's parameters (id, path, display name, title, size, date added). getDefBmp supplies
 * the music placeholder until a thumbnail is cached.
 */
package com.velvono.newsmart.data;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.velvono.newsmart.utils.ResUtil;

public class MusicFile extends MediaInfo{
	public static final String[] COLUMN = {
		MediaStore.Audio.Media._ID,// 音频id
		MediaStore.Audio.Media.DATA, //音频文件路径
		MediaStore.Audio.Media.DISPLAY_NAME,//显示名字
		MediaStore.Audio.Media.TITLE,//音频的标题
		MediaStore.Audio.Media.SIZE,//音频文件的大小
		MediaStore.Audio.Media.DATE_ADDED // 添加时间
	};
	
	public MusicFile(int mid, String path, String name, String title, long size, long time) {
		super(mid, path, name, title, size, time);
	}
	
	@Override
	protected Bitmap getDefBmp(){
		return ResUtil.defMusic;
	}

	@Override
	public String toString() {
		return "MusicFile==>" + super.toString(); 
	}
}
