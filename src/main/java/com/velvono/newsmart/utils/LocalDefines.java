/*
 * Process-wide statics: preallocated byte buffers, a cache of PTZXPoint images by point number for
 * one device at a time, a status bar height lookup and an alarm server host chosen by index.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.macrovideo.sdk.objects.PTZXPoint;

import java.util.Arrays;
import java.util.HashMap;

public class LocalDefines {

    public static final int CAMTYPE_WALL = 1;
    public static final int CAMTYPE_CEIL = 2;

	/**
	 * 1280*960*4 = 4,915,200 bytes, allocated when the class loads.
	 */
	private static byte[] _ImagePixel =  new byte[1280*960*4];

	/**
	 * 256*1024*2 = 524,288 bytes.
	 */
	private static byte[] _SockBuf =  new byte[256*1024*2];


	public static final String SDCardPath = "newSmart";

	/**
	 * 38016*32 = 1,216,512 bytes.
	 */
	private static byte[] _playFaceYUVData =  new byte[38016*32];

	private static boolean isResourrceLoaded = false;
	/**
	 * Its body runs once per process; a null Resources returns without setting the flag, so a
	 * later call still runs it. Buffers are reallocated only if null, and the face buffer is
	 * zeroed.
	 */
	public static void loadResource(Resources resources){
		if (resources == null){
			return;
		}
		if(!isResourrceLoaded){
			if(_ImagePixel == null){
                _ImagePixel = new byte[1280*720*4];
            }
			if(_SockBuf == null){
                _SockBuf = new byte[256*1024*2];
            }
			if(_playFaceYUVData == null){
                _playFaceYUVData = new byte[38016*32];
            }
			Arrays.fill(_playFaceYUVData,(byte) 0);
			isResourrceLoaded = true;
		}

	}
	public static int _PTZXPointDevID = 0;
	public static HashMap<Integer, PTZXPoint> _ptzxPointList = new HashMap<Integer, PTZXPoint>();

	/**
	 * A different devid clears the cache; the point is then reused or created, given the image and
	 * the current time, and stored under its number. Returns false in every case.
	 */
	public static boolean updatePTZXPoints(int devid,int pointno,Bitmap _bmp){
		PTZXPoint ptz = null;
		if(_PTZXPointDevID == devid){
			ptz = _ptzxPointList.get(pointno);
		}else{
			_ptzxPointList.clear();
		}
		if(ptz==null){
			ptz = new PTZXPoint(0, devid, pointno, System.currentTimeMillis(), null);
		}
		if(ptz!= null){
			ptz.setFaceImage(_bmp);
			ptz.setlSaveTime(System.currentTimeMillis());
			_ptzxPointList.remove(pointno);
			_ptzxPointList.put(pointno, ptz);
			_PTZXPointDevID = devid;
		}
		return false;
	}
	
	/**
	 * Returns the number of cached points for whichever device filled the cache last; devid only
	 * affects logging.
	 */
	public static int loadPTZXPoints(int devid){
		Logcat.v("loadPTZXPoints : "+(devid));
		boolean issamephotoid = _PTZXPointDevID == devid?false:true;
    	if(issamephotoid){
			Logcat.v("loadPTZXPoints : "+(devid));
    	}
		
		return _ptzxPointList.size();
	}
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Uses the platform's status bar dimension, or 0 when that resource is not found.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	/**
	 * Indexes 0 to 2 pick one of three hosts; any other index gets the host for index 0.
	 */
	public static String  getV380ServerByIndex(int index){
		String server_v380_str="alarm1.nvdvr.cn";
		switch(index){
			default:break;
			case 0:server_v380_str="alarm1.nvdvr.cn";break;
			case 1:server_v380_str="alarmrec1.nvdvr.cn";break;
			case 2:server_v380_str="alarmrec2.nvdvr.cn";break;
		}
		return server_v380_str;
	}

}
