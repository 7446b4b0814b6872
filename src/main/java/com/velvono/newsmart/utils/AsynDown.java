/*
 * Downloads an app's file over HTTP on its own thread, which the constructor starts at once, and
 * reports to a Handler. For each chunk read it posts progress message 0. At the end it checks the
 * MD5 and sends message 1, with the result code in arg1 and the error text in obj. stopDown clears
 * the handler, which ends the read loop and stops any further message from being posted.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.AppItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AsynDown extends Thread
{
	private AppItem app = null;
	private Handler hdr = null;
	private Context context = null;

	public AsynDown(Context ctx, Handler hdr, AppItem app)
	{
		this.context = ctx;
		this.hdr = hdr;
		this.app = app;
		start();
	}

	/**
	 * Synchronized like the two blocks in run that read hdr, so once this returns no new message
	 * is posted.
	 */
	public synchronized void stopDown()
	{
		hdr = null;
	}

	@Override
	public void run()
	{
		String err = "";
		// 0 means success, -2 the file could not be opened and -3 a checksum mismatch; the code
		// stays -1 for any other exception, such as a network failure.
		int code    = -1;

		File outFile = app.getFile();

		Logcat.e("old file name=" + outFile.getName() + " size=" + outFile.length());

		try
		{
			HttpClient client = HttpUtil.getInstance(context).getClient();
			String url = app.getUrl();
			Logcat.v("start get down: url===>" + url);
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			FileOutputStream out = new FileOutputStream(outFile);
			
			// HttpEntity reports a negative length when it is unknown, and setSum receives that
			// value unchanged.
			long len = entity.getContentLength();
			Logcat.i("app getContentLength=>" + len);
			app.setSum(len);
			
		    int bufSize = 8192;
		    byte[] buffer = new byte[bufSize];
		    while (true)
		    {
        	    int readCount = content.read(buffer);
        	    if(readCount == -1)
        	    {
        	    	break;
        	    }
				out.write(buffer, 0, readCount);
				app.addDown(readCount);
				synchronized (this)
				{
    	        	if(hdr != null)
    	        	{
    	        		hdr.sendEmptyMessageDelayed(0, 100);
    	        	}
    	        	else
    	        	{
    	        		Logcat.e("null hdr break!!");
    	        		break;
    	        	}
				}
		    }
		    out.flush();
		    out.close();
		    get.abort();

		    // Also runs after a stop broke the loop, then on a partial file, though with hdr null
		    // no result is sent.
		    if(app.checkMd5())
		    {
		    	code = 0;
		    }
		    else
		    {
		    	code = -3;
		    	err = context.getString(R.string.md5_error);
		    }
		}
		catch (FileNotFoundException e)
		{
			code = -2;
			err = context.getString(R.string.file_error);
			Logcat.e("down app file error!===>\n" + e.toString());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			err = context.getString(R.string.net_error);
			Logcat.e("down app net error!===>\n" + e.toString());
			e.printStackTrace();
		}
		
		Logcat.e("new file name=" + outFile.getName() + " size=" + outFile.length() + "\ncode=" + code + " error=" + err);

		synchronized (this)
		{
        	if(hdr != null)
        	{
        		// Drops pending delayed progress messages so that none arrives after result
        		// message 1.
        		hdr.removeMessages(0);
            	Message msg = hdr.obtainMessage(1);
            	msg.arg1 = code;
            	msg.obj = err;
            	hdr.sendMessage(msg);
        	}
		}
		
		stopDown();
		Logcat.v("quit down app");
	}
}
