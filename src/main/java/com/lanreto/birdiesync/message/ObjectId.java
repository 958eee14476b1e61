/*
 * Names an object by id and folder id, plus a long profile checksum, as the nested element used by
 * the compat layouts of the other messages.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class ObjectId extends XmlSerializable
{
	public String id;
	public String folderId;
	public long profileChecksum;

	// ObjectId

	public ObjectId()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		
		this.id = readString("id");
		this.folderId = readString("folderId");
		
		if (CalendarCompat.getInstance().enabled) {
			// Outside compat mode profileChecksum is not read and keeps its previous value.
			this.profileChecksum = readLong("profileChecksum");
		}
	}

	@Override
	public void serializeWithName(String name) {
		openTag(name);
		
		writeRaw("id", this.id);
		writeRaw("folderId", this.folderId);
		writeLong("profileChecksum", this.profileChecksum);
		
		closeTag();
	}
	
	@Override
	public String toString() {
		// For id "a", folder "f" and checksum 7 this yields "Id = 'a'", "Folder id = 'f'" and
		// "Profile = 7" on three lines; a null id prints as 'null'.
		String string = ""; 
		string += "Id = '" + this.id + "'\n";
		string += "Folder id = '" + this.folderId + "'\n";
		string += "Profile = " + this.profileChecksum;
		return string;
	}
}
