/*
 * Carries a host name and a list of addresses through XML. onDeserialized replaces the default
 * empty list with whatever readList returns.
 */
package com.lanreto.birdiesync.synchronizer;

import java.util.ArrayList;
import java.util.List;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class HostDiscoveryResponse extends XmlSerializable {
	public String hostname;
	public List ipAddresses = new ArrayList();
	
	@Override
	public void onDeserialized() throws Exception {		
		super.onDeserialized();
		
		hostname = readString("hostname");
		
		ipAddresses = readList("ipAddresses");
	}
		
	@Override
	public void serializeWithName(String tagName) throws Exception {
    	openTag(tagName);
    	
    	writeString("hostname", hostname);
    	
    	writeList("ipAddresses", ipAddresses);
    	
    	closeTag();
	}
}
