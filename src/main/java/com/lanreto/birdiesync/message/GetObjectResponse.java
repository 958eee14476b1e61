/*
 * Answers an object fetch with a Result, the object's bytes and an ObjectExtract, read and written
 * in that order. The compat flag only sets the boolean given to the byte codec, which is true
 * outside compat mode and false inside it.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class GetObjectResponse extends XmlSerializable
{
	public Result result = new Result();
	public byte[] serializedObject;
	public ObjectExtract objectExtract = new ObjectExtract();

	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();

		// The current instance is handed to readObjectLike, and the returned object, cast back,
		// replaces it.
		this.result = (Result)readObjectLike("result", this.result);
		this.serializedObject = readBytesWithEncoding("serializedObject", !CalendarCompat.getInstance().enabled);
		this.objectExtract = (ObjectExtract)readObjectLike("objectExtract", this.objectExtract);
	}
	
	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);
		
		writeNested("result", this.result);
		writeBytesWithEncoding("serializedObject", this.serializedObject, !CalendarCompat.getInstance().enabled);
		writeNested("objectExtract", this.objectExtract);
		
		closeTag();
	}
}
