/*
 * Loads small thumbnails for media items on background threads through one shared instance, and
 * tells the single registered Handler when each is ready. startLoad starts a worker only while
 * fewer than ten are running and the item is not already loading; otherwise the request is
 * dropped. Each worker stores the bitmap on the item and posts an empty message whose code gives
 * the media kind.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;

import com.velvono.newsmart.data.DocFile;
import com.velvono.newsmart.data.MediaInfo;
import com.velvono.newsmart.data.MusicFile;
import com.velvono.newsmart.data.PhotoFile;
import com.velvono.newsmart.data.VideoFile;

public class AsynLoadImg
{
	private static AsynLoadImg instance = null;

	private final int ThreadNum = 10;
	private int threadCn        = 0;
	private Context mContext    = null;

	private Handler hdr = null;

	private AsynLoadImg(Context ctx)
	{
		mContext = ctx.getApplicationContext();
		AsynLoadImg.instance = this;
	}

	public static synchronized AsynLoadImg getInstance(Context ctx)
	{
		if(AsynLoadImg.instance != null)
		{
			return AsynLoadImg.instance;
		}
		else
		{
			Logcat.w("new AsynLoadImg instance");
			return new AsynLoadImg(ctx);
		}
	}

	public synchronized void setHdr(Handler hdr)
	{
		this.hdr = hdr;
	}

	/**
	 * Clears the handler only if it is the one registered, so a caller that leaves cannot
	 * unregister a newer caller's handler.
	 */
	public synchronized void cancelHdr(Handler hdr)
	{
		if(this.hdr == hdr)
			this.hdr = null;
	}

	public synchronized void startLoad(MediaInfo media)
	{
		new LoadThread(media);
	}

	private class LoadThread extends Thread
	{
		private MediaInfo item = null;

		/**
		 * Runs inside the synchronized startLoad, so threadCn is checked and raised under the same
		 * monitor that run uses to lower it. A rejected request leaves item null and the thread
		 * unstarted.
		 */
		public LoadThread(MediaInfo media)
		{
			if(media == null)
				return;

			Logcat.v("LoadThread= " + threadCn + " i.name= " + media.getmName() + "  i.loading= " + media.isLoading());
			if((threadCn < ThreadNum) && (!media.isLoading()))
			{
				threadCn++;
				item = media;
				item.setLoading(true);
				start();
			}
		}

		@Override
		public void run()
		{
			// Codes are 10 for video and for any other kind, 11 for music, 12 for photo and 13 for
			// document, which gets no bitmap.
			int msg = 10;
			if(item instanceof VideoFile)
			{
				item.setBmp(ThumbnailUtils.createVideoThumbnail(item.getmPath(), MediaStore.Video.Thumbnails.MICRO_KIND));
				msg = 10;
			}
			else if(item instanceof MusicFile)
			{
				item.setBmp(ResUtil.getAlbum(item.getmPath(), 50));
				msg = 11;
			}
			else if(item instanceof PhotoFile)
			{
				item.setBmp(MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), item.getmID(), MediaStore.Images.Thumbnails.MICRO_KIND, null));
				msg = 12;
			}
			else if(item instanceof DocFile)
			{
				item.setBmp(null);
				msg = 13;
			}
			synchronized (AsynLoadImg.this) { threadCn--; }
			item.setLoading(false);

			Logcat.d("LoadThread done  i.name= " + item.getmName());
			
			synchronized (AsynLoadImg.this)
			{
	        	if(hdr != null)
	        		hdr.sendEmptyMessageDelayed(msg, 100);
			}
		}
	}
}
