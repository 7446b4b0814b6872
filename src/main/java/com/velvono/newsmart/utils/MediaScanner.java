/*
 * Runs MediaStore queries on background threads and hands each page of results to a Handler, with
 * one scan method per media kind (video, audio, image, document). Each method refuses to start
 * while its own previous thread is alive, otherwise starts a thread that queries one page of COUNT
 * rows, builds typed file objects from the first six cursor columns and posts the list to hdr. The
 * handler is the only state shared across threads: setHdr and the posting block lock the same
 * monitor, and a null handler makes a running scan drop its results. Callers should call setHdr
 * before scanning, or results are discarded.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.DocFile;
import com.velvono.newsmart.data.MusicFile;
import com.velvono.newsmart.data.PhotoFile;
import com.velvono.newsmart.data.VideoFile;

import java.util.ArrayList;
import java.util.List;

public class MediaScanner
{

	/**
	 * Used only to reach the ContentResolver from the worker threads.
	 */
	private Context mContext = null;
	/**
	 * Receives every scan result; null means nobody listens, so running scans stop early and post
	 * nothing.
	 */
	private Handler hdr = null;

	/**
	 * Synchronized on this instance like the posting blocks, so once this returns with null no
	 * scan can post a new message to the old handler; messages already queued with their 500 ms
	 * delay are not removed here.
	 */
	public synchronized void setHdr(Handler hdr)
	{

		Logcat.v("MediaScanner: "+this+" setHdr==>"+hdr);
		this.hdr = hdr;
	}

	/**
	 * Page size, so page n covers result offsets n*COUNT up to n*COUNT+COUNT-1.
	 */
	public static final int COUNT = 50;

	public MediaScanner(Context context)
	{
		this.mContext = context;
	}

	/**
	 * One thread per media kind, so different kinds can scan at once; each field only tells
	 * whether the last scan of its kind is still running.
	 */
	private Thread scanVideoThd = null;
	private Thread scanMusicThd = null;
	private Thread scanPhotoThd = null;
	private Thread scanDocThd = null;

	/**
	 * Returns false without starting anything while the previous video scan is alive, true once a
	 * new thread is started; page 0 is the newest page.
	 */
	public boolean scanVideo(final int page)
	{
		if (scanVideoThd != null && scanVideoThd.isAlive())
		{
			Logcat.e("scanVideo ongoing!!!");
			return false;
		}
		scanVideoThd = new Thread()
		{
			public void run()
			{
				// The LIMIT clause rides on the sort order, ordering by the sixth COLUMN entry
				// newest first; for page 2 it ends "DESC limit 100,50", which selects rows 101 to
				// 150.
				String order = VideoFile.COLUMN[5] + " DESC limit " + (page * COUNT) + "," + COUNT;
				Cursor cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						VideoFile.COLUMN, null, null, order);
				Logcat.v("scanVideo cursor=" + cursor + " order=" + order);
				List<VideoFile> list = new ArrayList<VideoFile>();
				// A null cursor still falls through and posts an empty list.
				if (cursor != null)
				{
					Logcat.d("---cursor.getCount()==" + cursor.getCount());
					while (cursor.moveToNext())
					{
						// Checked per row so clearing the handler aborts a long scan; the cursor
						// is closed before returning and nothing is posted.
						if (hdr == null)
						{
							Logcat.e("-----------scanVideo hdr null, break.--------------");
							cursor.close();
							return;
						}
						// Columns are read by position, so the COLUMN array order must match these
						// constructor arguments.
						list.add(new VideoFile(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor
								.getString(3), cursor.getLong(4), cursor.getLong(5)));
					}
					cursor.close();
				}
				// Same monitor as setHdr, so the null check and the send cannot interleave with a
				// handler change.
				synchronized (MediaScanner.this)
				{
					if (hdr != null)
					{
						// what 1 marks video results (music 2, photo 3, doc 4); obj carries the
						// list.
						Message msg = hdr.obtainMessage(1, list);
						// arg1 is a string resource id: the refresh message for page 0, the load
						// message for later pages.
						msg.arg1 = page == 0 ? R.string.refresh_suc : R.string.load_suc;
						hdr.sendMessageDelayed(msg, 500);
					}
				}
				Logcat.e("-----------scanVideo done--------------");
			};
		};
		scanVideoThd.start();
		return true;
	}

	/**
	 * Same flow as scanVideo over the audio table, posting with what 2.
	 */
	public boolean scanMusic(final int page)
	{
		if (scanMusicThd != null && scanMusicThd.isAlive())
		{
			Logcat.e("scanMusic ongoing!!!");
			return false;
		}
		scanMusicThd = new Thread()
		{
			public void run()
			{
				String order = MusicFile.COLUMN[5] + " DESC limit " + (page * COUNT) + "," + COUNT;
				Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MusicFile.COLUMN, null, null, order);
				Logcat.v("scanMusic cursor=" + cursor + " order=" + order);
				List<MusicFile> list = new ArrayList<MusicFile>();
				if (cursor != null)
				{
					Logcat.d("---cursor.getCount()==" + cursor.getCount());
					while (cursor.moveToNext())
					{
						if (hdr == null)
						{
							Logcat.e("-----------scanMusic hdr null, break.--------------");
							cursor.close();
							return;
						}
						list.add(new MusicFile(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor
								.getString(3), cursor.getLong(4), cursor.getLong(5)));
					}
					cursor.close();
				}
				synchronized (MediaScanner.this)
				{
					if (hdr != null)
					{
						Message msg = hdr.obtainMessage(2, list);
						msg.arg1 = page == 0 ? R.string.refresh_suc : R.string.load_suc;
						hdr.sendMessageDelayed(msg, 500);
					}
				}
				Logcat.e("-----------scanMusic done--------------");
			};
		};
		scanMusicThd.start();
		return true;
	}

	/**
	 * Same flow as scanVideo over the images table, posting with what 3.
	 */
	public boolean scanPhoto(final int page)
	{
		if (scanPhotoThd != null && scanPhotoThd.isAlive())
		{
			Logcat.e("scanPhoto ongoing!!!");
			return false;
		}
		scanPhotoThd = new Thread()
		{
			public void run()
			{
				String order = PhotoFile.COLUMN[5] + " DESC limit " + (page * COUNT) + "," + COUNT;
				Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						PhotoFile.COLUMN, null, null, order);
				Logcat.v("scanPhoto cursor=" + cursor + " order=" + order);
				List<PhotoFile> list = new ArrayList<PhotoFile>();
				if (cursor != null)
				{
					Logcat.d("---cursor.getCount()==" + cursor.getCount());
					while (cursor.moveToNext())
					{
						if (hdr == null)
						{
							Logcat.e("-----------scanPhoto hdr null, break.--------------");
							cursor.close();
							return;
						}
						list.add(new PhotoFile(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor
								.getString(3), cursor.getLong(4), cursor.getLong(5)));
					}
					cursor.close();
				}
				synchronized (MediaScanner.this)
				{
					if (hdr != null)
					{
						Message msg = hdr.obtainMessage(3, list);
						msg.arg1 = page == 0 ? R.string.refresh_suc : R.string.load_suc;
						hdr.sendMessageDelayed(msg, 500);
					}
				}
				Logcat.e("-----------scanPhoto done--------------");
			};
		};
		scanPhotoThd.start();
		return true;
	}

	/**
	 * Same flow as scanVideo over the generic files table, filtered to four document MIME types
	 * and posting with what 4.
	 */
	public boolean scanDoc(final int page)
	{
		if (scanDocThd != null && scanDocThd.isAlive())
		{
			Logcat.e("scanDocThd ongoing!!!");
			return false;
		}
		scanDocThd = new Thread()
		{
			public void run()
			{
				String order = DocFile.COLUMN[5] + " DESC limit " + (page * COUNT) + "," + COUNT;
				// Each "?" is bound in order to selectargs, so the clause matches a row whose MIME
				// type equals any of the four values.
				String selected = MediaStore.Files.FileColumns.MIME_TYPE + "= ? " + " or "
						+ MediaStore.Files.FileColumns.MIME_TYPE + " = ? " + " or "
						+ MediaStore.Files.FileColumns.MIME_TYPE + " = ? " + " or "
						+ MediaStore.Files.FileColumns.MIME_TYPE + " = ? ";
				String selectargs[] = new String[] { "application/pdf", "application/msword",
						"application/vnd.ms-powerpoint", "application/vnd.ms-excel" };
				// The files table of the "external" volume holds all file types, hence the
				// selection.
				Cursor cursor = mContext.getContentResolver().query(MediaStore.Files.getContentUri("external"),
						DocFile.COLUMN, selected, selectargs, order);
				Logcat.v("scanDocThd cursor=" + cursor + " order=" + order);
				List<DocFile> list = new ArrayList<DocFile>();
				if (cursor != null)
				{
					Logcat.d("---cursor.getCount()==" + cursor.getCount());
					while (cursor.moveToNext())
					{
						if (hdr == null)
						{
							Logcat.e("-----------scanDocThd hdr null, break.--------------");
							cursor.close();
							return;
						}
						list.add(new DocFile(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor
								.getString(3), cursor.getLong(4), cursor.getLong(5)));
					}
					cursor.close();
				}
				synchronized (MediaScanner.this)
				{
					if (hdr != null)
					{
						Message msg = hdr.obtainMessage(4, list);
						msg.arg1 = page == 0 ? R.string.refresh_suc : R.string.load_suc;
						hdr.sendMessageDelayed(msg, 500);
					}
				}
				Logcat.e("-----------scanDocThd done--------------");
			};
		};
		scanDocThd.start();
		return true;
	}

}
