/*
 * Reports a change to one object: the kind of notification, where the object lives, its type, and
 * a fingerprint. Each direction checks the compat flag twice, once for the location block and once
 * for the fingerprint block, with objectType written between them. In compat mode the location is
 * a nested ObjectId and the fingerprint is a long checksum. Otherwise the location is the folder
 * type, folder, parent and object ids plus the description, and the fingerprint is the digest and
 * criteria arrays.
 */
package com.lanreto.birdiesync.message;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;
import com.lanreto.birdiesync.synchronizer.NotificationType;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class ObjectChangeNotification extends XmlSerializable
{
	public NotificationType notificationType;
	/**
	 * Starts as None; compat mode never reads it, so it keeps this value there.
	 */
	public HierarchyLevel folderType = HierarchyLevel.None;
	public String folderId;
	public String parentId;
	public String objectId;
	public ObjectType objectType;
	public byte[] digest;
	public byte[] criteria;
	public String description;
	public long checksum;

	// ObjectChangeNotification

	public ObjectChangeNotification()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();

		// The notification kind comes first in both layouts, as a NotificationType ordinal.
		this.notificationType = NotificationType.values()[readInt("notificationType")];
		
		if (CalendarCompat.getInstance().enabled) {
			ObjectId id = (ObjectId)readObjectLike("objectId", new ObjectId());
			this.folderId = id.folderId;
			this.objectId = id.id;
		} else {
			this.folderType = HierarchyLevel.values()[readInt("folderType")];
			this.folderId = readString("folderId");
			this.parentId = readString("parentId");
			this.objectId = readString("objectId");
			this.description = readString("description");
		}
		
		this.objectType = ObjectType.values()[readInt("objectType")];
		
		if (CalendarCompat.getInstance().enabled) {
			// In compat mode digest and criteria stay null; outside it, checksum keeps its
			// previous value.
			this.checksum = readLong("checksum");
		} else {
			this.digest = readBytes("digest");
			this.criteria = readBytes("criteria");
		}
	}

	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);

		writeInt("notificationType", this.notificationType.ordinal());
		
		if (CalendarCompat.getInstance().enabled) {
			ObjectId id = new ObjectId();
			id.folderId = this.folderId;
			id.id = this.objectId;
			writeNested("objectId", id);
		} else {
			writeInt("folderType", this.folderType.ordinal());
			writeString("folderId", this.folderId);
			writeString("parentId", this.parentId);
			writeString("objectId", this.objectId);
			writeString("description", this.description);
		}
		
		writeInt("objectType", this.objectType.ordinal());
		
		if (CalendarCompat.getInstance().enabled) {
			writeLong("checksum", this.checksum);
		} else {
			writeBytes("digest", this.digest);
			writeBytes("criteria", this.criteria);
		}
		closeTag();

	}
}
