/*
 * Holds one IP address string, written and read as an ipAddress child of the caller-named element.
 */
package com.lanreto.birdiesync.synchronizer;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class IpAddress extends XmlSerializable {
	public String ipAddress;
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
	    	
		ipAddress = readString("ipAddress");
	}
	
	@Override
	public void serializeWithName(String tagName) {
    	openTag(tagName);
    	
    	writeString("ipAddress", ipAddress);
    	
    	closeTag();
	}   
}
