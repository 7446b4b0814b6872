/*
 * Describes one media file and offers it through the local NanoHTTPD server. The constructor
 * precomputes a size-and-date description. getWebPath first has softLinkMode create a symbolic
 * link, named after the media id, in the app's files directory, then builds an http URL on the
 * device's address and NanoHTTPD.PORT. Thumbnails go through the shared ImgCache keyed by path:
 * getBmp requests an async load on a miss and returns the subclass's placeholder until setBmp
 * stores a bitmap.
 */
package com.velvono.newsmart.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import com.velvono.newsmart.utils.AsynLoadImg;
import com.velvono.newsmart.utils.ImgCache;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.NanoHTTPD;
import com.velvono.newsmart.utils.NetUtils;
import com.velvono.newsmart.utils.ResUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 多媒体信息
 *
 */
public class MediaInfo implements Serializable{
	private int mID;
	private String mPath;
	private String mName;
	private String mTitle;
	private String descrption;
	private boolean loading = false;

	@SuppressLint({"DefaultLocale", "SimpleDateFormat"})
	public MediaInfo(int mid, String path, String name, String title, long size, long time){
		mID = mid;
		mPath = path;
		mName = name;
		mTitle = title;

		// 选择合适的大小单位
		final String[] units = new String[] { "B", "KB", "MB", "GB" };
		// digitGroups is the index into units plus one, and unit is the matching divisor; the loop
		// stops at GB. Example: size 1536 is at least 1024, so digitGroups becomes 2 and unit
		// 1024; 1536 is below 1048576, so the loop breaks and the text is "1.50KB". Anything under
		// 1024 stays in B.
		int digitGroups = 1;
		int unit = 1;
		while (digitGroups < units.length) {
			int next = unit * 1024;
			if(size < next){
				break;
			}
			++digitGroups;
			unit = next;
		}

		// time is in seconds, so it is multiplied by 1000 for Date's milliseconds. Both the number
		// and the date use the default locale.
		descrption = String.format("%.2f%s %s",(float)size / unit, units[digitGroups-1], new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time * 1000)));

		Logcat.i("size: " + size + " time: " + time + " get one media===>" + this);
	}


	public String getWebPath(Context context){
		// A URL is returned only after the link has been created; any failure yields an empty
		// string, never null.
		if(!softLinkMode(context)){
			return "";
		}

		URL url = null;
		try {
			// The extension is the text after the last dot, lowercased; with no dot, the whole
			// path is used. Office and PDF files keep their extension in the URL path so it
			// matches the link name built in softLinkMode. Example: id 42 and "/sdcard/a.PDF" give
			// path "/42.pdf"; other types are served as "/42".
			String subfix = mPath.substring(mPath.lastIndexOf(".") + 1).toLowerCase();
			if(subfix.equals("doc") || subfix.equals("docx") ||
			   subfix.equals("ppt") || subfix.equals("pptx") ||
			   subfix.equals("xls") || subfix.equals("xlsx") ||
			   subfix.equals("pdf")){
				url = new URL("http", NetUtils.getDefaultIpAddresses(context), NanoHTTPD.PORT, "/" + mID + "." + subfix);
			}else{
				url = new URL("http", NetUtils.getDefaultIpAddresses(context), NanoHTTPD.PORT, "/" + mID);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if(null == url){
			return "";
		}else{
			return url.toString();
		}
	}

	protected boolean softLinkMode(Context context){
		if(!exist()){
			Logcat.e("linkPath origin file do not exist!");
			return false;
		}

		// The link name follows the same extension rule as getWebPath, so the two extension lists
		// must stay identical.
		String linkPath = context.getFilesDir() + File.separator + mID;

		String subfix = mPath.substring(mPath.lastIndexOf(".") + 1).toLowerCase();
		if(subfix.equals("doc") || subfix.equals("docx")||
			subfix.equals("ppt") || subfix.equals("pptx")||
			subfix.equals("xls") || subfix.equals("xlsx") ||
			subfix.equals("pdf")){
			linkPath = linkPath + "." + subfix;
		}

		// Any old link is removed first, because ln -s fails when the target name already exists.
		// A failed delete is only logged.
		boolean deleted = new File(linkPath).delete();
		Logcat.v("softLinkMode delete link==>" + deleted);
		String cmd[] = { "ln", "-s", mPath, linkPath};
		StringBuilder linkStr = new StringBuilder();
		for(int index = 0; index < cmd.length; ++index){
			linkStr.append(cmd[index]);
			linkStr.append(" ");
		}

		try {
			// The error stream is read to its end before waitFor, and only exit status 0 counts as
			// success. Standard output is not read.
			Process process = Runtime.getRuntime().exec(cmd);
			InputStream err = process.getErrorStream();
			InputStreamReader isr = new InputStreamReader(err);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				Logcat.e("line=" + line);
			}

			int status = process.waitFor();
			if (status == 0) {
				Logcat.i("linkPath file success. cmd===> " + linkStr.toString());
				return true;
			} else {
				Logcat.e("status = " + status + ", run ln -s failed! cmd===> " + linkStr.toString());
				return false;
			}
		} catch (Exception e) {
			Logcat.e("softLinkMode error, run ln -s failed! cmd===> " + linkStr.toString() + "\n" + e.toString());
			e.printStackTrace();
		}

		return false;
	}

	public boolean exist(){
		return new File(mPath).exists();
	}


	/**
	 * Synchronized with setBmp on this instance. On a cache miss a load is requested and the
	 * placeholder is returned in the meantime.
	 */
	public synchronized Bitmap getBmp(Context context){
		Bitmap bitmap = ImgCache.getInstance().get(mPath);
		if(null == bitmap){
			AsynLoadImg.getInstance(context).startLoad(this);
			bitmap = getDefBmp();
		}
		return bitmap;
	}

	public synchronized void setBmp(Bitmap bmp){
		// A null result still caches the placeholder under this path, so later getBmp calls find a
		// cache entry and do not request another load.
		if(null == bmp){
			Logcat.e("setBmp error: null!==>" + this);
			bmp = getDefBmp();
		}
		ImgCache.getInstance().put(mPath, bmp);
	}

	/**
	 * Subclasses override this to choose their own placeholder image.
	 */
	protected Bitmap getDefBmp(){
		return ResUtil.defVideo;
	}


	@Override
	public String toString() {
		return "MediaInfo{" +
				"mID=" + mID +
				", mName='" + mName + '\'' +
				", mPath='" + mPath + '\'' +
				", mTitle='" + mTitle + '\'' +
				", descrption=" + descrption +
				'}';
	}

	public int getmID() {
		return mID;
	}
	public String getmName() {
		return mName;
	}
	public String getmPath() {
		return mPath;
	}
	public String getmTitle() {
		return mTitle;
	}
	public String getDescrption() {
		return descrption;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}
}
