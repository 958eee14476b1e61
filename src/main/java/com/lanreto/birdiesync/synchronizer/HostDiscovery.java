/*
 * Finds hosts on the network by sending a 4-byte UDP probe to port 58929 and collecting replies
 * for two seconds. It repeats these rounds, up to 15, until any reply arrives. discover resets the
 * shared hosts, packets and formatError state, calls receivePackets, and then calls
 * parseResponses, which deserializes each reply and keeps one HostEntry per hostname. A reply is
 * rejected when its use of CDATA disagrees with the CalendarCompat mode, and discover raises that
 * case only when no host was found.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;

import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.TraceLogger;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;

public class HostDiscovery {
	ArrayList hosts;
	ArrayList packets;
	boolean formatError;
	
	public HostDiscovery() {
		hosts = new ArrayList<HostEntry>();
		packets = new ArrayList<DatagramPacket>();
	}
	
	private boolean containsHost(String name) {
		for (Object next : hosts) {
			HostEntry entry = (HostEntry)next;
			if (entry.name.equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	void parseResponses() {
		for (Object objectPacket : packets) {
			try {
				DatagramPacket packet = (DatagramPacket)objectPacket;
				
				String data = new String(packet.getData(), 0, packet.getLength());
				// A valid reply contains CDATA exactly when CalendarCompat is enabled; on a
				// mismatch formatError is set and the packet is skipped through the catch below.
				boolean invalidResponse = data.contains("<![CDATA[") != CalendarCompat.getInstance().enabled;
				if (invalidResponse) {
					formatError = true;
					throw new ResponseFormatException();
				}
				
				HostDiscoveryResponse response = (HostDiscoveryResponse)XmlSerializable.deserializeBytes(Arrays.copyOf(packet.getData(), packet.getLength()));
				
				String currentHost = response.hostname;
				// The first reply for a hostname wins, and later replies for that hostname with
				// other addresses are ignored.
				if (!containsHost(currentHost)) {
					HostEntry entry = new HostEntry();
					entry.name = response.hostname;
					entry.addresses = new String[response.ipAddresses.size()];
					
					for (int i = 0; i < response.ipAddresses.size(); i++) {
						IpAddress address = (IpAddress)response.ipAddresses.get(i);
						entry.addresses[i] = address.ipAddress;
					}
					
					hosts.add(entry);
				}
			} catch (Exception e) {
				TraceLogger.warning("Could not unserialize host discovery response");
			}
		}		
	}

	/**
	 * Throws ResponseFormatException when hosts answered, all in the format of the other mode.
	 */
	HostEntry[] discover() throws ResponseFormatException {
		hosts.clear();
		packets.clear();
		formatError = false;
		
		// Each round waits up to 2 seconds, so when no host answers, discovery takes about 30
		// seconds.
		for (int i = 0; i < 15; i++) {
			receivePackets();
			if (packets.size() > 0)
				break;
		}
		
		parseResponses();
		if (hosts.isEmpty() && formatError)
			throw new ResponseFormatException();
		HostEntry[] array = new HostEntry[hosts.size()];
		hosts.toArray(array);
		return array;
	}

	/**
	 * The probe's destination: the broadcast address unless the "discoveryAddress" setting names
	 * another.
	 */
	static String getProbeAddress() {
		return AndroidHelper.getContext().getSharedPreferences("BirdieSync", Context.MODE_PRIVATE).getString("discoveryAddress", "255.255.255.255");
	}

	void receivePackets() {
		try (DatagramSocket socket = new DatagramSocket()) {
			byte data[] = new byte[4];
			data[0] = (byte)0xA8;
			data[1] = (byte)0x59;
			data[2] = (byte)0xB6;
			data[3] = (byte)0x4C;
			DatagramPacket packet =	new DatagramPacket(data, data.length, InetAddress.getByName(getProbeAddress()), 58929);
			socket.send(packet);
			
			long start = System.currentTimeMillis();
			// Each receive waits only for the time left in the 2-second window; if a reply arrives
			// at 600 ms, the next wait is 1400 ms.
			long timeLeft = 2000;
			
			while (timeLeft > 0) {
				int MAX_LENGTH = 8192;
				// A new buffer is made for each packet because the stored packets keep referencing
				// their own buffers.
				byte buf[] = new byte[MAX_LENGTH];
				packet = new DatagramPacket(buf, buf.length);
				socket.setSoTimeout((int)timeLeft);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					// A timeout ends the round, keeping whatever packets were collected.
					return;
				}
				
				packets.add(packet);
				
				long timeDelta = System.currentTimeMillis() - start;
				timeLeft = 2000 - timeDelta;
			}

		} catch (IOException e) {
			TraceLogger.warning("Could not send/receive host discovery message: " + e.getMessage());
		}
	}
	
	class ResponseFormatException extends Exception {
	}
}
