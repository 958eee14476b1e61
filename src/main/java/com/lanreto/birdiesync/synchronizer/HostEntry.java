/*
 * Holds one discovered host's name and address strings, and chooses which address this device
 * should connect to.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.lanreto.birdiesync.tool.TraceLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostEntry {
	String name;
	String[] addresses;
	
	String selectLocalAddress() {
		if (addresses.length == 0)
			return null;
		WifiManager w = (WifiManager)AndroidHelper.getContext().getSystemService(Context.WIFI_SERVICE);
		if (w.isWifiEnabled()) {
			DhcpInfo dhcpInfo = w.getDhcpInfo();
			if (dhcpInfo != null) {
				String ips = "";
				for (String ip : addresses) {
					if (ips.length() > 0)
						ips += ", ";
					ips += ip;
					InetAddress inetAddress;
					try {
						// Addresses that fail to parse or convert are skipped, though they still
						// appear in the warning below.
						inetAddress = InetAddress.getByName(ip);
					} catch (UnknownHostException e) {
						continue;
					}
					
					int intAddr;
					try {
						intAddr = IpAddressUtils.toIntAddress(inetAddress);
					} catch (IllegalArgumentException e) {
						continue;
					}
					
					if ((dhcpInfo.ipAddress & dhcpInfo.netmask) == (intAddr & dhcpInfo.netmask)) {
						TraceLogger.info("Desktop address belonging to Wi-Fi subnet: " + ip);
						return ip;
					}
				}
				TraceLogger.warning("Returned ip addresses do not belong to current Wi-Fi subnet: current ip address = " + dhcpInfo.ipAddress + ", subnet mask = " + dhcpInfo.netmask + ", ip addresses = " + ips);
			} else
				TraceLogger.warning("Returned dhcp information is null when trying to guess ipa address");
		}
		for (String ip : addresses) {
			if (ip.startsWith("192.168."))
				return ip;
		}
		
		// Choose first ip
		return addresses[0];
	}	
};
