package com.velvono.newsmart.data;

//wifi access point module
public class AccessPoint {
	public String SSID = "";			//network SSID
	public int security = 0;	//network security
	public String password = "";		//for some security mode
	public int level = 0;				//network signal level
	public int state = 0;
	public String ipAdress = "";
	@Override
	public String toString() {
		return "SSID:" + SSID +
				" security:" + security +
				" password:" + password +
				" level:" + level +
				" state:" + state +
				" ipAdress:" + ipAdress;
	}
}
