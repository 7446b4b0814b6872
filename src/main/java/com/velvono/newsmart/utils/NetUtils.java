/*
 * Static Wi-Fi and device-identity helpers. Scan results become AccessPoint objects whose security
 * code getConfig later turns into a WifiConfiguration, reusing the saved network id that IsExsits
 * looks up. Integer IPv4 addresses from WifiManager are converted to dotted strings by
 * ipIntToString, which getBradcastIP and getDefaultIpAddresses build on. The remaining methods
 * read the connection state, a hardware address string and telephony identifiers, logging errors
 * and returning null or defaults instead of throwing.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.velvono.newsmart.data.AccessPoint;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

public class NetUtils
{

	/**
	 * Security codes stored in AccessPoint.security: getAP assigns them and getConfig switches on
	 * them.
	 */
	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_PSK = 1;
	public static final int SECURITY_WEP = 2;
	public static final int SECURITY_EAP = 3;
	public static final int SECURITY_WPA = 4;
	/**
	 * calculateSignalLevel with 4 levels yields a value from 0 to 3.
	 */
	public static final int WIFI_LEVEL = 4; //number of signal levels

	/**
	 * build an access point from a scan result
	 * 
	 */
	public static AccessPoint getAP(ScanResult result)
	{
		Logcat.e("getAP===>wifi: " + result.SSID + " capabilities=" + result.capabilities);
		AccessPoint ap = new AccessPoint();
		String ssid = result.SSID;
		ap.SSID = ssid;
		String cap = result.capabilities;
		// WPA2 must be tested before WPA because "WPA" is a substring of "WPA2"; EAP is reached
		// only when no WPA or WEP token appears, so a "WPA2-EAP" capability string is classified
		// as PSK.
		if (cap.contains("WPA2"))
		{
			ap.security = SECURITY_PSK;
		}
		else if (cap.contains("WPA"))
		{
			ap.security = SECURITY_WPA;
		}
		else if (cap.contains("WEP"))
		{
			ap.security = SECURITY_WEP;
		}
		else if (cap.contains("EAP"))
		{
			ap.security = SECURITY_EAP;
		}
		else
		{
			ap.security = SECURITY_NONE;
		}
		ap.level = WifiManager.calculateSignalLevel(result.level, WIFI_LEVEL);
		return ap;
	}

	/**
	 * Returns the networkId of the saved configuration for this SSID, or -1 when none matches or
	 * the list is null.
	 */
	public static int IsExsits(WifiManager mWifiManager, String SSID)
	{
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		int netid = -1;
		if (existingConfigs != null)
		{
			for (WifiConfiguration existingConfig : existingConfigs)
			{
				// Saved configurations store SSIDs wrapped in double quotes, so the bare name is
				// quoted before comparing.
				if (existingConfig.SSID.equals("\"" + SSID + "\""))
				{
					netid = existingConfig.networkId;
					break;
				}
			}
		}
		return netid;
	}

	public static WifiConfiguration getConfig(WifiManager mWifiManager, AccessPoint wifi, Object extra)
	{
		// Reusing the saved id (or -1 for an unsaved network) lets the caller update an existing
		// entry instead of adding a duplicate.
		int netId = IsExsits(mWifiManager, wifi.SSID);
		Logcat.v("findWifi netId: " + netId + " wifi:" + wifi);
		WifiConfiguration config = null;
		String SSID = wifi.SSID;
		String pwd = wifi.password;
		config = new WifiConfiguration();
		config.networkId = netId;
		config.SSID = "\"" + SSID + "\"";
		switch (wifi.security)
		{
		case SECURITY_NONE:
			// Open network: empty quoted WEP key with key management NONE.
			config.wepKeys[0] = "\"\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
			break;
		// The PSK and WPA cases differ only in the protocol bit, RSN here versus WPA below.
		case SECURITY_PSK:
			config.status = WifiConfiguration.Status.ENABLED;
			config.hiddenSSID = true;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			// Quoting marks the password as an ASCII passphrase rather than a raw hex key.
			config.preSharedKey = "\"" + pwd + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			break;
		case SECURITY_WPA:
			config.status = WifiConfiguration.Status.ENABLED;
			config.hiddenSSID = true;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + pwd + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			break;
		case SECURITY_WEP:
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			// An empty password leaves wepKeys[0] untouched.
			if (pwd.length() != 0)
			{
				int length = pwd.length();
				// WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
				if ((length == 10 || length == 26 || length == 58) && pwd.matches("[0-9A-Fa-f]*"))
				{
					// Hex keys of a valid WEP length are stored unquoted so they are read as hex;
					// anything else is quoted and taken as an ASCII key.
					config.wepKeys[0] = pwd;
				}
				else
				{
					config.wepKeys[0] = '"' + pwd + '"';
				}
			}
			break;
		// SECURITY_EAP has no case and ends here too, so callers must handle a null result.
		default:
			return null;
		}
		return config;
	}

	/**
	 * transform integer IP to String
	 * 
	 */
	public static String ipIntToString(int ipInt)
	{
		// Stays empty if the conversion throws.
		String ip = "";
		try
		{
			ip = Inet4Address.getByAddress(new byte[] { (byte) (ipInt & 0xFF), (byte) ((ipInt & 0xFF00) >> 8),
					(byte) ((ipInt & 0xFF0000) >> 16), (byte) ((ipInt & 0xFF000000) >> 24) })
					.getHostAddress();
		}
		catch (Exception e)
		{
			Logcat.e("ipIntToString error===>\n" + e.toString());
			e.printStackTrace();
		}
		return ip;
	}

	/**
	 * Get the broadcast IP address of the connected Wi-Fi network,
	 * or 255.255.255.255 if it can't be determined.
	 */
	public static String getBradcastIP(Context context)
	{
		// Returned unchanged when Wi-Fi info is unavailable or the first mask octet is not 255.
		String bradcastIP = "255.255.255.255";
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = null;
		DhcpInfo dhcpinfo = null;
		if (wifiManager != null)
		{
			wifiinfo = wifiManager.getConnectionInfo();
			dhcpinfo = wifiManager.getDhcpInfo();
		}
		if (wifiinfo != null && dhcpinfo != null)
		{
			String ip = ipIntToString(wifiinfo.getIpAddress());
			String mask = ipIntToString(dhcpinfo.netmask);
			String[] ips = ip.split("\\.");
			String[] masks = mask.split("\\.");
			if (masks[0].equals("255"))
			{
				bradcastIP = "" + ips[0];
				for (int i = 1; i < 4; i++)
				{
					bradcastIP += ".";
					if (masks[i].equals("255"))
					{
						bradcastIP += ips[i];
					}
					else
					{
						bradcastIP += Integer.parseInt(ips[i]) | (~Integer.parseInt(masks[i]) & 0xff);
					}
				}
			}
		}
		return bradcastIP;
	}

	// get the Wi-Fi IP address
	public static String getDefaultIpAddresses(Context context)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return ipIntToString(wifiManager.getConnectionInfo().getIpAddress());
	}

	public static boolean isWifiConnected(Context context)
	{
		// Stays false for a null context, a missing service or no Wi-Fi network info.
		boolean isConnected = false;
		if (context != null)
		{
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null)
			{
				NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info != null)
				{
					isConnected = info.isConnected();
				}
			}
		}
		Logcat.v("isWifiConnected==" + isConnected);
		return isConnected;
	}

	public static String getPhoneId()
	{
		String id = "";
		long time = System.currentTimeMillis();
		String mac = getMac();
		// A null MAC gives "android_null_" plus the time; the millisecond timestamp makes ids from
		// different milliseconds differ.
		id = "android_" + mac + "_" + time;
		Logcat.v("getPhoneId time=" + time + " id=" + id);
		return id;
	}

	public static String getMac()
	{
		// Null unless an interface with a non-loopback IPv4 address is found; with several, the
		// last one enumerated wins.
		String macSerial = null;
		Logcat.e("start getMac!!!");
		try
		{
			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements())
			{
				NetworkInterface networkInterface = enumeration.nextElement();
				StringBuilder stringBuilder = new StringBuilder();
				byte bytes[] = networkInterface.getHardwareAddress();
				if (bytes != null)
				{
					for (byte b : bytes)
					{
						// Uppercase hex with no separators, e.g. bytes 0x0A, 0x1B give "0A1B"; an
						// interface without a hardware address yields "".
						stringBuilder.append(String.format("%02X", b));
					}
				}
				Logcat.d("interfaceName=" + networkInterface.getName() + ", mac=" + stringBuilder.toString());
				// InetAddress.isLoopbackAddress() 検証回路のIPかの判断
				for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr
						.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					Logcat.v("--->" + "ip=" + inetAddress.getHostAddress());
					// ipv4のみを対処
					if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().indexOf(":") == -1)
					{
						Logcat.i(">>>>" + "success" + "<<<<");
						// Overwritten by each later matching address, so the final interface with
						// IPv4 decides the result.
						macSerial = stringBuilder.toString();
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logcat.e("getMac===>\n" + ex.toString());
			ex.printStackTrace();
		}
		Logcat.e("getMac===>" + macSerial);
		return macSerial;
	}

	/**
	 * get IMEI
	 */
	private static final String getIMEI(Context context)
	{
		// Null when the lookup throws or reports nothing; otherwise prefixed with "imei:".
		String imei = null;
		try
		{
			TelephonyManager telephonymanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonymanager.getDeviceId();
		}
		catch (Exception ex)
		{
			Logcat.e("getIMEI===>\n" + ex.toString());
			ex.printStackTrace();
		}
		if (imei != null)
		{
			imei = "imei:" + imei;
		}
		Logcat.v("getIMEI===>" + imei);
		return imei;
	}

	/**
	 * get IMSI
	 */
	private static String getIMSI(Context context)
	{
		// Null when the lookup throws or reports nothing; otherwise prefixed with "imsi:".
		String imsi = null;
		try
		{
			TelephonyManager telephonymanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = telephonymanager.getSubscriberId();
		}
		catch (Exception ex)
		{
			Logcat.e("getIMSI===>\n" + ex.toString());
			ex.printStackTrace();
		}
		if (imsi != null)
		{
			imsi = "imsi:" + imsi;
		}
		Logcat.v("getIMSI===>" + imsi);
		return imsi;
	}
}
