/*
 * Describes the device, the client application and the user behind a source-information reply,
 * preceded by a Result. onDeserialized reads all sixteen fields under the same names and in the
 * same order that serializeWithName writes them, so a change to one list needs the same change in
 * the other. Strings and bytes go through the base-class helpers, and the two enum fields are sent
 * as ints.
 */
package com.lanreto.birdiesync.message;

import app.sync.core.ClientApplication;
import app.sync.core.DevicePlatform;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class GetSourceInformationResponse extends XmlSerializable
{
	/**
	 * Starts as a fresh Result with code 0, so an unfilled response reports success.
	 */
	public Result result = new Result();
	public String deviceUniqueId;
	public DevicePlatform deviceType;
	public String deviceName;
	public String deviceVersion;
	public String deviceManufacturer;
	public String applicationUniqueId;
	public ClientApplication applicationType;
	public String applicationName;
	public String applicationVersion;
	public String applicationStorageId;
	public String applicationInstallationPath;
	public String applicationProfileName;
	public String applicationProfilePath;
	public String userName;
	public byte[] userInformation;

	// GetSourceInformationResponse

	public GetSourceInformationResponse()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();

		this.result = (Result)readObjectLike("result", this.result);
		this.deviceUniqueId = readString("deviceUniqueId");
		// The int indexes DevicePlatform.values(), so the wire code is the enum ordinal and
		// reordering the constants changes what each code means. An out-of-range code throws
		// ArrayIndexOutOfBoundsException.
		this.deviceType = DevicePlatform.values()[readInt("deviceType")];
		this.deviceName = readString("deviceName");
		this.deviceVersion = readString("deviceVersion");
		this.deviceManufacturer = readString("deviceManufacturer");
		this.applicationUniqueId = readString("applicationUniqueId");
		// Same ordinal scheme as deviceType, checked against ClientApplication.
		this.applicationType = ClientApplication.values()[readInt("applicationType")];
		this.applicationName = readString("applicationName");
		this.applicationVersion = readString("applicationVersion");
		this.applicationStorageId = readString("applicationStorageId");
		this.applicationInstallationPath = readString("applicationInstallationPath");
		this.applicationProfileName = readString("applicationProfileName");
		this.applicationProfilePath = readString("applicationProfilePath");
		this.userName = readString("userName");
		// userInformation stays raw bytes; its contents are not interpreted here.
		this.userInformation = readBytes("userInformation");
	}

	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);

		writeNested("result", this.result);
		writeString("deviceUniqueId", this.deviceUniqueId);
		// deviceType must be non-null here, since ordinal() is called on it.
		writeInt("deviceType", this.deviceType.ordinal());
		writeString("deviceName", this.deviceName);
		writeString("deviceVersion", this.deviceVersion);
		writeString("deviceManufacturer", this.deviceManufacturer);
		writeString("applicationUniqueId", this.applicationUniqueId);
		writeInt("applicationType", this.applicationType.ordinal());
		writeString("applicationName", this.applicationName);
		writeString("applicationVersion", this.applicationVersion);
		writeString("applicationStorageId", this.applicationStorageId);
		writeString("applicationInstallationPath", this.applicationInstallationPath);
		writeString("applicationProfileName", this.applicationProfileName);
		writeString("applicationProfilePath", this.applicationProfilePath);
		writeString("userName", this.userName);
		writeBytes("userInformation", this.userInformation);

		closeTag();
	}
}
