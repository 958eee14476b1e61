/*
 * Answers a folder request with a Result and a FolderExtract, each a nested element, in that
 * order.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class SetFolderResponse extends XmlSerializable
{
	public Result result = new Result();
	public FolderExtract folderExtract = new FolderExtract();

	// SetFolderResponse

	public SetFolderResponse()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		
		this.result = (Result)this.readObjectLike("result", this.result);
		// As with result, the current folderExtract is handed to readObjectLike and replaced by
		// the cast return value.
		this.folderExtract = (FolderExtract)this.readObjectLike("folderExtract", this.folderExtract);
	}

	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);
		writeNested("result", this.result);
		writeNested("folderExtract", this.folderExtract);
		closeTag();
	}
}
