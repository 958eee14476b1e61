/*
 * Describes one folder by id, name and a numeric syncWay, stored as id, name and way children of
 * the element the caller names.
 */
package com.lanreto.birdiesync.object;

import com.lanreto.birdiesync.tool.HashBuilder;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class SynchronizedFolder extends XmlSerializable {
	public String folderId;

	public String folderName;

	public long syncWay;
	
	@Override
	public long getVersion() {
		// Only folderId and syncWay are hashed. Changing folderName alone leaves this version, and
		// any parent hash built from it, unchanged.
		HashBuilder builder = new HashBuilder();
		
		builder.addString(folderId);
		
		builder.addLong(syncWay);
		
		return builder.getHash();
	}
	
	@Override
	public void onDeserialized() throws Exception {
	    	super.onDeserialized();
	    	
	    	folderId = readString("id");
	    	
	    	folderName = readString("name");
	    	
	    	syncWay = readLong("way");
	}
	    	
	@Override
	public void serializeWithName(String tagName) {
	    openTag(tagName);
	    	
	    writeString("id", folderId);
	    	
	    writeString("name", folderName);
	    	
	    writeLong("way", syncWay);
	    	
	    closeTag();
	}
}
