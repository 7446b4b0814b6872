/*
 * Runs one short UPnP discovery for media renderers and keeps the devices it finds in a list keyed
 * by UDN, posting message 0 to registered handlers on each change. The thread starts the control
 * point once, searches, waits 5 seconds and stops it. It then waits through three 2 second rounds
 * and ends on its own.
 */
package com.velvono.newsmart.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;

public class DlnaContaner2 extends Thread implements DeviceChangeListener {
	private static DlnaContaner2 instance = null;

	private boolean alive = true;
	private List<Device> mDevices = new ArrayList<Device>();
	private ControlPoint mControlPoint = null;
	
	private List<Handler> hdrs = new ArrayList<Handler>();
	private byte[] lock = new byte[0];

	private DlnaContaner2() {
		mControlPoint = new ControlPoint();
		mControlPoint.addDeviceChangeListener(this);
		start();
	}

	/**
	 * The thread ends by itself after about 11 seconds, so a later call finds it no longer alive
	 * and starts a new discovery.
	 */
	public static synchronized DlnaContaner2 getInstance() {
		if(instance == null || !instance.isAlive()) {
			Logcat.w("new DlnaContaner instance");
			instance = new DlnaContaner2();
		}

		return instance;
	}

	public synchronized void stopSearch(){
		instance = null;
		notifyThread(false);
	}
	
	public void addHdr(Handler hdr)
	{
		synchronized (lock)
		{
			if(hdr != null)
				hdrs.add(hdr);

			Logcat.v("DlnaContaner addHdr==>" + hdr + " size=>" + hdrs.size());
		}
	}

	public void cancelHdr(Handler hdr)
	{
		synchronized (lock)
		{
			boolean success = hdrs.remove(hdr);
			Logcat.v("DlnaContaner cancelHdr==>" + hdr + " result=" + success + " size=>" + hdrs.size());
		}
	}
	
	private void notifyMsg()
	{
		synchronized (lock)
		{
			Logcat.v("DlnaContaner notifyMsg size=>" + hdrs.size());
			
			for (int i = 0; i < hdrs.size(); i++)
			{
				Handler hdr = hdrs.get(i);
				hdr.sendEmptyMessageDelayed(0, 500);
			}

		}
	}

	@Override
	public void run() {
		// count reaches 3 after the third 2 second wait and the loop breaks, so a run lasts about
		// 5 + 3 × 2 = 11 seconds unless it is stopped first.
		int count = 0;
		boolean needStart = true;
		
		while (alive)
		{
			if(needStart)
			{
				boolean success = mControlPoint.start();
				Logcat.i("control point start: " + success);
				if(success)
				{
					boolean result = mControlPoint.search();
					Logcat.v("control point search: " + result);

					wait_sec(1000 * 5);
				}
				// Stopped even when start failed; needStart then stays false, so the control point
				// is not started again in this run.
				success = mControlPoint.stop();
				Logcat.w("control point stop: " + success);
				needStart = false;
			}
			
			wait_sec(1000 * 2);
			count++;
			if(count > 2)
				break;
		}

		Logcat.v("control point thread done");
	}

	@Override
	public void deviceAdded(Device dev) {

		Logcat.i("AD! control point add a device...\n" + "--->Type="
				+ dev.getDeviceType() + "\n" + "--->Name="
				+ dev.getFriendlyName() + "\n" + "--->Path="
				+ dev.getLocation() + "\n" + "--->Udn=" + dev.getUDN());

		if(isDlnaDevice(dev)) {
			add(dev);
		}
	}

	@Override
	public void deviceRemoved(Device dev) {

		Logcat.e("RM! control point remove a device...\n" + "--->Type="
				+ dev.getDeviceType() + "\n" + "--->Name="
				+ dev.getFriendlyName() + "\n" + "--->Path="
				+ dev.getLocation() + "\n" + "--->Udn=" + dev.getUDN());

		if (isDlnaDevice(dev)) {
			remove(dev.getUDN());
		}
	}

	/**
	 * Gives callers a new list they can iterate while callbacks change mDevices; the Device
	 * objects in it are shared.
	 */
	public synchronized List<Device> getmDevices() {
		List<Device> ret = new ArrayList<Device>();
		ret.addAll(mDevices);

		return ret;
	}

	/**
	 * Replaces a device with the same UDN in place, otherwise appends: for two devices and a new
	 * UDN, find returns 2 and add(2, device) puts it at the end.
	 */
	private synchronized void add(Device device) {
		Logcat.v("add device==>" + device.getFriendlyName());
		int index = find(device.getUDN());
		if(index>=0 && index< mDevices.size())
		{
			Logcat.e("remove old device==>" + mDevices.remove(index).getFriendlyName());
		}
		
		mDevices.add(index, device);
		notifyMsg();
		Logcat.d("after add, device.size=" + mDevices.size());
	}

	private synchronized void remove(String udn) {
		int index = find(udn);
		if(index>=0 && index< mDevices.size())
		{
			Logcat.v("remove device==>" + mDevices.remove(index).getFriendlyName());
			notifyMsg();
		}
		
		Logcat.d("after remove, device.size=" + mDevices.size());
	}

	/**
	 * Compares UDNs ignoring case; no match, or a null or empty UDN, returns the list size, which
	 * add uses as an append index.
	 */
	private int find(String udn) {
		Logcat.e("-------->start find dlna device=" + udn);
		int size = mDevices.size();
		if(udn == null || udn.isEmpty())
			return size;
		
		for (int i = 0; i < size; i++) {
			Device device = mDevices.get(i);
			Logcat.d("===>find dlna device: " + i + ", name: "
					+ device.getFriendlyName() + " udn: " + device.getUDN());
			if (udn.equalsIgnoreCase(device.getUDN())) {
				Logcat.i("-------->find dlna device! index=" + i + "<-------");
				return i;
			}
		}
		Logcat.e("-------->not find dlna device<-------");
		return size;
	}

	private boolean isDlnaDevice(Device dev) {
		String type = "urn:schemas-upnp-org:device:MediaRenderer";
		
		return null != dev && dev.getDeviceType().contains(type);
	}

    /**
     * A time of zero or less waits until notified; once alive is false there is no wait.
     */
    private synchronized void wait_sec(int waitTime)
    {
		if (alive)
		{
			try
			{
				if (waitTime > 0)
					wait(waitTime);
				else
					wait();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
    }

    private synchronized void notifyThread(boolean bAlive)
    {
		if(alive)
		{
			alive = bAlive;
			notifyAll();
		}
    }
}
