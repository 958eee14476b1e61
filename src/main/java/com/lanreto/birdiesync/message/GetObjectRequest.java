/*
 * Carries a request to fetch one object, named by folder and object id plus an object type, and
 * turns it into and out of a named element. The process-wide compat flag picks the layout. In
 * compat mode the location is a nested ObjectId. Otherwise it is the folder type, folder, parent
 * and object ids as separate fields. objectType follows in both layouts, so both sides need the
 * same flag value.
 */
package com.lanreto.birdiesync.message;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class GetObjectRequest extends XmlSerializable
{
	public HierarchyLevel folderType;
	public String parentId;
	public String folderId;
	public String objectId;
	public ObjectType objectType;
	
	// {{ XmlSerializable
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();

		if (CalendarCompat.getInstance().enabled) {
			// In compat mode only folderId and objectId are filled; folderType and parentId keep
			// their previous values.
			ObjectId id = (ObjectId)readObjectLike("objectId", new ObjectId());
			this.folderId = id.folderId;
			this.objectId = id.id;
		} else {
			// Enums travel as ordinals, so a code outside HierarchyLevel.values() throws
			// ArrayIndexOutOfBoundsException.
			this.folderType = HierarchyLevel.values()[readInt("folderType")];
			this.folderId = readString("folderId");
			this.parentId = readString("parentId");
			this.objectId = readString("objectId");
		}
		
		// Read the remaining values
		this.objectType = ObjectType.values()[readInt("objectType")];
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
			writeString("objectId", this.objectId);
		}
		
		writeInt("objectType", this.objectType.ordinal());
		closeTag();
	}

	// }}
}
