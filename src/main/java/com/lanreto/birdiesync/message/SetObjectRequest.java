/*
 * Sends one object's bytes to be stored, with its location and type. Outside compat mode the
 * location is the folder type, folder, parent and object ids. In compat mode it is a nested
 * ObjectId, and folderPath is added after objectType. The serialized object always comes last,
 * with the byte codec's boolean true only outside compat mode.
 */
package com.lanreto.birdiesync.message;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class SetObjectRequest extends XmlSerializable
{
	/**
	 * Starts as None; compat mode neither reads nor writes it.
	 */
	public HierarchyLevel folderType = HierarchyLevel.None;
	public String folderId;
	public String parentId;
	public String objectId;
	public ObjectType objectType;
	public byte[] serializedObject;
	public String folderPath;

	// SetObjectRequest

	public SetObjectRequest()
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
			this.folderType = HierarchyLevel.values()[readInt("folderType")];
			this.folderId = readString("folderId");
			this.parentId = readString("parentId");
			this.objectId = this.readString("objectId");
		}
		
		this.objectType = ObjectType.values()[readInt("objectType")];
		// folderPath is read only in compat mode; outside it, the field keeps its previous value
		// and is never written.
		if (CalendarCompat.getInstance().enabled)
			this.folderPath = this.readString("folderPath");
		this.serializedObject = readBytesWithEncoding("serializedObject", !CalendarCompat.getInstance().enabled);
	}

	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);

		if (CalendarCompat.getInstance().enabled) {
			ObjectId id = new ObjectId();
			id.folderId = this.folderId;
			id.id = this.objectId;
			writeNested("objectId", id);
		} else {
			writeInt("folderType", this.folderType.ordinal());
			writeString("folderId", this.folderId);
			writeString("parentId", this.parentId);
			this.writeString("objectId", this.objectId);
		}
		
		// objectType has no default and must be set before this call.
		writeInt("objectType", this.objectType.ordinal());
		if (CalendarCompat.getInstance().enabled)
			this.writeString("folderPath", this.folderPath);
		writeBytesWithEncoding("serializedObject", this.serializedObject, !CalendarCompat.getInstance().enabled);

		closeTag();
	}
}
