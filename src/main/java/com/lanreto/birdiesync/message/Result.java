/*
 * Outcome of an operation: an int code where 0 means success, an object type, a list of string
 * parameters, a title and a description. clear resets the code, application id, object type and
 * list, and the constructor runs it. onDeserialized and serializeWithName handle every field
 * except the application id, in the same order. clone copies every field and gives each parameter
 * its own copy.
 */
package com.lanreto.birdiesync.message;

import app.sync.core.ApplicationId;
import app.sync.core.ObjectType;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Result extends XmlSerializable implements Cloneable
{
	public int code;
	/**
	 * applicationId is not serialized. Only clone and clear carry it.
	 */
	ApplicationId applicationId;
	public ObjectType objectType;
	/**
	 * Raw List holding Parameter objects; getParameterValue and clone cast each element to
	 * Parameter.
	 */
	public List parameterList = new ArrayList();
	public String title;
	public String description;

	// Result

	public Result()
	{
		// clear supplies the defaults, so objectType is non-null before the first serialize.
		clear();
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		
		this.code = readInt("code");
		this.objectType = ObjectType.values()[readInt("objectType")];
		// readList replaces the list created by clear.
		this.parameterList = readList("parameterList");
		this.title = readString("title");
		this.description = readString("description");
	}

	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);

		writeInt("code", this.code);
		writeInt("objectType", this.objectType.ordinal());
		writeList("parameterList", this.parameterList);
		writeString("title", this.title);
		writeString("description", this.description);

		closeTag();
	}

	// Object
	
	@Override
	public Object clone() {
		Result result = new Result();
		result.code = this.code;
		result.applicationId = this.applicationId;
		result.objectType = this.objectType;
		// Each Parameter is cloned, so changing a copy's parameter leaves the original untouched;
		// the title and description strings are shared.
		for (Iterator iterator = this.parameterList.iterator(); iterator.hasNext();) {
			Parameter parameter = (Parameter)((Parameter)iterator.next()).clone();
			result.parameterList.add(parameter);
		}
		result.title = this.title;
		result.description = this.description;
		
		return result; 
	}
	
	// Result
	
	public void addParameter(String value) {
		Parameter parameter = new Parameter();
		parameter.value = value;
		parameterList.add(parameter);
	}
	
	/**
	 * title and description are not reset.
	 */
	public void clear() {
		this.code = 0;
		this.applicationId = ApplicationId.APPLICATION_ID_NONE;
		this.objectType = ObjectType.NONE_OBJECT_TYPE;
		this.parameterList = new ArrayList();
	}
	
	/**
	 * Throws IndexOutOfBoundsException when index is outside the list.
	 */
	public String getParameterValue(int index) {
		Parameter parameter = (Parameter)parameterList.get(index);
		return parameter.value;
	}
	
	public boolean isKnownCode() {
		// Any code up to and including 54 counts, negatives included: 54 is known, 55 is not.
		if (this.code <= 54)
			return true;
		
		return false;
	}
	
	public boolean isSuccess() {
		return this.code == 0;
	}
}
