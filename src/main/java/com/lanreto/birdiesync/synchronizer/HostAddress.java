/*
 * Wraps one host address string, stored as a hostAddress child. The copy constructor duplicates
 * the string and expects the source to have one.
 */
package com.lanreto.birdiesync.synchronizer;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class HostAddress extends XmlSerializable {
	String hostAddress;

	public HostAddress() {
		
	}
	
	public HostAddress(HostAddress address) {
		hostAddress = new String(address.hostAddress);
	}
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
	    	
		hostAddress = readString("hostAddress");
	 }
		
	 @Override
	 public void serializeWithName(String tagName) {
	    	openTag(tagName);
	    	
	    	writeString("hostAddress", hostAddress);
	    	
	    	closeTag();
	 }
}
