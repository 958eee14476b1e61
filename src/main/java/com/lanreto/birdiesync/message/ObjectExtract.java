/*
 * Summarizes one object for a response: its identity, name, modification time and fingerprint
 * data. Identity comes first, as a nested ObjectId with folder and object ids in compat mode and
 * as the object id alone otherwise. The modification time follows, then a tail that depends on the
 * mode. The compat tail holds the checksum, two duplicate checksums, isOriginal, folder name,
 * folder path and object name. The other tail holds digest, criteria and isValid.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class ObjectExtract extends XmlSerializable
{
	/**
	 * Defaults to true and is read only outside compat mode, so an extract read in compat mode
	 * reports valid.
	 */
	public boolean isValid = true;
	public String folderId;
	public String objectId;
	public String objectName;
	public byte[] digest;
	public byte[] criteria;
	public String folderName;
	public String folderPath;
	public long checksum;
	/**
	 * Package-private, like the duplicate fields and isOriginal below, so only code in this
	 * package can reach them.
	 */
	SyncDate modificationTime;
	long duplicateChecksum;
	long duplicateReverseChecksum;
	boolean isOriginal;

	// ObjectExtract

	public ObjectExtract()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		
		if (CalendarCompat.getInstance().enabled) {
			ObjectId id = (ObjectId)readObjectLike("objectId", new ObjectId());
			this.folderId = id.folderId;
			this.objectId = id.id;
		} else {
			// folderId is not part of this layout and keeps its previous value.
			this.objectId = readString("objectId");
		}

		// The modification time sits between the two mode-specific blocks in both layouts.
		this.modificationTime = readObject("modificationTime");
		
		if (CalendarCompat.getInstance().enabled) {
			this.checksum = readLong("checksum");
			this.duplicateChecksum = readLong("duplicateChecksum");
			this.duplicateReverseChecksum = readLong("duplicateReverseChecksum");
			this.isOriginal = readBoolean("isOriginal");
			this.folderName = readString("folderName");
			this.folderPath = readString("folderPath");
			this.objectName = readString("objectName");
		} else {
			// Outside compat mode the name is written as the description.
			this.objectName = readString("description");
			this.digest = readBytes("digest");
			this.criteria = readBytes("criteria");
			this.isValid = readBoolean("isValid");
		}
	}

	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);
		
		if (CalendarCompat.getInstance().enabled) {
			ObjectId id = new ObjectId();
			id.id = this.objectId;
			id.folderId = this.folderId;
			writeNested("objectId", id);
		} else {
			writeRaw("objectId", this.objectId);
			writeString("description", this.objectName);
		}
		
		writeDate("modificationTime", this.modificationTime);
		
		if (CalendarCompat.getInstance().enabled) {
			writeLong("checksum", this.checksum);
			writeLong("duplicateChecksum", this.duplicateChecksum);
			writeLong("duplicateReverseChecksum", this.duplicateReverseChecksum);
			writeBoolean("isOriginal", this.isOriginal);
			writeString("folderName", this.folderName);
			writeString("folderPath", this.folderPath);
			writeString("objectName", this.objectName);
		} else {
			writeBytes("digest", this.digest);
			writeBytes("criteria", this.criteria);
			writeBoolean("isValid", this.isValid);
		}

		closeTag();
	}
}
