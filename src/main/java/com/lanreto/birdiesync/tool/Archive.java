package com.lanreto.birdiesync.tool;

import java.io.File;

/**
 * A serializable object kept in a file of its own.
 */
public abstract class Archive extends XmlSerializable
{
	private String path;

	/**
	 * Sets the file and loads it when it exists; a file that does not load is only logged.
	 */
	public void loadFromPath(String path)
	{
		this.path = path;
		if (!new File(path).exists())
			return;
		try
		{
			loadFile();
		}
		catch (Exception e)
		{
			TraceLogger.warning("Cannot load " + path + ": " + e.getMessage());
		}
	}

	public void loadFile() throws Exception
	{
		loadSerialized(BinaryUtils.readFileBytes(path, false, false));
	}

	public void loadSerialized(byte[] bytes) throws Exception
	{
		loadBytes(bytes);
		onDeserialized();
	}

	/**
	 * Keeps what was loaded: saves it to the file.
	 */
	public void apply() throws Exception
	{
		save();
	}

	public void save() throws Exception
	{
		serialize();
		BinaryUtils.writeFileBytes(path, toBytes(true));
	}

	public void setStrictLoading(boolean strict)
	{
		setThrowOnError(strict);
	}
}
