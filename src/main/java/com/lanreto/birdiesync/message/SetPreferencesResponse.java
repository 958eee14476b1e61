/*
 * Answers a preferences request with an overall Result and a separate list written with writeList.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

import java.util.ArrayList;
import java.util.List;

public class SetPreferencesResponse extends XmlSerializable
{
	public Result result = new Result();

	public List resultList;

	// SetPreferencesResponse

	public SetPreferencesResponse()
	{
		// The list starts empty, so a response serialized before any read passes an empty list to
		// writeList; onDeserialized swaps in the list that readList returns.
		resultList = new ArrayList();
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		
		result = (Result)readObjectLike("result", result);
		resultList = this.readList("resultList");
	}

	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);
		
		writeNested("result", result);
		writeList("resultList", resultList);
		closeTag();
	}
}
