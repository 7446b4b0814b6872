/*
 * Keeps a TCP connection to a local gateway on a background thread and reconnects in a loop until
 * stopCnet is called. On each attempt getIp takes the Wi-Fi BSSID as the key and uses the DHCP
 * server address only when that BSSID is a known gate. The new socket first gets a one-byte
 * version message, then receive decodes the stream and passes each JSON message to CnetMqtt with
 * the key. Registered handlers get message 0 when a session starts and when it ends.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.velvono.newsmart.data.GateContainer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class CnetServer extends Thread
{
	private static CnetServer instance = null;

	private final int BUF_SIZE = 8192;
	private boolean alive = true;
	private Socket client = null;
	private Context context = null;
	private WifiManager mainWifi = null;
	private String mac = null;

	private List<Handler> hdrs = new ArrayList<Handler>();
	private byte[] lock = new byte[0];

	private CnetServer(Context ctx) {
		context = ctx;
		mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		start();
	}

	/**
	 * A new thread is built when none exists or the last one has ended, so the first call after
	 * stopCnet starts a fresh connection loop.
	 */
	public static synchronized CnetServer getInstance(Context ctx) {
		if(instance == null || !instance.isAlive()) {
			Logcat.w("new CnetServer instance");
			instance = new CnetServer(ctx.getApplicationContext());
		}

		return instance;
	}

	/**
	 * Closing the socket ends a blocked read in receive, and notifyThread clears alive and wakes a
	 * pending wait, so run leaves its loop.
	 */
	public synchronized void stopCnet(){
		instance = null;
		closeClient();
		notifyThread(false);
	}

	public String isCnet()
	{
		Logcat.v("isCnet mac===" + mac + " client=" + client);
		if(client != null && client.isConnected() && !client.isClosed())
			return mac;
		else
			return null;
	}

	/**
	 * XORs in place and cycles through the key: with a 12-byte key, msg[12] uses macArea[0] again.
	 * While there is no key yet the bytes are left as they are.
	 */
	private void encrypt(byte[] msg)
	{
		Logcat.d("encrypt mac: " + mac + " msg len=" + msg.length);

		if(mac == null)return;

		byte[] macArea = mac.getBytes();
		final int macAreaSize = macArea.length;
		int macOff = 0;

		for (int i = 0; i < msg.length; i++)
		{
			msg[i] ^= macArea[macOff++];
			macOff %= macAreaSize;
		}
	}

	public boolean sendMSG(byte[] msg)
	{
		if(msg.length > 1)
			encrypt(msg = msg.clone());	// the caller's bytes stay plain for the MQTT fallback
		else
			Logcat.d("send protocol version 0x01");
		
		try
		{
			OutputStream os = client.getOutputStream();
			os.write(msg);
		}
		catch (Exception e)
		{
			Logcat.e("send local server msg error======>\n" + e.toString());
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	public void addHdr(Handler hdr)
	{
		synchronized (lock)
		{
			if(hdr != null)
				hdrs.add(hdr);

			Logcat.v("CnetServer addHdr==>" + hdr + " size=>" + hdrs.size());
		}
	}

	public void cancelHdr(Handler hdr)
	{
		synchronized (lock)
		{
			hdrs.remove(hdr);
			Logcat.v("CnetServer cancelHdr==>" + hdr + " size=>" + hdrs.size());
		}
	}
	
	private void notifyMsg()
	{
		synchronized (lock)
		{
			Logcat.v("CnetServer notifyMsg size=>" + hdrs.size());
			
			for (int i = 0; i < hdrs.size(); i++)
			{
				Handler hdr = hdrs.get(i);
				hdr.sendEmptyMessageDelayed(0, 500);
			}

		}
	}

	@Override
	public void run()
	{
		while(this.alive)
		{
			try
			{
				Logcat.v("start connect server...");
				
				String ip = getIp();
				// An empty result means no Wi-Fi info, no BSSID, or a BSSID unknown to
				// GateContainer; the exception below leads to a 10 second retry.
				if(ip.isEmpty())
					throw new Exception("wrong local server ip");
				
				Logcat.d("connect server ip===>" + ip);

				client = new Socket();
				SocketAddress sock = new InetSocketAddress(ip,12340);
				client.connect(sock, 10 * 1000);
				Logcat.i("connect server success. start receive");

				notifyMsg();
				byte[] msg = {0x01};
				sendMSG(msg);
				
				receive();

				notifyMsg();
				closeClient();
				
				Logcat.i("local server end");
				// A session that ended normally is retried after 1 second and a failure after 10
				// seconds; notifyThread ends either wait early.
				wait_sec(1000);
			}
			catch (Exception e)
			{
				Logcat.e("connect server error===>\n" + e.toString());
				e.printStackTrace();
				wait_sec(10*1000);
			}
		}
		
		Logcat.v("quit connect server");
	}

	private void closeClient()
	{
		if(client == null)
			return;
		try
		{
			client.close();
		}
		catch (Exception e)
		{
			Logcat.e("CnetServer close client error======>\n" + e.toString());
			e.printStackTrace();
		}
	}
	
	private String getIp()
	{
		WifiInfo w = mainWifi.getConnectionInfo();
		if(w!=null)
		{
			mac = w.getBSSID();
			String ip = NetUtils.ipIntToString(w.getIpAddress());
			String dIp = NetUtils.ipIntToString(mainWifi.getDhcpInfo().serverAddress);
			Logcat.i("getIp====>ip=" + ip + " wCnetSSID: " + w.getSSID() + " mac: " + mac + " serverIp: " + dIp
					+ " local mac: " + w.getMacAddress());
			
			if(mac != null)
			{
				// With colons removed and lower-cased, this string is both the GateContainer key
				// and the XOR key for encrypt and receive.
				mac = mac.replace(":", "").toLowerCase();
				GateContainer gc = GateContainer.getInstance(context);
				if(gc.getGate(mac) != null)
					return dIp;
			}
		}
		
		return "";
	}
	
	private void receive()
	{
		try
		{
			InputStream is = client.getInputStream();
			int readCount = 0;
			byte[] buffer = new byte[BUF_SIZE];
			byte[] out = new byte[BUF_SIZE];
			byte[] macArea = mac.getBytes();
			final int macAreaSize = macArea.length;
			int macOff = 0;

			int off = 0;
			int brace = 0;
			while (true)
			{
				readCount = is.read(buffer);
				if (readCount == -1)
					break;

				Logcat.v("receive len=" + readCount);

				// decrypt with the gateway mac and split the stream into JSON messages by bracket depth
				for (int i = 0; i < readCount; i++)
				{
					if(off >= BUF_SIZE)
					{
						Logcat.e("reset buffer!");
						off = 0;
						brace = 0;
						macOff = 0;
					}
					
					int b = buffer[i] ^ macArea[macOff];
					// Bytes before an opening brace or bracket are skipped without advancing
					// macOff, so each message is decoded from macArea[0] onward.
					if((off == 0) && (b != 0x7b) && (b != 0x5b))
					{
						Logcat.e("get json error! not right start");
						off = 0;
						brace = 0;
						macOff = 0;
						continue;
					}
					macOff++;
					macOff %= macAreaSize;
					
					// Braces and brackets share one depth count: {"a":[1]} reaches depth 2 at [
					// and returns to 0 at the final }, which completes the message.
					if(b == 0x7b || b == 0x5b)
						brace++;
					else if(b == 0x7d || b == 0x5d)
						brace--;

					out[off++] = (byte)b;

					if(brace == 0)
					{
						String json = new String(out, 0, off);
						Logcat.i("----->get one json=====>\n" + json);
						CnetMqtt.getInstance(context).parseMsg(mac, json);
						off = 0;
						brace = 0;
						macOff = 0;
					}
				}

			}
			
		}
		catch (Exception e)
		{

			Logcat.e("receive code error====>\n" + e.toString());
			e.printStackTrace();
		}
	}
	
    /**
     * Waits on this object's monitor, which notifyThread signals; a time of zero or less waits
     * until notified, and nothing waits once alive is false.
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

    /**
     * Acts only while alive, so once alive is cleared it stays false for this thread.
     */
    private synchronized void notifyThread(boolean bAlive)
    {
		if(alive)
		{
			alive = bAlive;
			notifyAll();
		}
    }
}
