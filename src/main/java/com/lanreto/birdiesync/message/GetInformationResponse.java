/*
 * Describes the answering device: a Result, the platform as a DevicePlatform ordinal, then
 * manufacturer, id, name and deviceVersion strings, a version string, a compatibility level, a
 * time zone offset and a byte array. Both methods handle these ten elements in one fixed order, so
 * adding a field means changing both in step.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

import app.sync.core.DevicePlatform;

/**
 * A message representing an answer to a GetInformation request.
 */
public class GetInformationResponse extends XmlSerializable
{
    public Result result = new Result();
    public DevicePlatform deviceType;
    public String deviceManufacturer;
    public String deviceId;
    public String deviceName;
    public String deviceVersion;
    public String version;
    /**
     * The compatibility level is a long, kept separate from the version string.
     */
    public long compatibilityLevel;
    public int timeZoneOffset;
    /**
     * Raw bytes written with writeBytes; this class does not look inside them.
     */
    public byte[] information;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        result = (Result) readObjectLike("result", result);
        // An out-of-range platform ordinal throws here, and the fields after it stay at their
        // defaults.
        deviceType = DevicePlatform.values()[readInt("deviceType")];
        deviceManufacturer = readString("deviceManufacturer");
        deviceId = readString("deviceId");
        deviceName = readString("deviceName");
        deviceVersion = readString("deviceVersion");
        version = readString("version");
        compatibilityLevel = readLong("compatibilityLevel");
        timeZoneOffset = readInt("timeZoneOffset");
        information = readBytes("information");
    }

    @Override
    public void serializeWithName(String elementName) throws Exception
    {
        openTag(elementName);
        writeNested("result", result);
        writeInt("deviceType", deviceType.ordinal());
        writeString("deviceManufacturer", deviceManufacturer);
        writeString("deviceId", deviceId);
        writeString("deviceName", deviceName);
        writeString("deviceVersion", deviceVersion);
        writeString("version", version);
        writeLong("compatibilityLevel", compatibilityLevel);
        writeInt("timeZoneOffset", timeZoneOffset);
        writeBytes("information", information);
        closeTag();
    }
}
