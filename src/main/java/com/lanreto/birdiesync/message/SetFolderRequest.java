/*
 * Describes a folder to set: its object type, folder level, folder and parent ids, name, a long
 * color and a mail string. Both directions use the same order, with no compat-mode variation.
 */
package com.lanreto.birdiesync.message;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class SetFolderRequest extends XmlSerializable
{
	public ObjectType objectType;
	public HierarchyLevel folderType;
	public String folderId;
	public String parentId;
	public String name;
	public long color;
	public String mail;

	// SetFolderRequest

	public SetFolderRequest()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		
		this.objectType = ObjectType.values()[readInt("objectType")];
		this.folderType = HierarchyLevel.values()[readInt("folderType")];
		this.folderId = readString("folderId");
		this.parentId = readString("parentId");
		this.name = readString("name");
		this.color = readLong("color");
		this.mail = readString("mail");
	}

	@Override
	public void serializeWithName(String name) {
		openTag(name);
		
		// objectType and folderType have no defaults, so both must be assigned before serializing,
		// or ordinal() fails on null.
		writeInt("objectType", this.objectType.ordinal());
		writeInt("folderType", this.folderType.ordinal());
		writeString("folderId", this.folderId);
		writeString("parentId", this.parentId);
		writeString("name", this.name);
		writeLong("color", this.color);
		writeString("mail", this.mail);
		
		closeTag();
	}
}
